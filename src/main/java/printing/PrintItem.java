/*
 * Describes one line of a print template: a title, an integer type and six style flags (head,
 * bold, heighten, center, qrCode, image). It round-trips through JSON via toJson and fromJson, and
 * through an Android Parcel via writeToParcel and the Parcel constructor that CREATOR uses. Each
 * pair must keep the same field set and keys or order. Title and type have no setters, while each
 * flag does, and fromJson relies on these after building an all-false item. equals and hashCode
 * compare all eight fields.
 */
package printing;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.BillUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import app.order.JsonUtils;

public final class PrintItem implements Parcelable {

    @NotNull
    private String title;
    /**
     * Set from the constructor's pos argument, and stored under "type" in both JSON and parcels.
     */
    private final int type;

    private boolean head;
    private boolean bold;
    private boolean heighten;
    private boolean center;
    private boolean qrCode;
    private boolean image;

    @NotNull
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", this.title);
        json.put("type", this.type);
        json.put("head", this.head);
        json.put("bold", this.bold);
        json.put("heighten", this.heighten);
        json.put("center", this.center);
        json.put("qrCode", this.qrCode);
        json.put("image", this.image);
        return json;
    }

    public PrintItem(@NotNull String title, int pos, boolean head, boolean bold, boolean heighten, boolean center, boolean qrCode, boolean image) {
        Intrinsics.checkNotNullParameter(title, "title");

        this.title = title;
        this.type = pos;
        this.head = head;
        this.bold = bold;
        this.heighten = heighten;
        this.center = center;
        this.qrCode = qrCode;
        this.image = image;
    }

    /**
     * Default-argument constructor. Bits 4 through 128 each force one flag, head through image, to
     * false, while title and type are always taken as given. fromJson passes 252
     * (4+8+16+32+64+128), so all six flags start false.
     */
    public PrintItem(String storeno, int type, boolean head, boolean bold, boolean heighten, boolean center, boolean qrCode, boolean image, int mask, DefaultConstructorMarker marker) {
        this(storeno, type, (mask & 4) != 0 ? false : head, (mask & 8) != 0 ? false : bold, (mask & 16) != 0 ? false : heighten,
                (mask & 32) != 0 ? false : center, (mask & 64) != 0 ? false : qrCode, (mask & 128) != 0 ? false : image);
    }

    /**
     * Java evaluates these arguments left to right, so the reads follow the write order: the title
     * string, type, then head, bold, heighten, center, qrCode and image as ints. Any nonzero int
     * reads as true.
     */
    public PrintItem(Parcel parcel) {
        this(readTitle(parcel),
                parcel.readInt(),
                (parcel.readInt() != 0 ? true : false),
                (parcel.readInt() != 0 ? true : false),
                (parcel.readInt() != 0 ? true : false),
                (parcel.readInt() != 0 ? true : false),
                (parcel.readInt() != 0 ? true : false),
                (parcel.readInt() != 0 ? true : false));
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // Changing this order or adding a field needs the same change in the Parcel constructor,
        // or every later field is read from the wrong slot.
        dest.writeString(this.title);
        dest.writeInt(this.type);
        // written as ints to match the reads in the Parcel constructor
        dest.writeInt(this.head ? 1 : 0);
        dest.writeInt(this.bold ? 1 : 0);
        dest.writeInt(this.heighten ? 1 : 0);
        dest.writeInt(this.center ? 1 : 0);
        dest.writeInt(this.qrCode ? 1 : 0);
        dest.writeInt(this.image ? 1 : 0);

    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof PrintItem))
            return false;
        PrintItem item = (PrintItem) other;
        if (!Intrinsics.areEqual(this.title, item.title)) {
            return false;
        } else if (this.type != item.type) {
            return false;
        } else if (this.head != item.head) {
            return false;
        } else if (this.bold != item.bold) {
            return false;
        } else if (this.heighten != item.heighten) {
            return false;
        } else if (this.center != item.center) {
            return false;
        } else if (this.qrCode != item.qrCode) {
            return false;
        } else {
            return this.image == item.image;
        }

    }

    public int hashCode() {
        int result = title.hashCode();
        result = (result * 31) + type;
        result = result * 31 + (head ? 1 : 0);
        result = result * 31 + (bold ? 1 : 0);
        result = result * 31 + (heighten ? 1 : 0);
        result = result * 31 + (center ? 1 : 0);
        result = result * 31 + (qrCode ? 1 : 0);
        result = result * 31 + (image ? 1 : 0);
        return result;
    }

    public @NotNull String toString() {
        return "PrintItem(title=" + title + ", type=" + type + ", head=" + head + ", bold=" + bold + ", heighten=" + heighten + ", center=" + center + ", qrCode=" + qrCode + ", image=" + image + ')';
    }

    public final boolean isBold() {
        return bold;
    }

    public final boolean isCenter() {
        return center;
    }

    public final boolean getHead() {
        return head;
    }

    public final boolean isHeighten() {
        return heighten;
    }

    public final boolean isImage() {
        return image;
    }

    public final boolean isQrCode() {
        return qrCode;
    }

    public final String getTitle() {
        return title;
    }

    public final int getType() {
        return type;
    }

    public final void setBold(boolean bold) {
        this.bold = bold;
    }

    public final void setCenter(boolean center) {
        this.center = center;
    }

    public final void setHead(boolean head) {
        this.head = head;
    }

    public final void setHeighten(boolean heighten) {
        this.heighten = heighten;
    }

    public final void setImage(boolean image) {
        this.image = image;
    }

    public final void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * Lets Android rebuild items from a Parcel. createFromParcel delegates to the Parcel
     * constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<PrintItem> CREATOR = (Creator<PrintItem>) new Creator() {
        @Override       public PrintItem createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new PrintItem(parcel);
        }

        @Override       public PrintItem[] newArray(int count) {
            return new PrintItem[count];
            }
    };

    public static final Companion Companion = new Companion(null);

    @NotNull
    public static PrintItem fromJson(@NotNull JSONObject jsonObj) {
        return Companion.fromJson(jsonObj);
    }

    private static String readTitle(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // A null title in the parcel fails this check and throws NullPointerException rather than
        // producing an item with a null title.
        String title = parcel.readString();
        Intrinsics.checkNotNull(title);
        return title;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final PrintItem fromJson(@NotNull JSONObject jsonObj) {
            Intrinsics.checkNotNullParameter(jsonObj, "jsonObj");
            String title = BillUtils.nullToEmpty(JsonUtils.getStringOrNull(jsonObj, "title"));
            Intrinsics.checkNotNullExpressionValue(title, "nullToEmpty(jsonObj.getStringOrNull(\"title\"))");
            int type = JsonUtils.getInt(jsonObj, "type");
            // Starts with all flags false through mask 252, then sets each flag from its own JSON
            // key.
            PrintItem item = new PrintItem(title, type, false, false, false, false, false, false, 252, null);
            item.setHead(JsonUtils.getBoolean(jsonObj, "head"));
            item.setBold(JsonUtils.getBoolean(jsonObj, "bold"));
            item.setHeighten(JsonUtils.getBoolean(jsonObj, "heighten"));
            item.setCenter(JsonUtils.getBoolean(jsonObj, "center"));
            item.setQrCode(JsonUtils.getBoolean(jsonObj, "qrCode"));
            item.setImage(JsonUtils.getBoolean(jsonObj, "image"));
            return item;
        }

        private Companion() {
        }

    }

}
