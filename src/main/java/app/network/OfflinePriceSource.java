package app.network;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import entry.SqlDataResponse;
import flow.FlowWarp;
import kotlinx.coroutines.Dispatchers;

/**
 * Answers the PostData Calls from the local copy of the account book (BaseApplication.getHelper(),
 * filled by DataSyncTask) instead of the server. The SQL of Call N is the string resource "bsN";
 * it runs with the Call's positional parameters as its arguments, and the rows come back as a
 * SqlDataResponse shaped like the server's. Every other request still goes to the server.
 */
public class OfflinePriceSource extends ApiRepository {

    @Override
    public FlowWarp<SqlDataResponse> fetchPageFlow(String uid, int type, ApiQueryParams params, boolean showAnimation) {
        return dispatchThread(FlowWarp.just(type)
                .map(call -> queryLocal(call, params))
                .observeOn(Dispatchers.getIO()), showAnimation);
    }

    private SqlDataResponse queryLocal(int call, ApiQueryParams params) {
        Resources resources = getInnerResources();
        int sqlId = resources.getIdentifier("bs" + call, "string", R.class.getPackage().getName());
        if (sqlId == 0) {
            throw new UnsupportedOperationException("离线数据不支持该查询(" + call + ")");
        }
        // Dates are written as the server takes them, null as an empty string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String[] args = new String[params.getParams().size()];
        for (int i = 0; i < args.length; i++) {
            Object value = params.getParams().get(i);
            args[i] = value == null ? "" : value instanceof Date ? dateFormat.format((Date) value) : value.toString();
        }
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
