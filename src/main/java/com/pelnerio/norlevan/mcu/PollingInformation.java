/*
 * Carries polling settings in public fields exactly as passed to the constructor. The two lists
 * are kept by reference, so later changes to them show through.
 */
package com.pelnerio.norlevan.mcu;

import java.io.Serializable;
import java.util.List;

public class PollingInformation implements Serializable{
    public List<String> fixedIds;
    public List<String> pollingIds;
    public int pollingVideoCount;
    public String pollingPeriod;

    public PollingInformation(List<String> fixedIds, List<String> pollingIds, int pollingVideoCount, String pollingPeriod) {
        this.fixedIds = fixedIds;
        this.pollingIds = pollingIds;
        this.pollingVideoCount = pollingVideoCount;
        this.pollingPeriod = pollingPeriod;
    }
}
