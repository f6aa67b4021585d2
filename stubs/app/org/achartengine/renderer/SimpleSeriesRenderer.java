package org.achartengine.renderer;

import android.graphics.Color;

import java.text.NumberFormat;

/**
 * Stand-in for AChartEngine's renderer of one series or pie slice
 * (org.achartengine.renderer.SimpleSeriesRenderer), which no registry here serves. The colour,
 * the highlight (a pie slice pulled out) and the value labels are drawn; strokes are solid,
 * colours flat and there is no legend, so the stroke, gradient and legend settings are accepted
 * and change nothing.
 */
public class SimpleSeriesRenderer {
    private int color = Color.BLUE;
    private boolean highlighted;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;
    private NumberFormat chartValuesFormat;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStroke(BasicStroke stroke) {
    }

    public void setGradientEnabled(boolean enabled) {
    }

    public void setShowLegendItem(boolean showLegend) {
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public void setChartValuesTextSize(float textSize) {
        this.chartValuesTextSize = textSize;
    }

    public NumberFormat getChartValuesFormat() {
        return chartValuesFormat;
    }

    public void setChartValuesFormat(NumberFormat format) {
        this.chartValuesFormat = format;
    }
}
