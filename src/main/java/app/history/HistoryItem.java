/*
 * Immutable record of one scanned barcode, built either from raw values or from a ZXing Result.
 */
package app.history;

import com.google.zxing.Result;

/**
 * <p>A scanned barcode's text, format and time of scan.
 */
public final class HistoryItem {

  private final String text;
  private final String format;
  private final long timestamp;

  public HistoryItem(final String text, final String format, final long timestamp) {
    this.text = text;
    this.format = format;
    this.timestamp = timestamp;
  }

  /**
   * Copies the Result's text, its format enum's name and the Result's own timestamp; a null
   * rawResult throws NullPointerException.
   */
  public HistoryItem(Result rawResult) {
    text = rawResult.getText();
    format = rawResult.getBarcodeFormat().name();
    timestamp = rawResult.getTimestamp();
  }

  public String getFormat() {
    return format;
  }

  public String getText() {
    return text;
  }

  public long getTimestamp() {
    return timestamp;
  }

}
