/*
 * Holds one named capture group of a parser pattern: its group number and name come from the
 * constructor, and the text it captured stays null until setGroupValue stores it.
 */
package com.calvodex.itsf.common.log.parser;

import java.io.Serializable;

public class Attribute implements Serializable {
    private Integer groupNumber = null;
    private String groupName = null;
    /**
     * Not set by the constructor; getGroupValue returns null until a value is stored here.
     */
    private String groupValue = null;

    public Attribute(Integer groupNumber, String groupName) {
        this.groupNumber = groupNumber;
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public Integer getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(Integer groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupValue() {
        return groupValue;
    }

    public void setGroupValue(String groupValue) {
        this.groupValue = groupValue;
    }
}
