/*
 * Assembles a JSON request from child elements. Each add method creates an element bound to the
 * shared dataBundle under a fixed key, lets the caller's init configure it, and appends it to
 * children. toJson builds the object once, on first call, by having every child write into one
 * JSONObject in the order added. Children added after the first toJson or toString are therefore
 * not reflected.
 */
package app.order;

import android.os.Bundle;

import app.bill.BillData;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONObject;

/**
 * Collects JSON elements and writes them all into one object, built on first use.
 */
public class JsonBuilder implements JsonWritable {
    private final ArrayList<JsonWritable> children = new ArrayList<>();

    private final Bundle dataBundle;
    private final BillData billData;
    /**
     * Lazy, so the object is built on first access and the same instance is returned afterwards.
     */
    private final Lazy json;

    public JsonBuilder(Bundle dataBundle) {
        Intrinsics.checkNotNullParameter(dataBundle, "dataBundle");
        this.dataBundle = dataBundle;
        this.billData = new BillData(this.dataBundle);
        this.json = LazyKt.lazy(new Function0<JSONObject>() {
            @Override
            public final JSONObject invoke() {
                JSONObject jSONObject = new JSONObject();
                JsonBuilder.this.fillJson(jSONObject);
                return jSONObject;
            }
        });
    }

    @Override
    public void fillJson(JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        Iterator<JsonWritable> it = this.children.iterator();
        while (it.hasNext()) {
            ((JsonWritable) it.next()).fillJson(jsonObject);
        }
    }

    public final void addCall(Function1 init) {
        Intrinsics.checkNotNullParameter(init, "init");
        TextJsonItem textElement = new TextJsonItem("Call", this.dataBundle);
        // init receives the element and returns the text to set on it.
        textElement.setText((String) init.invoke(textElement));
        this.children.add(textElement);
    }

    public final void addDataArray(int i, Function2 init) {
        Intrinsics.checkNotNullParameter(init, "init");
        // Rejects a zero or negative row count with IllegalArgumentException before any element is
        // created.
        if (i <= 0) {
            throw new IllegalArgumentException("必须大于0");
        }
        ReportTable itemBlock = new ReportTable("D_Data1", this.dataBundle);
        Iterator it = RangesKt.until(0, i).iterator();
        // The index is discarded and init is added once per row; i = 3 adds it three times, then
        // buildRows runs once.
        while (it.hasNext()) {
            ((IntIterator) it).nextInt();
            itemBlock.addRow(init);
        }
        itemBlock.buildRows();
        this.children.add(itemBlock);
    }

    public final void addDataTwo(Function2 init) {
        Intrinsics.checkNotNullParameter(init, "init");
        SharedDataStore sharedDataItem = new SharedDataStore("D_Data2", this.dataBundle);
        // Always a single row, unlike addDataArray.
        sharedDataItem.addRow(init);
        sharedDataItem.buildRows();
        this.children.add(sharedDataItem);
    }

    public final void addMetaData(Function1 init) {
        Intrinsics.checkNotNullParameter(init, "init");
        JsonArrayElement jSONArrayItem = new JsonArrayElement("M_Data", this.dataBundle);
        init.invoke(jSONArrayItem);
        // fillArray runs after init, so the array reflects everything init added.
        jSONArrayItem.fillArray();
        this.children.add(jSONArrayItem);
    }

    public final void addUserId(Function1 init) {
        Intrinsics.checkNotNullParameter(init, "init");
        IntJsonField intElement = new IntJsonField("UserID", this.dataBundle);
        // init must return a Number; it is narrowed to int.
        intElement.setValue(((Number) init.invoke(intElement)).intValue());
        this.children.add(intElement);
    }

    public final void addVersion(Function1 init) {
        Intrinsics.checkNotNullParameter(init, "init");
        TextJsonItem textElement = new TextJsonItem("VER", this.dataBundle);
        textElement.setText((String) init.invoke(textElement));
        this.children.add(textElement);
    }

    @Override
    public String toString() {
        String string = toJson().toString();
        Intrinsics.checkNotNullExpressionValue(string, "jsonObject.toString()");
        return string;
    }

    protected final BillData getBillData() {
        return this.billData;
    }

    protected final Bundle getDataBundle() {
        return this.dataBundle;
    }

    public final JSONObject toJson() {
        return (JSONObject) this.json.getValue();
    }
}
