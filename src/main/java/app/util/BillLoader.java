/*
 * Loads per-user permission and configuration maps from a remote query source and caches them
 * statically for the bill screens. A BillLoader's key picks which query fetch() runs and which
 * parser turns the returned rows into a PermissionMap. Most parsers store the map in responseCache
 * under that key, so later loaders with the same key skip the query until clearCache(). The static
 * startBill chain fills the BillUtils decimal scales, loads the order-type configuration, checks
 * an entry permission, resolves saved default parties and then opens BillActivity.
 */
package app.util;

import android.content.Intent;
import android.os.Bundle;

import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BillActivity;

import entry.SqlDataResponse;

import flow.EnvProvider;
import flow.FlowWarp;

import app.network.ApiQueryParams;
import app.network.PriceSourceFactory;

import data.DataLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.flow.Flow;

import org.json.JSONException;
import org.json.JSONObject;

public class BillLoader {
    /**
     * Cache key and query selector; the constructor taking an id and setOrderType append the order
     * type id to it, e.g. "systemconfig" with id 3 becomes "systemconfig3".
     */
    private String key;
    /**
     * Sent as a query parameter for the order-type and system-config queries and appended to item
     * names in scaleCache keys; stays 0 unless set.
     */
    private int orderTypeId;
    private final EnvProvider provider;
    /**
     * Defaults to the source PriceSourceFactory builds with mode 1; setRepository can swap it
     * before a fetch.
     */
    private DataLoader repository;

    // parsed results, keyed by the loader key
    private static final Map responseCache = new HashMap();
    // positive config values, keyed by item name plus order type id
    private static final Map<String, Double> scaleCache = new HashMap();

    /**
     * Called only on success; on failure load reports the error instead and never calls back.
     */
    public interface DataCallback {
        void onResult(PermissionMap permissionMap);
    }

    /**
     * get never hands back the raw stored object: it passes it through AppUtils.toBoolean, so
     * values copied in from a raw Map by the second constructor are also coerced when read.
     */
    public static final class PermissionMap extends HashMap<String, Boolean> {
        public PermissionMap() {
        }

        public PermissionMap(Map m) {
            super(m);
        }

        @Override
        public Boolean get(Object key) {
            return AppUtils.toBoolean(super.get(key));
        }
    }

    /**
     * Also builds the default repository, so a replacement through setRepository must come before
     * load or fetchFlow.
     */
    public BillLoader(EnvProvider provider, String key) {
        this.provider = provider;
        this.key = key;
        this.repository = PriceSourceFactory.create(provider, 1);
    }

    /**
     * Builds the key as key + orderTypeId before storing the id; e.g. ("order_type_conf", 7) gives
     * key "order_type_conf7".
     */
    public BillLoader(EnvProvider provider, String key, int orderTypeId) {
        this(provider, key + orderTypeId);
        this.orderTypeId = orderTypeId;
    }

    public void setRepository(DataLoader repository) {
        this.repository = repository;
    }

