/*
 * Abstract base that HumidityAlarm and InsulationAlarm extend, giving them shared name,
 * IsoIndication and IsoCoverage accessors.
 */
package com.zentetor.thermalsdk.image.alarms;

abstract class Alarm {

    public String getName() {
        return null;
    }

    public void setIsoIndication() {

    }

    public boolean isIsoIndication() {
        return false;
    }


    public void setIsoCoverage(boolean isoCoverage) {

    }


    public boolean isIsoCoverage() {
        return false;
    }


    public void setName(String name) {

    }
}
