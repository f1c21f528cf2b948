/*
 * Mutable settings bean that carries a chart's type, JFreeChart dataset and axis labels to
 * ChartGenerator. The type defaults to BAR, and the dataset and labels stay null until set.
 */
package com.calvodex.ela.server.adsreports.chart;

import org.jfree.data.general.Dataset;

public class ChartDetails {

    public enum ChartType{PIE,BAR,AREA}

    private ChartType type = ChartType.BAR;
    private Dataset dataSet = null;
    private String xLabel = null;
    private String yLabel = null;
    
    public void setChartType(ChartType type){
        this.type = type;
    }
    
    public void setDataSet(Dataset dataSet){
        this.dataSet = dataSet;
    }
    
    public void setXLabel(String xLabel){
        this.xLabel = xLabel;
    }
    
    public void setYLabel(String yLabel){
        this.yLabel = yLabel;
    }
    
    public Dataset getDataset(){
        return this.dataSet;
    }
    
    /**
     * Returns the enum constant's name, e.g. "PIE", which ChartGenerator passes on as the chart
     * type string.
     */
    public String getTypeAsString(){
    	return this.type.name();
    }
    
    public ChartType getType(){
        return this.type;
    }
    
    public String getXLabel(){
        return this.xLabel;
    }
    
    public String getYLabel(){
        return this.yLabel;
    }
}
