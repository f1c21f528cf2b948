package com.calvodex.ads.fw.common.reports;

/**
 * How a value of a report's data field is shown: the value (or condition on it), and the display
 * name, image and colour of the values that meet it.
 */
public class ReportValueInfo {

    private String fieldValue;
    private String conditionType;
    private String displayName;
    private String imagePath;
    private String colorCode;

    public ReportValueInfo(String fieldValue, String conditionType, String displayName, String imagePath, String colorCode) {
        this.fieldValue = fieldValue;
        this.conditionType = conditionType;
        this.displayName = displayName;
        this.imagePath = imagePath;
        this.colorCode = colorCode;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    /**
     * How the value is compared, e.g. EQUALS, LESS_THAN, GREATER_THAN.
     */
    public String getConditionType() {
        return conditionType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getColorCode() {
        return colorCode;
    }
}
