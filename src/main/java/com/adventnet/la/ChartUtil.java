/*
 * Styles a JFreeChart in place, and both overloads end in the three-argument form. That form
 * whitens the chart background, then handles the plot by kind: category plots get a white
 * background, light gray range gridlines and the 9-point label font on both axes, while pie plots
 * get a white background and the same label font. Any other plot kind keeps everything but the
 * chart background.
 */
package com.adventnet.la;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;

/**
 * The look of the dashboard charts.
 */
public class ChartUtil {

    private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 9);

    public static void process(JFreeChart chart, String graphType) {
        process(chart, graphType, null);
    }

    /**
     * White background and small labels; the category labels of vertical bar and area charts
     * are slanted.
     */
    public static void process(JFreeChart chart, String graphType, String rbbName) {
        chart.setBackgroundPaint(Color.WHITE);
        if (chart.getPlot() instanceof CategoryPlot) {
            CategoryPlot plot = chart.getCategoryPlot();
            plot.setBackgroundPaint(Color.WHITE);
            plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
            plot.getDomainAxis().setTickLabelFont(LABEL_FONT);
            plot.getRangeAxis().setTickLabelFont(LABEL_FONT);
            // The match is case-sensitive, and only these two type strings slant category labels
            // by 45 degrees; any other type, including null, keeps the default label positions.
            if ("verticalBar".equals(graphType) || "area".equals(graphType)) {
                plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);
            }
        } else if (chart.getPlot() instanceof PiePlot) {
            PiePlot plot = (PiePlot) chart.getPlot();
            plot.setBackgroundPaint(Color.WHITE);
            plot.setLabelFont(LABEL_FONT);
        }
    }
}
