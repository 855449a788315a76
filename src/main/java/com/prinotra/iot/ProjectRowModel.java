/*
 * Describes one project row: a resource id, a slash-separated label split into group, project and
 * an add flag, and flags for delete and visibility. Rows sort by label, ignoring case.
 */
package com.prinotra.iot;

public class ProjectRowModel implements Comparable<Object> {
    public int resid;
    public String label;
    public String groupName;
    public String projectName;
    public String exampleName;
    public boolean canAdd;
    public boolean canDelete;
    public boolean show;

    public ProjectRowModel(int resid, String label, boolean canDelete, boolean show){
        this.resid = resid;
        this.label = label;
        // Each part is read on its own, so "Demo/Blink" sets group and project and leaves canAdd
        // false; a null label leaves group and project null.
        try {
            this.groupName = label.split("/")[0];
        }catch (Exception e){}
        try {
            this.projectName = label.split("/")[1];
        }catch (Exception e){}
        try {
            // parseBoolean is true only for "true" in any case, so "Demo/Blink/yes" gives false.
            this.canAdd = Boolean.parseBoolean(label.split("/")[2]);
        }catch (Exception e){
            this.canAdd = false;
        }

        this.canDelete = canDelete;
        this.show = show;
    }

    public ProjectRowModel(int resid, String label, String exampleName, boolean canDelete, boolean show){
        this.resid = resid;
        this.label = label;
        try {
            this.groupName = label.split("/")[0];
        }catch (Exception e){}
        try {
            this.projectName = label.split("/")[1];
        }catch (Exception e){}
        this.exampleName = exampleName;
        try {
            this.canAdd = Boolean.parseBoolean(label.split("/")[2]);
        }catch (Exception e){
            this.canAdd = false;
        }

        this.canDelete = canDelete;
        this.show = show;
    }

    @Override
    public int compareTo(Object another) {
        // String.valueOf turns a null label into the text "null", which then sorts as that word;
        // an argument that is not a ProjectRowModel throws ClassCastException.
        String thisLabel = String.valueOf(label);
        String thatLabel = String.valueOf(((ProjectRowModel)another).label);
        return thisLabel.compareToIgnoreCase(thatLabel);
    }
}
