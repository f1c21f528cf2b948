/*
 * Pairs a DynamicPattern with an optional old file name, which stays null under the one-argument
 * constructor; it only stores and returns the two values.
 */
package com.calvodex.itsf.common.logcollection.importlog.filepattern;

public class PatternDetailsBean {
    private DynamicPattern dynamicPattern = null;
    private String oldName =null;

    public PatternDetailsBean(DynamicPattern dynamicPattern){
        this(dynamicPattern, null);
    }

    public PatternDetailsBean(DynamicPattern dynamicPattern, String oldName){
        this.dynamicPattern = dynamicPattern;
        this.oldName =oldName;
    }

    public String getOldName(){
        return oldName;
    }

    public void setOldName(String oldName){
        this.oldName = oldName;
    }

    public DynamicPattern getDynamicPatternObject() {
        return dynamicPattern;
    }

    /**
     * Replaces the stored pattern, which is read back through getDynamicPatternObject.
     */
    public void setDynamicPatterns(DynamicPattern dynamicPattern) {
        this.dynamicPattern = dynamicPattern;
    }

}
