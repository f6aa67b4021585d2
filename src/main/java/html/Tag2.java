/*
 * Builds a tree of tags and serializes it into a StringBuilder: opening tag with its attributes,
 * then children, then content, then the closing tag. Formatting calls delegate to TagHelpersKt
 * with a tag name. QR and barcode calls render bitmaps and pass them to image, which embeds each
 * as a base64 PNG data URI in an img tag's src.
 */
package html;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import printer.BarcodeBitmapKt;
import printer.BarcodeFormat;

public class Tag2 implements Writable {

    /**
     * Mutable after construction; when null, nothing is written between the children and the
     * closing tag.
     */
    private Writable content;
    @NotNull
    private final String tagName;
    /**
     * Written inside the opening tag in insertion order, each Attribute supplying its own leading
     * space.
     */
    @NotNull
    private final List<Attribute> attributes;
    @NotNull
    private final List<Writable> children;

    public Tag2(@NotNull String _tag, @Nullable Writable _content) {
        tagName = _tag;
        setContent(_content);
        attributes = new ArrayList<>();
        children = new ArrayList<>();
    }

    @NotNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        writeTo(sb);
        return sb.toString();
    }

    /**
     * Adds a child that is written after the attributes.
     *
     * @return this tag
     */
    public final Tag2 addChild(Writable writer) {
        children.add(writer);
        return this;
    }

    public final Tag2 addAttribute(Attribute writer) {
        attributes.add(writer);
        return this;
    }

    @Override
    public void writeTo(@NotNull StringBuilder sb) {
        sb.append('<');
        sb.append(tagName);
        for (Writable w : attributes) {
            w.writeTo(sb);
        }
        sb.append('>');
        for (Writable w : children) {
            w.writeTo(sb);
        }
        // Content comes after all children, so text set here follows any nested tags.
        if (content != null) {
            content.writeTo(sb);
        }
        sb.append("</");
        sb.append(tagName);
        sb.append('>');
    }

    @Override
    public void bold() {
        TagHelpersKt.appendTag(this, "bold");
    }

    @Override
    public void underline() {
        TagHelpersKt.appendTag(this, "underline");
    }

    @Override
    public void doubleLine() {
        TagHelpersKt.appendTag(this, "double");
    }

    @Override
    public void qrCode(String v, int wr, int hr) {
        // Non-positive width defaults to 400, and a non-positive height then defaults to the
        // resolved width.
        int w = wr > 0 ? wr : 400;
        int h = hr > 0 ? hr : w;
        // The QR code is square with side min(w, h); for example wr=0, hr=300 gives w=400, h=300,
        // side 300.
        Bitmap qr = BarcodeBitmapKt.buildQrBitmap(v, w > h ? h : w, w > h ? h : w);
        image(qr, w > h ? h : w, w > h ? h : w);
    }

    @Override
    public void barcode(String v, BarcodeFormat type, int wr, int hr) {
        int w = wr > 0 ? wr : 400;
        int h = hr > 0 ? hr : w;
        // Only BarcodeFormat.Code128 sets the flag to true; every other format passes false.
        image(BarcodeBitmapKt.buildBitmap(v, type == BarcodeFormat.Code128, w, h), w, h);
    }

    public Tag2(String s, Writable Writable, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // When bit 2 of i is set, the passed content is replaced by null; for example i=2 yields
        // no content.
        this(s, (i & 2) != 0 ? null : Writable);
    }

    public final Writable getContent() {
        return content;
    }

    public final void setContent(Writable content) {
        this.content = content;
    }

    public final String getTagName() {
        return tagName;
    }

    /**
     * Returns the backing list itself, so changes to it alter later output.
     */
    public final List<Attribute> getAttributes() {
        return attributes;
    }


    /**
     * Adds an img tag whose src is the bitmap as a base64 PNG data URI,
     * scaled to the requested width when the sizes differ.
     */
    @Override
    public void image(Bitmap bitmap, int w, int h) {
        TagHelpersKt.appendTagWith(this, "img", (Tag2 $this$tag) -> {
            TagHelpersKt.appendAttribute($this$tag, "src", (Attribute $this$prop) ->
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();


                // Rescales only when pixel areas differ and the requested area exceeds 100; height
                // uses the width factor, so a 200x100 bitmap requested at 400x200 scales by 2 to
                // 400x200.
                if (bitmap.getWidth() * bitmap.getHeight() != w * h
                        && w * h > 100) {
                    Matrix matrix = new Matrix();
                    float scaleWidth = ((float) w) / bitmap.getWidth();
                    float scaleHeight = scaleWidth;
                    matrix.postScale(scaleWidth, scaleHeight);
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap2.compress(Bitmap.CompressFormat.PNG, 100, baos);
                } else
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);


                return "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            });
            return "";
        });
    }
}
