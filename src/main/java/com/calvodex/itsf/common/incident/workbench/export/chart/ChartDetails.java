/*
 * Mutable holder of the settings IncidentWorkbenchChartGenerator reads to build a chart: the type
 * (COLUMN unless set), the dataset, the axis labels and whether domain tick labels show (off
 * unless set).
 */
package com.calvodex.itsf.common.incident.workbench.export.chart;

import org.jfree.data.general.Dataset;

public class ChartDetails {

    /**
     * The generator builds the same bar chart for COLUMN and TABLE, and gives only LINE its own
     * styling.
     */
    public static enum ChartType {
        COLUMN, LINE, TABLE;
    }

    private ChartType type = ChartType.COLUMN;
    private Dataset dataSet = null;
    private String xLabel = null;
    private String yLabel = null;
    private Boolean tickLabelsVisible = Boolean.FALSE;

    public void setChartType(ChartType type) {
        this.type = type;
    }

    public void setDataSet(Dataset dataSet) {
        this.dataSet = dataSet;
    }

    public void setXLabel(String xLabel) {
        this.xLabel = xLabel;
    }

    public void setYLabel(String yLabel) {
        this.yLabel = yLabel;
    }

    public Dataset getDataset() {
        return dataSet;
    }

    public String getTypeAsString() {
        return type.name();
    }

    public ChartType getType() {
        return this.type;
    }

    public String getXLabel() {
        return xLabel;
    }

    public String getYLabel() {
        return yLabel;
    }

    public Boolean getTickLabelsVisible() {
        return tickLabelsVisible;
    }

    /**
     * Takes a primitive, so the field is never null and unboxing it in the generator cannot fail.
     */
    public void setTickLabelsVisible(boolean tickLabelsVisible) {
        this.tickLabelsVisible = tickLabelsVisible;
    }
}
