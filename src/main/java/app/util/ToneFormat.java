/*
 * A fixed set of tone output options, each a shared instance holding a label string; the protected
 * constructor limits new instances to subclasses and this package.
 */
package app.util;

public class ToneFormat {
    public static final ToneFormat WITHOUT_TONE = new ToneFormat("WITHOUT_TONE");
    public static final ToneFormat TONE_NUMBER = new ToneFormat("WITH_TONE_NUMBER");
    public static final ToneFormat TONE_MARK = new ToneFormat("WITH_TONE_MARK");

    private String label;

    protected ToneFormat(String label) {
        this.label = label;
    }

}
