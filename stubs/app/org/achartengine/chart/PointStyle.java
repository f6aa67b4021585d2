package org.achartengine.chart;

/**
 * Stand-in for AChartEngine's point shapes (org.achartengine.chart.PointStyle), which no registry
 * here serves: the points of a line chart are drawn as circles.
 */
public enum PointStyle {
    CIRCLE
}
