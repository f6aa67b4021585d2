/*
 * Collects section titles and settings, then builds a PhotoPickerFragment from them. addSection
 * records a GroupTitle for each non-empty title and returns a ThumbBatch bound to this builder and
 * its request code. The items list is passed to the fragment as it stands.
 */
package app.report;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public final class ChartBuilder {
    private final Context context;
    private boolean dismissible;
    private final List items;
    private final int requestCode;
    private boolean visible;

    public ChartBuilder(Context context, int requestCode) {
        this.context = context;
        this.requestCode = requestCode;
        this.items = new ArrayList();
        this.visible = true;
    }

    // Bits of mask select the default value for each argument
    public static PhotoPickerFragment createChartWithDefaults(ChartBuilder builder, boolean z, int width, int height, int mask, Object obj) {
        // Each set bit of mask replaces one argument with its default: bit 1 sets z to true, bit 2
        // sets width to 720, and bit 4 sets height to 1280.
        if ((mask & 1) != 0) z = true;
        if ((mask & 2) != 0) width = 720;
        if ((mask & 4) != 0) height = 1280;
        return builder.createChart(z, width, height);
    }

    public final ChartBuilder setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    public static ThumbBatch addSectionWithDefaults(ChartBuilder builder, String sectionTitle, boolean allowEmpty, int i, Object obj) {
        if ((i & 2) != 0) allowEmpty = true;
        return builder.addSection(sectionTitle, allowEmpty);
    }

    public final PhotoPickerFragment create() {
        // Mask 7 sets all three bits, so create() always builds with allowEmpty true and a 720 by
        // 1280 size.
        return createChartWithDefaults(this, false, 0, 0, 7, null);
    }

    public final PhotoPickerFragment createChart(boolean allowEmpty, int outputX, int outputY) {
        return new PhotoPickerFragment(this.items, this.visible, this.dismissible, this.requestCode, allowEmpty, new Point(outputX, outputY));
    }

    public final ThumbBatch addSection(String sectionTitle, boolean allowEmpty) {
        // An empty title adds no header item, but a ThumbBatch is still returned.
        if (sectionTitle.length() > 0) {
            this.items.add(new GroupTitle(sectionTitle));
        }
        return new ThumbBatch(this,  requestCode, allowEmpty);
    }

    public final Context getContext() {
        return this.context;
    }

    public final List getItems() {
        return this.items;
    }

}
