package app.bill;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.order.AmountStore;
import app.util.AppUtils;
import app.util.BillUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.reflect.KProperty;

/**
 * A bill kept in one Bundle: every value lives under its key, is read back converted to the type
 * asked for, and every write passes the binder's checks, interceptors and change hooks. Subclasses
 * give typed accessors over the same Bundle.
 */
public abstract class BillBase extends FormBinder implements Parcelable {
    private final Bundle values;
    private AmountStore database;

    public BillBase(Bundle bundle) {
        this.values = bundle;
    }

    /**
     * Reads key from bundle as type. A missing number reads as 0, a missing text as "", and a
     * missing list, set or map is created empty and stored under the key, so later additions land
     * in the bundle. A missing value of any other type reads as null.
     */
    protected Object getBundleValue(Class<?> type, Bundle bundle, String key) {
        final Object value = bundle.get(key);
        if (type == Integer.class || type == int.class) return AppUtils.toInt(value);
        if (type == String.class) return value == null ? "" : value.toString();
        if (type == Boolean.class || type == boolean.class) return AppUtils.toBoolean(value);
        if (type == Double.class || type == double.class) return AppUtils.toBigDecimal(value).doubleValue();
        if (type == Long.class || type == long.class) return AppUtils.toBigDecimal(value).longValue();
        if (type == Float.class || type == float.class) return AppUtils.toBigDecimal(value).floatValue();
        if (type == BigDecimal.class) return AppUtils.toBigDecimal(value);
        if (type == Date.class) {
            // Stored dates come back as the Date itself, as epoch milliseconds from the offline
            // database, or as "yyyy-MM-dd HH:mm:ss" text.
            if (value instanceof Number) return new Date(((Number) value).longValue());
            if (value instanceof String) return BillUtils.parseDateOrDefault(value, null);
            return value;
        }
        if (List.class.isAssignableFrom(type)) {
            if (value instanceof List) return value;
            final ArrayList<Object> list = new ArrayList<>();
            bundle.putSerializable(key, list);
            return list;
        }
        if (Set.class.isAssignableFrom(type)) {
            if (value instanceof Set) return value;
            final LinkedHashSet<Object> set = new LinkedHashSet<>();
            bundle.putSerializable(key, set);
            return set;
        }
        if (Map.class.isAssignableFrom(type)) {
            if (value instanceof Map) return value;
            final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
            bundle.putSerializable(key, map);
            return map;
        }
        return value;
    }

    /**
     * Writes value into bundle under the property's name, through the same checks and hooks as
     * writeValue.
     */
    protected void setBundleValue(Bundle bundle, BillBase owner, KProperty property, Object value) {
        owner.updateValue(bundle, property.getName(), value);
    }

    /**
     * The value of key converted to type; the view is not used.
     */
    public Object findValue(Class<?> type, View view, String key) {
        return getBundleValue(type, values, key);
    }

    @Override
    public <T> T readValue(Class<T> type, View view, String key) {
        return (T) findValue(type, view, key);
    }

    @Override
    public void writeValue(View view, String key, Object value) {
        updateValue(values, key, value);
    }

    private void updateValue(Bundle bundle, String key, Object value) {
        // The old value is read as the type of the new one, so the interceptor and the hooks
        // compare like with like.
        final Object previous = value == null ? bundle.get(key) : getBundleValue(value.getClass(), bundle, key);
        if (testValues(key, previous, value)) {
            final Object written = intercept(key, previous, value);
            putBundleValue(bundle, key, written);
            notifyValueChanged(key, previous, written);
        }
    }

    private static void putBundleValue(Bundle bundle, String key, Object value) {
        if (value == null) bundle.remove(key);
        else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
        else if (value instanceof String) bundle.putString(key, (String) value);
        else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
        else if (value instanceof Double) bundle.putDouble(key, (Double) value);
        else if (value instanceof Long) bundle.putLong(key, (Long) value);
        else if (value instanceof Float) bundle.putFloat(key, (Float) value);
        else if (value instanceof Serializable) bundle.putSerializable(key, (Serializable) value);
        else if (value instanceof Parcelable) bundle.putParcelable(key, (Parcelable) value);
        else throw new IllegalArgumentException("不支持保存" + value.getClass().getName() + "类型的" + key);
    }

    /**
     * The bill's store of goods rows and their totals, made on first use.
     */
    public final AmountStore getDefaultDatabase() {
        if (database == null) database = new AmountStore();
        return database;
    }

    public AmountStore getDatabase() {
        return getDefaultDatabase();
    }

    public Bundle copyBundle() {
        return new Bundle(values);
    }

    public abstract boolean containsKey(String key);

    public abstract Object getOrDefault(String key, Object defaultValue);

    public abstract void addFlags(int flags);

    public abstract int getOrdertypeid();

    public abstract int getOrderid();

    public abstract String getOrderno();

    public abstract String getOrderdate();

    public abstract String getPartner();

    public abstract int getPartnerid();

    public abstract String getDepart();

    public abstract int getDepartid();

    public abstract String getStaff();

    public abstract int getStaffid();

    public abstract String getSettle();

    public abstract int getSettleid();

    public abstract String getAudit();

    public abstract int getAuditid();

    public abstract String getStock();

    public abstract int getStoreid();

    public abstract String getOutstock();

    public abstract int getOutstockid();

    public abstract boolean getInTray();

    public abstract int getInTrayId();

    public abstract boolean getOutTray();

    public abstract int getOutTrayId();

    public abstract String getNotes();

    public abstract String getAdditional();

    public abstract String getArrivedate();

    public abstract BigDecimal getAlreadypay();

    public abstract BigDecimal getAlreadyprepay();

    public abstract String getMemcardno();

    public abstract BigDecimal getPointmoney();

    public abstract BigDecimal getPointvalue();

    public abstract BigDecimal getCardpayvalue();

    public abstract BigDecimal getPreferential();

    public abstract boolean getPricetracked();

    public abstract String getDeliveryman();

    public abstract String getDeliveryadd();

    public abstract String getDeliveryMobile();

    public abstract List getList1();

    public abstract List getList2();

    public abstract Map getVipCard();

    public abstract boolean getOffmode();

    public abstract int getPricerate();

    public abstract List getAccountList();

    public abstract boolean getSubmit();

    public abstract String getAgent();

    public abstract int getAgentId();

    public abstract double getAgentMoney();

    public abstract String getManifest();

    public abstract int getFlag();

    public abstract int getBranchid();

    public abstract String getBranch();

    public abstract int getInvoice();

    public abstract int getBussType();

    public abstract int getCostsettleid();

    public abstract String getCostsettle();

    public abstract double getTax_tatalmoney();

    public abstract double getCost_tatalmoney();

    public abstract int getImportBllType();

    public abstract int getCostShareMode();

    public abstract int getFreightShareMode();

    public abstract String getCashBankName();

    public abstract String getCostBankName();

    public abstract BigDecimal getCashAccountTotal();

    public abstract BigDecimal getCostAccountTotal();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the Bundle is written; it comes back as a BundleModel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(values);
    }
}
