package org.achartengine.chart;

/**
 * Stand-in for AChartEngine's bar chart (org.achartengine.chart.BarChart), which no registry here
 * serves. Only its type is used by the app; {@link org.achartengine.GraphicalView} draws the bars.
 */
public class BarChart {
    /** How the bars of several series share an x position: STACKED draws them over each other. */
    public enum Type {
        STACKED
    }

    private BarChart() {
    }
}
