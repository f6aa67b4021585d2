package app.order;

import android.os.Bundle;

import app.util.AppUtils;

import app.bill.BillData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportTable extends DataElement {
    private final JSONArray jsonRows = new JSONArray();
    private final List rowList = new ArrayList();

    public ReportTable(String name, Bundle dataBundle) {
        super(name, dataBundle);
    }

    protected final JSONArray fillValues(JSONArray array, List billItems, JsonArrayElement rowElement) {
        // Each bill item yields one inner array, with one value per formatter. An empty item list
        // appends nothing.
        for (Map item : (List<Map>) billItems) {

            CellContext c = new CellContext(item);
            Iterable elements = rowElement.getElements();
            JSONArray array2 = new JSONArray();

            for (Object element : elements) {
                CellFormatter formatter = (CellFormatter) element;
                Object value = formatter.convert(c);
                if (value instanceof Number) {
                    // Numbers are written as plain strings without exponent form, so 1E+3 becomes
                    // "1000".
                    value = AppUtils.toBigDecimal(value).toPlainString();
                    Intrinsics.checkNotNullExpressionValue(value, "parse(v).toPlainString()");
                }
                array2.put(value);
            }
            array.put(array2);
        }

        return array;
    }

    @Override
    public void writeToJson(JSONObject jsonObject) {
        try {
            Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
            jsonObject.put(getName(), jsonRows);
        } catch (Throwable thrown) {
            // JSONException is rethrown unchanged, without being declared.
            throw sneakyThrow(thrown);
        }
    }

    public final void addRow(Function2 init) {
        Intrinsics.checkNotNullParameter(init, "init");
        JsonArrayElement row = new JsonArrayElement("", getDataBundle());
        // The index passed to init is the row's future position, so the first row added gets 0,
        // and buildRows treats that row as the header row.
        init.invoke(row, rowList.size());
        rowList.add(row);
    }

    public void buildRows() {

        // Nothing clears jsonRows, so every call to buildRows appends again.
        int idx = 0;
        List allItems = getAllItems();
        for (Object o : rowList) {
            JsonArrayElement el = (JsonArrayElement) o;
            List list = new ArrayList();
            // the first row takes the items at position 0, every other row those at position 1
            if (idx == 0) {
                for (Object item : (Iterable) allItems) {
                    if (AppUtils.toInt(((Map) item).get("pos")) == 0) {
                        list.add(item);
                    }
                }
            } else {
                for (Object item : (Iterable) allItems) {
                    if (AppUtils.toInt(((Map) item).get("pos")) == 1) {
                        list.add(item);
                    }
                }
            }
            fillValues(jsonRows, list, el);
            idx++;
        }
    }

    /**
     * The goods of both lists and the removed ones, which carry a negative ListID so that the
     * server deletes them. A list missing from the bill counts as empty; each item's pos tells
     * which list it belongs to (0 main, 1 in).
     */
    protected List getAllItems() {
        BillData bill = new BillData(getDataBundle());
        List items = new ArrayList();
        if (bill.containsKey("list1")) {
            items.addAll(bill.getList1());
        }
        if (bill.containsKey("list2")) {
            items.addAll(bill.getList2());
        }
        if (bill.containsKey("deleteList")) {
            items.addAll(bill.getDeleteList());
        }
        return items;
    }

    public final JSONArray getJsonRows() {
        return jsonRows;
    }

    public final List getRowList() {
        return rowList;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
