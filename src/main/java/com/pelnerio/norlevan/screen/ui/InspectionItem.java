/*
 * Plain data holder for one inspection entry, with public mutable fields. type defaults to
 * Finished unless the seven-argument constructor sets it, and that constructor's int id and level
 * widen into long fields. The no-argument constructor leaves every field at its default for the
 * caller to fill in.
 */
package com.pelnerio.norlevan.screen.ui;

public class InspectionItem {
    public long id;
    public String subject;
    public String label;
    public String code;
    public String detail;
    public long time;
    public long level;
    public InspectionType type = InspectionType.Finished;
    public int count;
    /** The task's name, its task id, and (for CSI tasks) its group, record id, progress and version. */
    public String name;
    public String task;
    public String company;
    public long recordId;
    public int progress;
    public long version;

    public static enum InspectionType {Working, Finished}

    public InspectionItem (int id, long time, String subject, String code, String detail, int level, InspectionType type){
        this.id = id;
        this.time = time;
        this.subject = subject;
        this.code = code;
        this.detail = detail;
        this.level = level;
        this.type = type;
    }

    public InspectionItem (){
    }
}
