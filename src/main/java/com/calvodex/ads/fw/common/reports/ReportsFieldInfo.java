/*
 * Carries one report field: its id and key, its display name, and the switches that say how a
 * report shows and handles it. It also holds value rules, one ReportValueInfo per condition, that
 * map data values to a display name, image and colour. The class only holds values set through its
 * setters; the reports code reads them. The defaults let a field be shown, clicked, sorted,
 * aggregated, filtered and searched unless a setter turns that off.
 */
package com.calvodex.ads.fw.common.reports;

import java.util.List;

/**
 * A field of a report (FwReportsVsADSFields, FwReportsViewsRows...) with how the report shows it;
 * the class of the fields a product reads is FieldsUtil.getReportsFieldInfoClass.
 */
public class ReportsFieldInfo {

    private Long fieldId;
    private String fieldKey;
    private String displayName;
    /**
     * A Boolean object, unlike the other switches, so it can be set to null. isPredefined then
     * returns null, and unboxing that in a condition throws NullPointerException.
     */
    private Boolean predefined = Boolean.FALSE;
    /**
     * Enabled, clickable, sortable, aggregatable, filterable and searchable all start true, so a
     * field read without these settings allows every action.
     */
    private boolean enabled = true;
    /**
     * Hidden, always-fetched and excluded-from-export all start false.
     */
    private boolean hidden;
    private boolean clickable = true;
    private boolean sortable = true;
    private boolean aggregatable = true;
    private boolean filterable = true;
    private boolean searchable = true;
    private boolean dataBeFetchedAlways;
    private boolean excludedInExport;
    private String customExpression;
    private Integer fieldTypeClientID;
    private Integer runTimeTypeClientID;
    private String aggregationType;
    private String colorCode;
    /**
     * Starts at -1 rather than null, so a field whose size is never set still returns a number.
     */
    private Integer size = -1;
    private String sortType;
    /**
     * Null until set, so a field without value rules returns null here, not an empty list.
     */
    private List<ReportValueInfo> reportViewDataRep;

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the Boolean as held, which may be null when setPredefined was given null.
     */
    public Boolean isPredefined() {
        return predefined;
    }

    public void setPredefined(Boolean predefined) {
        this.predefined = predefined;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isAggregatable() {
        return aggregatable;
    }

    public void setAggregatable(boolean aggregatable) {
        this.aggregatable = aggregatable;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public void setFilterable(boolean filterable) {
        this.filterable = filterable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isDataBeFetchedAlways() {
        return dataBeFetchedAlways;
    }

    public void setDataBeFetchedAlways(boolean dataBeFetchedAlways) {
        this.dataBeFetchedAlways = dataBeFetchedAlways;
    }

    public boolean isExcludedInExport() {
        return excludedInExport;
    }

    public void setExcludedInExport(boolean excludedInExport) {
        this.excludedInExport = excludedInExport;
    }

    public String getCustomExpression() {
        return customExpression;
    }

    public void setCustomExpression(String customExpression) {
        this.customExpression = customExpression;
    }

    public Integer getFieldTypeClientID() {
        return fieldTypeClientID;
    }

    public void setFieldTypeClientID(Integer fieldTypeClientID) {
        this.fieldTypeClientID = fieldTypeClientID;
    }

    public Integer getRunTimeTypeClientID() {
        return runTimeTypeClientID;
    }

    public void setRunTimeTypeClientID(Integer runTimeTypeClientID) {
        this.runTimeTypeClientID = runTimeTypeClientID;
    }

    public String getAggregationType() {
        return aggregationType;
    }

    public void setAggregationType(String aggregationType) {
        this.aggregationType = aggregationType;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    /**
     * Returns the held list itself, so changes by a caller reach this field.
     */
    public List<ReportValueInfo> getReportViewDataRep() {
        return reportViewDataRep;
    }

    public void setReportViewDataRep(List<ReportValueInfo> reportViewDataRep) {
        this.reportViewDataRep = reportViewDataRep;
    }
}