    private FlowWarp<PermissionMap> fetch() {
        FlowWarp<PermissionMap> source;
        // A cache hit returns a fresh PermissionMap copied from the stored one, so a caller can
        // change the result without touching the cache.
        if (responseCache.get(this.key) != null) {
            return FlowWarp.just(new PermissionMap((Map) responseCache.get(this.key)));
        }
        // "model", "ordergoods" and "price_tracked" must match exactly, while the order-type and
        // system-config keys are matched with contains because they carry the appended order type
        // id.
        if ("model".equals(this.key)) {
            source = this.repository.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 85, new ApiQueryParams(Integer.valueOf(BaseApplication.getUserID()))).map(obj -> parseQxPermissions((SqlDataResponse) obj));
        } else if ("ordergoods".equals(this.key)) {
            source = this.repository.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 81, new ApiQueryParams(Integer.valueOf(BaseApplication.getUserID()))).map(obj -> parseOrderGoods((SqlDataResponse) obj));
        } else if ("price_tracked".equals(this.key)) {
            // The two queries differ only in their code argument; zip waits for both,
            // mergeResponses appends the second's rows to the first's, and parsePermissions reads
            // the combined rows into one map.
            source = FlowWarp.zip(this.repository.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 140, new ApiQueryParams(20, 0, "", "00010", Integer.valueOf(BaseApplication.getUserID()))), this.repository.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 140, new ApiQueryParams(20, 0, "", "00017", Integer.valueOf(BaseApplication.getUserID()))), (first, second) -> mergeResponses((SqlDataResponse) first, (SqlDataResponse) second)).map(obj -> parsePermissions((SqlDataResponse) obj));
        } else {
            if (this.key.contains("order_type_conf")) {
                source = this.repository.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 95, new ApiQueryParams(Integer.valueOf(this.orderTypeId), Integer.valueOf(BaseApplication.getUserID()))).map(obj -> parseOrderTypeConf((SqlDataResponse) obj));
            } else if (this.key.contains("systemconfig")) {
                source = this.repository.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 97, new ApiQueryParams(Integer.valueOf(BaseApplication.getUserID()), Integer.valueOf(this.orderTypeId))).map(obj -> parseSystemConfig((SqlDataResponse) obj));
            } else if ("System_Demail".equals(this.key)) {
                // parseDecimalPlaces stores nothing in responseCache, so every fetch with this key
                // runs the query again.
                source = this.repository.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 78, new ApiQueryParams(Integer.valueOf(BaseApplication.getUserID()))).map(obj -> BillLoader.parseDecimalPlaces((SqlDataResponse) obj));
            } else {
                // Thrown while the flow is being built, so the error reaches the caller of fetch
                // directly rather than a subscriber's error handler.
                throw new IllegalArgumentException("not support key " + this.key);
            }
        }
        return source;
    }

    private static void reportError(BaseActivity activity, Throwable th) {
        DialogUtils.showError(activity, th);
    }

    private static void reportGlobalError(Throwable th) {
        DialogUtils.showError(null, th);
    }

    /**
     * Appends to the current key on every call and returns this for chaining; a null key stays
     * null, but the id is still stored.
     */
    public BillLoader setOrderType(int orderTypeId) {
        this.orderTypeId = orderTypeId;
        if (this.key != null) {
            this.key += orderTypeId;
        }
        return this;
    }

    /**
     * Subscribes on the provider's inner lifecycle; errors go to reportGlobalError, which shows
     * them without an activity.
     */
    public void load(final DataCallback callback) {
        fetch().subscribe(this.provider.getInnerLifecycle(), obj -> callback.onResult((BillLoader.PermissionMap) obj), obj -> {
            Throwable th = (Throwable) obj;
            BillLoader.reportGlobalError(th);
        });
    }

    /**
     * Both maps are static, so without this call cached entries stay for the life of the process.
     */
    public static void clearCache() {
        responseCache.clear();
        scaleCache.clear();
    }

    /**
     * Each concatMap starts only after the previous step emits. The System_Demail load fills the
     * BillUtils scales and yields an empty map, fetchOrderTypeConf adds the order-type flags,
     * loadDefaultSettings checks the entry permission and resolves defaults, and the resulting row
     * list opens BillActivity. Any failure goes to reportError with this activity, and the screen
     * is not opened.
     */
    public static void startBill(BaseActivity baseActivity, int orderTypeId, String orderName, Bundle bundle) {
        new BillLoader(baseActivity, "System_Demail").fetchFlow()
                .concatMap(obj -> BillLoader.fetchOrderTypeConf(baseActivity, orderTypeId, (BillLoader.PermissionMap) obj))
                .concatMap(obj -> BillLoader.loadDefaultSettings(baseActivity, (BillLoader.PermissionMap) obj))
                .subscribe(baseActivity.getLifecycle(), obj -> BillLoader.openBillActivity(baseActivity, orderTypeId, orderName, bundle, (List) obj), obj -> {
                    Throwable th = (Throwable) obj;
                    BillLoader.reportError(baseActivity, th);
                });
    }

    /**
     * Throws, ending the chain, when the map's "录入" flag reads false; with no saved "defultset"
     * JSON it emits an empty list, so openBillActivity adds no defaults.
     */
    private static Flow loadDefaultSettings(BaseActivity baseActivity, PermissionMap permissionMap) {
        if (!permissionMap.get("录入")) {
            throw new IllegalArgumentException("你没有权限执行该行为");
        }
        String str = (String) PrefsHelper.get(baseActivity, "defultset", "");
        return !str.isEmpty() ? FlowWarp.just(str).concatMap(obj -> BillLoader.buildBillParams(baseActivity, (String) obj)) : FlowWarp.just(Collections.emptyList());
    }

    /**
     * Builds nine query parameters: for each of the eight prefixes, the saved "<prefix>id" as an
     * Integer when present and its AppUtils.toInt value is above 0, otherwise -1, then the user
     * id. E.g. {"customerid":"12"} gives -1, -1, 12, -1, -1, -1, -1, -1 and the user id. Malformed
     * JSON throws JSONException and fails the chain.
     */
    private static Flow buildBillParams(BaseActivity baseActivity, String str) throws JSONException {
        JSONObject jSONObject = new JSONObject(str);
        List arrayList = new ArrayList();
        String[] strArr = {"handin", "depart", "customer", "purchase", "outstore", "instore", "payaccount", "inaccount"};
        for (int i = 0; i < 8; i++) {
            String str2 = strArr[i];
            arrayList.add(jSONObject.has(str2 + "id") && AppUtils.toInt(jSONObject.getString(str2 + "id")) > 0 ? Integer.valueOf(jSONObject.getInt(str2 + "id")) : -1);
        }
        arrayList.add(Integer.valueOf(BaseApplication.getUserID()));
        // Uses a fresh source built with mode 0 rather than a loader's repository, and emits the
        // rows as a list of maps.
        return PriceSourceFactory.create(baseActivity, 0).query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 99, new ApiQueryParams(arrayList)).map(obj -> ((SqlDataResponse) obj).toMapList());
    }

    private static void openBillActivity(BaseActivity baseActivity, int orderTypeId, String orderName, Bundle bundle, List<Map<String, Object>> list) {
        Intent intent = new Intent(baseActivity, BillActivity.class);
        intent.putExtra("ordertypeid", orderTypeId);
        intent.putExtra("ordertypename", orderName);
        // Rows are filled by position: row 0 gets the phone numbers, rows 2 and 3 the customer and
        // purchase address and code, and rows 4 and 5 the out and in tray values.
        if (!list.isEmpty()) {
            Map<String, Object> map = list.get(0);
            String str = (String) PrefsHelper.get(baseActivity, "defultset", "");
            try {
                JSONObject jSONObject = new JSONObject(str);
                map.put("phone", jSONObject.getString("phone"));
                map.put("tel", jSONObject.getString("tel"));
                Map<String, Object> map2 = list.get(2);
                map2.put("add", jSONObject.getString("customeradd"));
                map2.put("code", jSONObject.getString("customercode"));
                Map<String, Object> map3 = list.get(3);
                map3.put("add", jSONObject.getString("purchaseadd"));
                map3.put("code", jSONObject.getString("purchasecode"));
                list.get(4).put("outTray", jSONObject.getString("out_hw"));
                list.get(5).put("inTray", jSONObject.getString("in_hw"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("defultset", new ListParcelable(list));
        }
        // The caller's bundle is added last, so its extras replace same-named extras set above.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Stored before the activity starts, so BillUtils.cachedBundle holds the same extras the
        // Intent carries.
        BillUtils.cachedBundle = intent.getExtras();
        baseActivity.startActivity(intent);
    }

    private static Flow fetchOrderTypeConf(BaseActivity baseActivity, int orderTypeId, PermissionMap permissionMap) {
        // setOrderType turns the key into "order_type_conf" plus the id, e.g. "order_type_conf7",
        // which gives each order type its own cache entry.
        BillLoader billLoader = new BillLoader(baseActivity, "order_type_conf");
        billLoader.setOrderType(orderTypeId);
        // Emits the order-type map with the incoming map's entries laid over it.
        return billLoader.fetch().map(obj -> BillLoader.mergeMaps(permissionMap, (PermissionMap) obj));
    }

    /**
     * Each row adds one flag named by its 权限名称 column, with its 权限值 value coerced by
     * AppUtils.toBoolean; a repeated name keeps the last row's value.
     */
    private PermissionMap parsePermissions(SqlDataResponse sqlDataResponse) {
        PermissionMap permissionMap = new PermissionMap();
        Iterator<Map<String, String>> it = sqlDataResponse.toMapList().iterator();
        while (it.hasNext()) {
            Map<String, String> next = it.next();
            permissionMap.put((String) next.get("权限名称"), AppUtils.toBoolean(next.get("权限值")));
        }
        responseCache.put(this.key, permissionMap);
        return permissionMap;
    }

    private PermissionMap parseOrderTypeConf(SqlDataResponse sqlDataResponse) {
        PermissionMap permissionMap = new PermissionMap();
        for (Map<String, String> map : sqlDataResponse.toMapList()) {
            // The flag name joins the 权限项 and Direction columns, e.g. "X" and "1" give "X1", so
            // one item can hold a separate flag for each direction.
            permissionMap.put(((String) map.get("权限项")) + ((String) map.get("Direction")), AppUtils.toBoolean(map.get("权限")));
            // Only values above 0 become scales, keyed by item plus order type id: 值 "2.5" for
            // item "X" with id 7 stores "X7" = 2.5. Zero or negative values leave any earlier
            // entry in place.
            if (AppUtils.toBigDecimal(map.get("值")).doubleValue() > 0.0d) {
                scaleCache.put(((String) map.get("权限项")) + this.orderTypeId, Double.valueOf(AppUtils.toBigDecimal(map.get("值")).doubleValue()));
            }
        }
        responseCache.put(this.key, permissionMap);
        return permissionMap;
    }

    private PermissionMap parseSystemConfig(SqlDataResponse sqlDataResponse) {
        PermissionMap permissionMap = new PermissionMap();
        for (Map<String, String> map : sqlDataResponse.toMapList()) {
            permissionMap.put((String) map.get("内容"), AppUtils.toBoolean(map.get("值")));
            // The same 值 column feeds both the boolean flag and, when above 0, the scaleCache
            // entry keyed by 内容 plus order type id.
            if (AppUtils.toBigDecimal(map.get("值")).doubleValue() > 0.0d) {
                scaleCache.put(((String) map.get("内容")) + this.orderTypeId, Double.valueOf(AppUtils.toBigDecimal(map.get("值")).doubleValue()));
            }
        }
        responseCache.put(this.key, permissionMap);
        return permissionMap;
    }

    private static SqlDataResponse mergeResponses(SqlDataResponse sqlDataResponse, SqlDataResponse sqlDataResponse2) {
        sqlDataResponse.toMapList().addAll(sqlDataResponse2.toMapList());
        return sqlDataResponse;
    }

    /**
     * Mutates and returns the second map; on a shared key, the first map's value wins.
     */
    private static PermissionMap mergeMaps(PermissionMap permissionMap, PermissionMap permissionMap2) {
        permissionMap2.putAll(permissionMap);
        return permissionMap2;
    }

    /**
     * Reads the 小数位数 column by row position into the static BillUtils scales. Rows 0 to 5 feed
     * price, money, discount, rate, amount and total, and the last row feeds count, so the
     * response needs at least six rows. The returned empty map only carries the chain on.
     */
    private static PermissionMap parseDecimalPlaces(SqlDataResponse sqlDataResponse) {
        List<Map<String, String>> mapList = sqlDataResponse.toMapList();
        BillUtils.priceScale = AppUtils.toInt(mapList.get(0).get("小数位数"));
        BillUtils.moneyScale = AppUtils.toInt(mapList.get(1).get("小数位数"));
        BillUtils.discountScale = AppUtils.toInt(mapList.get(2).get("小数位数"));
        BillUtils.rateScale = AppUtils.toInt(mapList.get(3).get("小数位数"));
        BillUtils.amountScale = AppUtils.toInt(mapList.get(4).get("小数位数"));
        BillUtils.totalScale = AppUtils.toInt(mapList.get(5).get("小数位数"));
        BillUtils.countScale = AppUtils.toInt(mapList.get(mapList.size() - 1).get("小数位数"));
        return new PermissionMap();
    }

    /**
     * Same pattern as parsePermissions, reading the QXCode and QXValue columns.
     */
    private PermissionMap parseQxPermissions(SqlDataResponse sqlDataResponse) {
        PermissionMap permissionMap = new PermissionMap();
        Iterator<Map<String, String>> it = sqlDataResponse.toMapList().iterator();
        while (it.hasNext()) {
            Map<String, String> next = it.next();
            permissionMap.put((String) next.get("QXCode"), AppUtils.toBoolean(next.get("QXValue")));
        }
        responseCache.put(this.key, permissionMap);
        return permissionMap;
    }

    /**
     * Reads the 权限项 and 权限 columns; like the other instance parsers, it caches under the loader's
     * key.
     */
    private PermissionMap parseOrderGoods(SqlDataResponse sqlDataResponse) {
        PermissionMap permissionMap = new PermissionMap();
        Iterator<Map<String, String>> it = sqlDataResponse.toMapList().iterator();
        while (it.hasNext()) {
            Map<String, String> next = it.next();
            permissionMap.put((String) next.get("权限项"), AppUtils.toBoolean(next.get("权限")));
        }
        responseCache.put(this.key, permissionMap);
        return permissionMap;
    }

    /**
     * Returns the live static map rather than a copy, so a caller's changes affect every reader.
     */
    public static Map<String, Double> getScaleCache() {
        return scaleCache;
    }

    /**
     * Public entry to fetch for chaining; the cache check and the key check both run at call time.
     */
    public FlowWarp<PermissionMap> fetchFlow() {
        return fetch();
    }
}
