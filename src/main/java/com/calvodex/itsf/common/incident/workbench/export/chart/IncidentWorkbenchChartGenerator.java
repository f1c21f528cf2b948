/*
 * Turns a ChartDetails into an 800 by 300 RGB image with JFreeChart. createImage first builds the
 * chart for the requested type in getJFreeChart, then always passes it through
 * createCategoryBasedChart. That shared styling runs last, so it overrides some of the settings
 * made for line charts. Both steps cast the dataset, plot and renderer to category types, so only
 * category datasets are supported.
 */
package com.calvodex.itsf.common.incident.workbench.export.chart;

import com.calvodex.ads.fw.common.i18n.I18N;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.VerticalAlignment;

public class IncidentWorkbenchChartGenerator {

    private static final Logger LOGGER = Logger.getLogger(IncidentWorkbenchChartGenerator.class.getName());
    private final ChartDetails detail;
    private static final String FONT_NAME = "Helvetica";

    public IncidentWorkbenchChartGenerator(ChartDetails detail) {
        this.detail = detail;
    }

    public BufferedImage createImage() throws Exception {
        return createImage("");
    }

    public BufferedImage createImage(String headerName) throws Exception {
        // If getJFreeChart failed before a chart existed it returns null, and
        // createCategoryBasedChart then throws on it.
        JFreeChart chart = getJFreeChart(headerName);
        createCategoryBasedChart(chart, detail.getTypeAsString(), detail.getXLabel(), detail.getYLabel());
        return chart.createBufferedImage(800, 300, BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());
    }

    private JFreeChart getJFreeChart(String headerName) {
        JFreeChart gChart = null;

        Dataset graphDataset = detail.getDataset();
        ChartDetails.ChartType cType = detail.getType();
        String xLabel = detail.getXLabel();
        String yLabel = detail.getYLabel();
        boolean tickLabelVisible = detail.getTickLabelsVisible();
        try {
            // COLUMN, and through the final else TABLE, get a bar chart with no legend, tooltips
            // or URLs.
            if (cType == ChartDetails.ChartType.COLUMN) {
                PlotOrientation plotOrient = PlotOrientation.VERTICAL;
                gChart = ChartFactory.createBarChart(headerName, xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            } else if (cType == ChartDetails.ChartType.LINE) {
                PlotOrientation plotOrient = PlotOrientation.VERTICAL;
                // Unlike bars, line charts are created with a legend and tooltips.
                gChart = ChartFactory.createLineChart(headerName, xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);

                CategoryPlot plot               = (CategoryPlot) gChart.getCategoryPlot();
                plot.setBackgroundPaint(java.awt.Color.WHITE);

                // Because createCategoryBasedChart runs afterwards, its black gridlines and 9pt
                // SansSerif axis fonts replace the light gray gridlines and Helvetica label fonts
                // set here.
                plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
                plot.setRangeGridlinePaint(Color.LIGHT_GRAY);

                plot.getDomainAxis().setTickLabelsVisible(tickLabelVisible);
                plot.getDomainAxis().setLabelFont(new java.awt.Font(FONT_NAME, Font.PLAIN, 9));
                plot.getRangeAxis().setLabelFont(new java.awt.Font(FONT_NAME, Font.PLAIN, 9));

                LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();

                renderer.setBaseShapesVisible(Boolean.TRUE);
                int seriesCount = ((CategoryDataset) graphDataset).getRowCount();
                for (int i = 0; i < seriesCount; i++) {
                    // Each series gets a 3 by 3 ellipse whose frame runs from -1 to 2 on both
                    // axes, so points are drawn as small dots.
                    Shape shape = new Ellipse2D.Double(-1, -1, 3, 3);
                    renderer.setSeriesShape(i, shape); // Set shape for each series
                }

                // replace the default legend with one laid out at the bottom
                gChart.removeLegend();
                // On the bottom edge, items flow left to right with a 20 point horizontal gap and
                // no vertical gap. The column arrangement applies only when the legend sits on a
                // left or right edge. createCategoryBasedChart later resets the item font from 7
                // to 9pt.
                FlowArrangement hlayout = new FlowArrangement(HorizontalAlignment.LEFT, VerticalAlignment.CENTER, 20.0, 0.0);
                LegendTitle legend = new LegendTitle(plot, hlayout, new ColumnArrangement());
                legend.setPosition(RectangleEdge.BOTTOM);
                legend.setItemFont(new java.awt.Font(FONT_NAME, Font.PLAIN, 7));
                gChart.addLegend(legend);
            } else {
                PlotOrientation plotOrient = PlotOrientation.VERTICAL;
                gChart = ChartFactory.createBarChart(headerName, xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception at chart generator", e);
        }

        return gChart;
    }

    /**
     * Customise a category based chart.
     *
     * @param chart
     * @param type
     * @param xLabel
     * @param yLabel
     */
    public static void createCategoryBasedChart(JFreeChart chart, String type, String xLabel, String yLabel) throws Exception {
        chart.setBackgroundPaint(new Color(255, 255, 255));
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setBackgroundPaint(new Color(255, 255, 255));

        plot.setNoDataMessage(I18N.getInstance().getBundle().getString("compGraph.NoData"));
        CategoryAxis axis = plot.getDomainAxis();
        // Category labels are rotated up by PI/4, which is 45 degrees. Each end of the axis keeps
        // a 2% margin and, except for AREA, 10% of the axis length is shared out as gaps between
        // categories.
        axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));
        axis.setLabelAngle(0.0);
        axis.setLowerMargin(0.02);
        axis.setUpperMargin(0.02);
        if (!type.equals("AREA")) {
            axis.setCategoryMargin(0.1);
        }

        axis.setCategoryLabelPositionOffset(1);
        axis.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
        axis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
        if (xLabel != null) {
            axis.setLabel(xLabel);
        }

        plot.setDomainGridlinePaint(Color.black);
        plot.setOutlinePaint(null);
        plot.setOutlineStroke(null);
        plot.setDomainGridlinePaint(Color.black);

        //customise the range axis
        plot.setRangeGridlinePaint(Color.black);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // An integer format and integer tick units keep range ticks on whole numbers, such as 0,
        // 1, 2 rather than steps of 0.5.
        rangeAxis.setNumberFormatOverride(NumberFormat.getIntegerInstance());
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
        rangeAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
        if (yLabel != null) {
            rangeAxis.setLabel(yLabel);
        }
        Font font = new Font("SansSerif", Font.PLAIN, 9);
        LegendTitle legendTitle = chart.getLegend();
        if (legendTitle != null) {
            legendTitle.setItemFont(font);
        }
        // Bar renderers are replaced with new ones capped at 8% of the plot width per bar, so
        // settings on the old renderer are lost. Area and line renderers are kept, and only series
        // 0 is painted green. A renderer that is not an AbstractCategoryItemRenderer makes the
        // cast throw.
        AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) plot.getRenderer();
        if (renderer instanceof BarRenderer) {
            if (renderer instanceof BarRenderer3D) {
                BarRenderer renderer3D = null;
                renderer3D = new BarRenderer3D();
                renderer3D.setMaximumBarWidth(0.08);
                plot.setRenderer(renderer3D);
            } else {
                BarRenderer renderer2D = null;
                renderer2D = new BarRenderer();
                renderer2D.setMaximumBarWidth(0.08);
                plot.setRenderer(renderer2D);
            }
        } else if (renderer instanceof AreaRenderer) {
            renderer.setSeriesPaint(0, Color.green);
        } else if (renderer instanceof LineAndShapeRenderer) {
            renderer.setSeriesPaint(0, Color.green);
        }
    }
}
