package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AChartEngine's chart renderer (org.achartengine.renderer.DefaultRenderer), which no
 * registry here serves: the series renderers (renderer i draws series or slice i), the margins
 * around the plot (top, left, bottom, right, in pixels), the labels and whether a tap selects a
 * point, and the background colour. There is no legend, so its text size changes nothing.
 */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private int[] margins = {20, 30, 10, 20};
    private float labelsTextSize = 10;
    private int textColor = Color.LTGRAY;
    private boolean drawLabels = true;
    private boolean clickEnabled;
    private boolean touchEnabled;
    private int backgroundColor;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void removeAllRenderers() {
        renderers.clear();
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        this.labelsTextSize = textSize;
    }

    public void setLegendTextSize(float textSize) {
    }

    /** The colour of the labels; 0 (transparent) hides them. */
    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public boolean isDrawLabels() {
        return drawLabels;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    /** The colour of the whole chart; 0 (transparent) leaves it unpainted. */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setClickEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /** Whether the chart view keeps the tapped position for {@code getCurrentSeriesAndPoint}. */
    public boolean isClickEnabled() {
        return clickEnabled || touchEnabled;
    }
}
