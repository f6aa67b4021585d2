/*
 * Draws with simplified geometry only: no legend, chart title or axis titles appear, and touches
 * record the tap position but neither pan nor zoom, unlike AChartEngine's view.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.NumberFormat;
import java.util.Map;

/**
 * Stand-in for AChartEngine's chart view (org.achartengine.GraphicalView), which no registry here
 * serves: a plain view that draws its chart simply, bars and pie slices as filled shapes and line
 * series as lines through their points, and that keeps the position of the last tap (when the
 * renderer allows clicks) so that {@link #getCurrentSeriesAndPoint()} can name the bar, point or
 * slice under it. It draws what the data and the renderer hold at each redraw; {@link #repaint()}
 * asks for one.
 */
public class GraphicalView extends View {
    enum Kind {BAR, LINE, PIE}

    private final Kind kind;
    private final XYMultipleSeriesDataset dataset;
    private final CategorySeries categories;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean touched;
    private float touchX, touchY;

    GraphicalView(Context context, Kind kind, XYMultipleSeriesDataset dataset, CategorySeries categories,
                  DefaultRenderer renderer) {
        super(context);
        this.kind = kind;
        this.dataset = dataset;
        this.categories = categories;
        this.renderer = renderer;
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Draws the chart again with the current data and renderer settings; callable from any thread. */
    public void repaint() {
        postInvalidate();
    }

    /** The series and point under the last tap, or null when the tap hit none (or there was none). */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (!touched) return null;
        return kind == Kind.PIE ? pieSelection(touchX, touchY) : xySelection(touchX, touchY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (renderer.isClickEnabled() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
            touched = true;
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer.getBackgroundColor() != 0) canvas.drawColor(renderer.getBackgroundColor());
        if (renderer instanceof XYMultipleSeriesRenderer && ((XYMultipleSeriesRenderer) renderer).getMarginsColor() != 0) {
            // the four strips around the plot area are painted, the plot area is left as it was
            RectF area = plotArea();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(((XYMultipleSeriesRenderer) renderer).getMarginsColor());
            canvas.drawRect(0, 0, getWidth(), area.top, paint);
            canvas.drawRect(0, area.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, area.top, area.left, area.bottom, paint);
            canvas.drawRect(area.right, area.top, getWidth(), area.bottom, paint);
        }
        if (kind == Kind.PIE) drawPie(canvas);
        else drawXY(canvas);
    }

    private RectF plotArea() {
        int[] m = renderer.getMargins();
        return new RectF(getPaddingLeft() + m[1], getPaddingTop() + m[0],
                getWidth() - getPaddingRight() - m[3], getHeight() - getPaddingBottom() - m[2]);
    }

    /**
     * AChartEngine's ChartFactory rejects a renderer whose series count differs from the data's;
     * here series renderers are reused in turn, and with none the drawing stops.
     */
    private SimpleSeriesRenderer rendererOf(int index) {
        int count = renderer.getSeriesRendererCount();
        return count == 0 ? null : renderer.getSeriesRendererAt(index % count);
    }

    /** The value in the format given, or with at most two decimals. */
    private static String format(NumberFormat format, double value) {
        if (format == null) {
            format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(2);
        }
        return format.format(value);
    }

    // ------------------------------------------------------------------ x/y charts

    /** {x min, x max, y min, y max}: the renderer's range, or one that holds every point (and 0). */
    private double[] range() {
        XYMultipleSeriesRenderer r = (XYMultipleSeriesRenderer) renderer;
        double[] range;
        if (r.getRange() != null && r.getRange().length >= 4) {
            range = r.getRange().clone();
        } else {
            range = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0};
            for (int s = 0; s < dataset.getSeriesCount(); s++) {
                XYSeries series = dataset.getSeriesAt(s);
                for (int i = 0; i < series.getItemCount(); i++) {
                    range[0] = Math.min(range[0], series.getX(i));
                    range[1] = Math.max(range[1], series.getX(i));
                    range[2] = Math.min(range[2], series.getY(i));
                    range[3] = Math.max(range[3], series.getY(i));
                }
            }
            if (range[0] > range[1]) {
                range[0] = 0;
                range[1] = 1;
            } else if (kind == Kind.BAR) {
                // room for half a bar at each end
                range[0] -= 1;
                range[1] += 1;
            }
        }
        if (range[1] <= range[0]) range[1] = range[0] + 1;
        if (range[3] <= range[2]) range[3] = range[2] + 1;
        return range;
    }

    private static float screenX(RectF area, double[] range, double x) {
        return (float) (area.left + (x - range[0]) / (range[1] - range[0]) * area.width());
    }

    private static float screenY(RectF area, double[] range, double y) {
        return (float) (area.bottom - (y - range[2]) / (range[3] - range[2]) * area.height());
    }

