package html;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;
import printer.BarcodeFormat;

/**
 * Builders for the tag tree: child tags and attributes whose text comes from a block.
 */
public final class TagHelpersKt {
    private TagHelpersKt() {
    }

    /** Adds an empty child tag, e.g. {@code <bold></bold>}. */
    public static Tag2 appendTag(Tag2 parent, String name) {
        return appendTagWith(parent, name, tag -> "");
    }

    /**
     * Adds a child tag; the block runs on the new tag (it may add attributes) and returns its text.
     */
    public static Tag2 appendTagWith(Tag2 parent, String name, Function1<Tag2, String> block) {
        Tag2 tag = new Tag2(name, null);
        tag.setContent(new Text(block.invoke(tag)));
        parent.addChild(tag);
        return tag;
    }

    /** Adds an attribute to the tag; the block returns its value. */
    public static Attribute appendAttribute(Tag2 tag, String name, Function1<Attribute, String> block) {
        Attribute attribute = new Attribute(name);
        attribute.setContent(new Text(block.invoke(attribute)));
        tag.addAttribute(attribute);
        return attribute;
    }

    /** Plain text content of a tag or attribute, written as it is; it takes no print operations. */
    private static final class Text implements Writable {
        private final String text;

        Text(String text) {
            this.text = text;
        }

        @Override
        public void writeTo(StringBuilder sb) {
            sb.append(text);
        }

        @Override
        public void bold() {
            throw new UnsupportedOperationException("text");
        }

        @Override
        public void underline() {
            throw new UnsupportedOperationException("text");
        }

        @Override
        public void doubleLine() {
            throw new UnsupportedOperationException("text");
        }

        @Override
        public void qrCode(String value, int width, int height) {
            throw new UnsupportedOperationException("text");
        }

        @Override
        public void barcode(String value, BarcodeFormat type, int width, int height) {
            throw new UnsupportedOperationException("text");
        }

        @Override
        public void image(Bitmap bitmap, int width, int height) {
            throw new UnsupportedOperationException("text");
        }
    }
}
