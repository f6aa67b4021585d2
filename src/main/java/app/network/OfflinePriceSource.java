package app.network;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.AppUtils;

import entry.SqlDataResponse;
import flow.FlowWarp;
import kotlinx.coroutines.Dispatchers;

/**
 * Answers the PostData Calls from the local copy of the account book (BaseApplication.getHelper(),
 * filled by DataSyncTask) instead of the server. The SQL of Call N is the string resource "offlineN";
 * it runs with the Call's positional parameters as its arguments, and the rows come back as a
 * SqlDataResponse shaped like the server's. The price of a bill row (Call 94) is worked out by
 * PriceResolver from the downloaded price tables (bs66, bs94, bs140... are its own statements). A
 * bill sent to Bill2.api is kept in the local order tables instead, until OrderUpdateFragment
 * uploads it. Every other request still goes to the server.
 */
public class OfflinePriceSource extends ApiRepository {

    @Override
    public FlowWarp<SqlDataResponse> fetchPageFlow(String uid, int type, ApiQueryParams params, boolean showAnimation) {
        return dispatchThread(FlowWarp.just(type)
                .map(call -> call == 94 ? resolvePrice(params) : queryLocal(call, params))
                .observeOn(Dispatchers.getIO()), showAnimation);
    }

    @Override
    public FlowWarp<JsonObject> updateProfile(String uid, ApiRequest params) {
        // Answered as Bill2.api answers a saved bill: its (local) id and a message.
        return BaseApplication.getHelper().loadOrderFromBundle(params.getBundle()).map(id -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("BillID", AppUtils.toInt(id));
            reply.addProperty("Result", "单据已保存到本地");
            return reply;
        });
    }

    /**
     * Call 94 by PriceResolver. Its arguments: bill type, goods, partner, unit, warehouse, staff,
     * price level, date, user, price side (0 purchase, 1 sale), member card, department, week key,
     * quantity, batch; Call 94 sends the level at 4, the warehouse at 6 and the batch at 15.
     */
    private SqlDataResponse resolvePrice(ApiQueryParams params) {
        String[] p = toArgs(params);
        boolean purchase = "0".equals(p[0]) || "3".equals(p[0]) || "5".equals(p[0]);
        String[] args = {p[0], p[1], p[2], p[3], p[6], p[5], p[4], p[7], p[8], purchase ? "0" : "1", p[10], p[11],
                p[12], p[13], p[15]};
        Map<?, ?> prices = new PriceResolver(getInnerResources())
                .resolvePrices(args, BaseApplication.getHelper().getReadableDatabase(), false);
        List<List<String>> fields = new ArrayList<>();
        List<String> row = new ArrayList<>();
        for (Map.Entry<?, ?> price : prices.entrySet()) {
            fields.add(List.of(String.valueOf(price.getKey()), "String"));
            row.add(price.getValue() == null ? "" : price.getValue().toString());
        }
        // the server names the cost price 成本价
        fields.add(List.of("成本价", "String"));
        row.add(String.valueOf(prices.get("成本单价")));
        SqlDataResponse response = new SqlDataResponse(fields, List.of(row));
        response.success = 1;
        return response;
    }

    /** The positional parameters as text: dates as the server takes them, null as an empty string. */
    private static String[] toArgs(ApiQueryParams params) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String[] args = new String[params.getParams().size()];
        for (int i = 0; i < args.length; i++) {
            Object value = params.getParams().get(i);
            args[i] = value == null ? "" : value instanceof Date ? dateFormat.format((Date) value) : value.toString();
        }
        return args;
    }

    private SqlDataResponse queryLocal(int call, ApiQueryParams params) {
        Resources resources = getInnerResources();
        int sqlId = resources.getIdentifier("offline" + call, "string", R.class.getPackage().getName());
        if (sqlId == 0) {
            throw new UnsupportedOperationException("离线数据不支持该查询(" + call + ")");
        }
        String[] args = toArgs(params);
        SQLiteDatabase db = BaseApplication.getHelper().getReadableDatabase();
        List<List<String>> fields = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(resources.getString(sqlId), args)) {
            for (String name : cursor.getColumnNames()) {
                List<String> field = new ArrayList<>(2);
                field.add(name);
                field.add("String");
                fields.add(field);
            }
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>(fields.size());
                for (int i = 0; i < fields.size(); i++) {
                    row.add(cursor.isNull(i) ? "" : cursor.getString(i));
                }
                rows.add(row);
            }
        }
        SqlDataResponse response = new SqlDataResponse(fields, rows);
        response.success = 1;
        return response;
    }
}
