package org.achartengine.renderer;

/**
 * Stand-in for AChartEngine's line stroke (org.achartengine.renderer.BasicStroke), which no
 * registry here serves: only the solid stroke, the one the charts here are drawn with.
 */
public class BasicStroke {
    public static final BasicStroke SOLID = new BasicStroke();

    private BasicStroke() {
    }
}
