/*
 * Data holder for one company row with its inspections, or for the "all" row.
 */
package com.pelnerio.norlevan.screen.ui;

import java.util.ArrayList;
import java.util.List;

public class CompanyItem  {
    public  String companyName, companyCode;
    public  int  companyId, itemCount;
    public  List<InspectionItem> inspections;
    public boolean isAllEntry = false;
    /** The CSI category (shipbuilding, shipping, ...) the company's tasks belong to. */
    public String category;

    public CompanyItem() {
        isAllEntry = false;
        companyName = "";
        companyId = -1;
        itemCount = 0;
        inspections = new ArrayList<>();
    }

    /**
     * Builds the "all" row: isAllEntry is true whatever is passed, and the other fields stay null
     * or zero.
     */
    public CompanyItem(boolean allEntry) {
        isAllEntry = true;
    }
}