    private float barWidth(RectF area, double[] range) {
        float width = ((XYMultipleSeriesRenderer) renderer).getBarWidth();
        return width > 0 ? width : (float) (area.width() / (range[1] - range[0]) * 0.6);
    }

    /** The rectangle of a bar: from 0 (or the nearest end of the y range) to its value. */
    private RectF barRect(RectF area, double[] range, float width, double x, double y) {
        float sx = screenX(area, range, x);
        float top = screenY(area, range, y);
        float base = screenY(area, range, Math.max(range[2], Math.min(range[3], 0)));
        return new RectF(sx - width / 2, Math.min(top, base), sx + width / 2, Math.max(top, base));
    }

    private void drawXY(Canvas canvas) {
        XYMultipleSeriesRenderer r = (XYMultipleSeriesRenderer) renderer;
        RectF area = plotArea();
        if (area.width() <= 0 || area.height() <= 0) return;
        double[] range = range();
        drawAxesAndLabels(canvas, r, area, range);
        float barWidth = barWidth(area, range);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            SimpleSeriesRenderer sr = rendererOf(s);
            if (sr == null) return;
            XYSeries series = dataset.getSeriesAt(s);
            paint.setColor(sr.getColor());
            if (kind == Kind.BAR) {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < series.getItemCount(); i++) {
                    // All bar series share each x position and overlap, whereas AChartEngine's
                    // default bar type sets the series side by side.
                    canvas.drawRect(barRect(area, range, barWidth, series.getX(i), series.getY(i)), paint);
                }
            } else {
                XYSeriesRenderer xr = sr instanceof XYSeriesRenderer ? (XYSeriesRenderer) sr : null;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(xr == null ? 1 : xr.getLineWidth());
                Path path = new Path();
                for (int i = 0; i < series.getItemCount(); i++) {
                    float px = screenX(area, range, series.getX(i)), py = screenY(area, range, series.getY(i));
                    if (i == 0) path.moveTo(px, py);
                    else path.lineTo(px, py);
                }
                if (series.getItemCount() > 1) canvas.drawPath(path, paint);
                // Every point style is drawn as a circle of 3 dp radius, where AChartEngine draws
                // the chosen shape.
                if (xr != null && xr.getPointStyle() != null) {
                    paint.setStyle(xr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setStrokeWidth(1);
                    for (int i = 0; i < series.getItemCount(); i++) {
                        canvas.drawCircle(screenX(area, range, series.getX(i)), screenY(area, range, series.getY(i)),
                                3 * density, paint);
                    }
                }
            }
            if (sr.isDisplayChartValues()) {
                float spacing = sr instanceof XYSeriesRenderer ? ((XYSeriesRenderer) sr).getChartValuesSpacing() : 5;
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(sr.getChartValuesTextSize());
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < series.getItemCount(); i++) {
                    double y = series.getY(i);
                    float py = screenY(area, range, y);
                    // above the bar or point, below a negative bar
                    float ty = kind == Kind.BAR && y < 0 ? py + spacing + sr.getChartValuesTextSize() : py - spacing;
                    canvas.drawText(format(sr.getChartValuesFormat(), y), screenX(area, range, series.getX(i)), ty, paint);
                }
            }
        }
    }

    private void drawAxesAndLabels(Canvas canvas, XYMultipleSeriesRenderer r, RectF area, double[] range) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // Axes and grid lines are always light grey; the renderer's axes and grid colours are not
        // read.
        paint.setColor(Color.LTGRAY);
        if (r.isYAxisEnabled()) canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
        if (r.isXAxisEnabled()) canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        if (r.isDrawBorders()) canvas.drawRect(area, paint);

        boolean labels = r.isDrawLabels() && r.getTextColor() != 0;
        paint.setTextSize(r.getLabelsTextSize());
        // y labels, spread evenly over the y range
        int count = r.getYLabels();
        for (int k = 0; k < count; k++) {
            // Labels are evenly spaced over the range, not rounded to tidy values as AChartEngine
            // picks them.
            double y = count == 1 ? range[2] : range[2] + k * (range[3] - range[2]) / (count - 1);
            float sy = screenY(area, range, y);
            if (r.isGridLinesY()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(area.left, sy, area.right, sy, paint);
            }
            if (labels) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(r.getTextColor());
                paint.setTextAlign(r.getLabelAlign());
                float lx = r.getLabelAlign() == Paint.Align.LEFT ? getPaddingLeft() + 2
                        : r.getLabelAlign() == Paint.Align.CENTER ? (getPaddingLeft() + area.left) / 2 : area.left - 4;
                canvas.drawText(format(null, y), lx - r.getYLabelsPadding(),
                        sy + r.getLabelsTextSize() / 3, paint);
            }
        }
        // x labels: the text labels, or numbered ones where there are none
        Map<Double, String> texts = r.getXTextLabels();
        float ly = area.bottom + r.getLabelsTextSize() + 2 + r.getXLabelsPadding();
        if (!texts.isEmpty()) {
            for (Map.Entry<Double, String> label : texts.entrySet()) {
                if (label.getKey() < range[0] || label.getKey() > range[1]) continue;
                drawXLabel(canvas, r, area, screenX(area, range, label.getKey()), ly, label.getValue(), labels);
            }
        } else {
            int xCount = r.getXLabels();
            for (int k = 0; k < xCount; k++) {
                double x = xCount == 1 ? range[0] : range[0] + k * (range[1] - range[0]) / (xCount - 1);
                drawXLabel(canvas, r, area, screenX(area, range, x), ly, format(null, x), labels);
            }
        }
    }

    private void drawXLabel(Canvas canvas, XYMultipleSeriesRenderer r, RectF area, float sx, float ly, String text,
                            boolean labels) {
        if (r.isGridLinesX()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(sx, area.top, sx, area.bottom, paint);
        }
        if (labels && text != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.getTextColor());
            paint.setTextAlign(r.getCenterAlign());
            canvas.drawText(text, sx, ly, paint);
        }
    }

    private SeriesSelection xySelection(float x, float y) {
        RectF area = plotArea();
        if (area.width() <= 0 || area.height() <= 0) return null;
        double[] range = range();
        float buffer = 10 * density;
        float barWidth = barWidth(area, range);
        // the series drawn last lies on top, so it is asked first
        for (int s = dataset.getSeriesCount() - 1; s >= 0; s--) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                boolean hit;
                if (kind == Kind.BAR) {
                    RectF bar = barRect(area, range, barWidth, series.getX(i), series.getY(i));
                    bar.inset(-buffer, -buffer);
                    hit = bar.contains(x, y);
                } else {
                    hit = Math.hypot(x - screenX(area, range, series.getX(i)), y - screenY(area, range, series.getY(i)))
                            <= 2 * buffer;
                }
                if (hit) return new SeriesSelection(s, i, series.getX(i), series.getY(i));
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ pie chart

    private double pieTotal() {
        double total = 0;
        for (int i = 0; i < categories.getItemCount(); i++) total += Math.abs(categories.getValue(i));
        return total;
    }

    private float pieRadius(RectF area) {
        return Math.min(area.width(), area.height()) / 2 * 0.8f;
    }

    private void drawPie(Canvas canvas) {
        RectF area = plotArea();
        double total = pieTotal();
        if (area.width() <= 0 || area.height() <= 0 || total <= 0) return;
        float radius = pieRadius(area);
        float start = 0;
        paint.setTextSize(renderer.getLabelsTextSize());
        for (int i = 0; i < categories.getItemCount(); i++) {
            SimpleSeriesRenderer sr = rendererOf(i);
            if (sr == null) return;
            float sweep = (float) (Math.abs(categories.getValue(i)) / total * 360);
            double middle = Math.toRadians(start + sweep / 2);
            float cx = area.centerX(), cy = area.centerY();
            if (sr.isHighlighted()) {
                // a highlighted slice is pulled out of the pie
                cx += (float) (Math.cos(middle) * radius * 0.1);
                cy += (float) (Math.sin(middle) * radius * 0.1);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sr.getColor());
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), start, sweep, true, paint);
            // Each label sits just outside its slice with no connecting line, where AChartEngine
            // draws a line out to the label.
            if (renderer.isDrawLabels() && renderer.getTextColor() != 0) {
                String text = categories.getCategory(i);
                if (sr.isDisplayChartValues()) text = text + ":" + format(sr.getChartValuesFormat(), categories.getValue(i));
                paint.setColor(renderer.getTextColor());
                paint.setTextAlign(Math.cos(middle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(text, cx + (float) (Math.cos(middle) * radius * 1.05),
                        cy + (float) (Math.sin(middle) * radius * 1.05), paint);
            }
            start += sweep;
        }
    }

    private SeriesSelection pieSelection(float x, float y) {
        RectF area = plotArea();
        double total = pieTotal();
        if (total <= 0) return null;
        float dx = x - area.centerX(), dy = y - area.centerY();
        // slices are drawn clockwise from three o'clock; a pulled-out slice reaches 1.1 radius
        if (Math.hypot(dx, dy) > pieRadius(area) * 1.1) return null;
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        double start = 0;
        for (int i = 0; i < categories.getItemCount(); i++) {
            double sweep = Math.abs(categories.getValue(i)) / total * 360;
            if (angle >= start && angle < start + sweep) {
                return new SeriesSelection(0, i, i, categories.getValue(i));
            }
            start += sweep;
        }
        return null;
    }
}
