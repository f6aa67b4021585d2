package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for AChartEngine's renderer of an x/y chart (org.achartengine.renderer.XYMultipleSeriesRenderer),
 * which no registry here serves. Drawn: the visible range (x min, x max, y min, y max; taken from
 * the data when not set), text labels on the x axis, numbered labels (x ones only where there are
 * no text labels), axes, grid lines, a border, the colour around the plot, the bar width and the
 * padding of the labels.
 * The chart is drawn still and whole, without titles or legend: pan, zoom, animation, legend,
 * description and the other look settings are accepted and change nothing.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private double[] range;
    private float barWidth = -1;
    private float xLabelsPadding;
    private float yLabelsPadding;
    private boolean xAxisEnabled = true, yAxisEnabled = true;
    private boolean gridLinesX, gridLinesY;
    private boolean drawBorders;
    private int xLabels = 5;
    private int yLabels = 5;
    private int marginsColor;
    private Paint.Align labelAlign = Paint.Align.CENTER;
    private Paint.Align centerAlign = Paint.Align.CENTER;

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public String getXTextLabel(Double x) {
        return xTextLabels.get(x);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void clearXTextLabels() {
        xTextLabels.clear();
    }

    /** There are no text labels on the y axis here, so there is nothing to clear. */
    public void clearYTextLabels() {
    }

    /** {x min, x max, y min, y max}, or null while the range comes from the data. */
    public double[] getRange() {
        return range;
    }

    public void setRange(double[] range) {
        this.range = range;
    }

    /** The bar width in pixels; 0 or less lets the chart fit it to the room between x values. */
    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public void setBarSpacing(double spacing) {
    }

    public float getXLabelsPadding() {
        return xLabelsPadding;
    }

    public void setXLabelsPadding(float padding) {
        this.xLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setYLabelsPadding(float padding) {
        this.yLabelsPadding = padding;
    }

    public void setAxisTitleTextSize(float textSize) {
    }

    public void setChartTitleTextSize(float textSize) {
    }

    public boolean isXAxisEnabled() {
        return xAxisEnabled;
    }

    public boolean isYAxisEnabled() {
        return yAxisEnabled;
    }

    public void setAxisEnabled(boolean xAxis, boolean yAxis) {
        this.xAxisEnabled = xAxis;
        this.yAxisEnabled = yAxis;
    }

    public boolean isGridLinesX() {
        return gridLinesX;
    }

    public boolean isGridLinesY() {
        return gridLinesY;
    }

    /** Vertical lines at the x labels, horizontal lines at the y labels. */
    public void setDrawGridLines(boolean xLines, boolean yLines) {
        this.gridLinesX = xLines;
        this.gridLinesY = yLines;
    }

    public boolean isDrawBorders() {
        return drawBorders;
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    /** How many numbered labels the x axis gets (0: none). */
    public int getXLabels() {
        return xLabels;
    }

    public void setXLabels(int count) {
        this.xLabels = count;
    }

    /** How many numbered labels the y axis gets (0: none). */
    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int count) {
        this.yLabels = count;
    }

    /** The colour of the area around the plot; 0 (transparent) leaves it unpainted. */
    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        this.marginsColor = color;
    }

    /** The left margin alone (the room of the y labels), in pixels. */
    public void setLeftMargin(int margin) {
        int[] margins = getMargins().clone();
        margins[1] = margin;
        setMargins(margins);
    }

    /** The alignment of the y labels against the y axis. */
    public Paint.Align getLabelAlign() {
        return labelAlign;
    }

    public void setLabelAlign(Paint.Align align) {
        this.labelAlign = align;
    }

    /** The alignment of the x labels against their x value. */
    public Paint.Align getCenterAlign() {
        return centerAlign;
    }

    public void setCenterAlign(Paint.Align align) {
        this.centerAlign = align;
    }

    public void setLegendEnabled(boolean enabled) {
    }

    public void setGridEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setVisibleCount(int count) {
    }

    public void setChartHeight(int height) {
    }

    public void setDescriptionEnabled(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setAnimateEnabled(boolean enabled) {
    }

    public void setDrawValues(boolean drawValues) {
    }

    public void setOffset(int offset) {
    }

    public void setInverted(boolean inverted) {
    }

    public void setFitBars(boolean fitBars) {
    }
}
