package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AChartEngine's data set of an x/y chart (org.achartengine.model.XYMultipleSeriesDataset),
 * which no registry here serves: the series in the order they were added. Series i is drawn with
 * renderer i of the chart's renderer.
 */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries item) {
        series.add(item);
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public void clear() {
        series.clear();
    }
}
