/*
 * Renders a ChartDetails into a 500×300 RGB image. getJFreeChart picks a JFreeChart factory by the
 * detail's type. createImage then hands the chart, the type name and the axis labels to
 * PreDefReportChart.createCategoryBasedChart before rasterizing it. The detail is fixed at
 * construction and read again on every call.
 */
package com.calvodex.ela.server.adsreports.chart;

import com.adventnet.la.webclient.PreDefReportChart;

import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;

public class ChartGenerator {

    private static final Logger LOGGER = Logger.getLogger(ChartGenerator.class.getName());
    private ChartDetails detail = null;
    
    /** Creates a new instance of ChartGenerator */
    public ChartGenerator(ChartDetails detail) {
        this.detail = detail;
    }
    
    public BufferedImage createImage() throws Exception{
        // Same as createImage(String), with an empty chart title.
        return createImage("");
    }
    
    public BufferedImage createImage(String reportName) throws Exception{
        
        JFreeChart chart = getJFreeChart(reportName);
        PreDefReportChart.createCategoryBasedChart(chart,detail.getTypeAsString(),detail.getXLabel(),detail.getYLabel()); 
		// A fresh ChartRenderingInfo is passed but not kept, so rendering metadata is discarded
		// once the image is drawn.
		BufferedImage image = chart.createBufferedImage(500, 300,BufferedImage.TYPE_INT_RGB , new ChartRenderingInfo());
        
        return image;
    }
    
    private JFreeChart getJFreeChart(final String reportName){
        
        JFreeChart gChart = null;
        
        Dataset graphDataset = detail.getDataset();
        String chartType = detail.getTypeAsString();
        ChartDetails.ChartType ctype = detail.getType();
        String xLabel = detail.getXLabel();
        String yLabel = detail.getYLabel();

        try {
            // Every branch casts the dataset to CategoryDataset and builds a vertical chart with
            // legend, tooltips and URLs turned off; types other than BAR and AREA, including PIE,
            // fall through to the bar chart.
            if (ctype == ChartDetails.ChartType.BAR) {
                PlotOrientation plotOrient = PlotOrientation.VERTICAL;
                gChart = ChartFactory.createBarChart(reportName, xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false, false);
            } else if (ctype == ChartDetails.ChartType.AREA) {
                PlotOrientation plotOrient = PlotOrientation.VERTICAL;
                gChart = ChartFactory.createAreaChart(reportName, xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false, false);
            } else {
                PlotOrientation plotOrient = PlotOrientation.VERTICAL;
                gChart = ChartFactory.createBarChart(reportName, xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false, false);
            }
        } catch (Exception e) {
            // Any failure, such as a dataset that is not a CategoryDataset, is logged at INFO
            // level and gChart stays null, which this method then returns.
            LOGGER.log(Level.INFO, "Exception at chartgenerator", e);
        }
        
        return (JFreeChart) gChart;
    }
}
