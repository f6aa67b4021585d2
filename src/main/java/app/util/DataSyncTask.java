/*
 * Downloads a list of server tables into a working copy of the app database and swaps that copy in
 * once the run succeeds. start copies the live file into the cache directory and onDatabaseReady
 * takes the table queue. Each table then passes through startNextTable, startDownload,
 * fetchNextPage, toFlow and insertRows, and onPageResult chooses between another page, the next
 * table or finish. Each queue entry is a Triple of an interface code (first) and a table name
 * (second), and per-table fields such as currentTable, pageNumber, lastEditTime, incremental and
 * primaryKeyColumns are reset and read in that order. finish writes the tablesinfo row and indexes
 * on success before onTaskFinished copies the working file over the live one; otherwise the
 * listener receives an error message.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.MyService;

import entry.BaseResponse;
import entry.SqlDataResponse;

import flow.FlowWarp;

import okhttp3.ResponseBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.network.ApiQueryParams;
import app.network.PriceSourceFactory;
import app.order.OrderDatabaseHelper;

import kotlinx.coroutines.flow.Flow;

import org.json.JSONArray;
import org.json.JSONException;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import data.DataLoader;

import kotlin.Triple;

public class DataSyncTask {

    /**
     * Shared by every instance and by every SQL builder below. Each builder clears it first, so a
     * statement must be executed or turned into a String before the next builder runs.
     */
    private static final StringBuilder sqlBuilder = new StringBuilder();
    // Interface codes whose tables are downloaded incrementally by edit time
    private static final int[] retryCodes = {5000,5003,5004,5005,5007,5008,5009,5018,5019,5020,5023,5024,5025,5026,5029,5030,5031,5032,5033,5034,5035,5036,5040,5041};
    private final MyService service;
    private final DataLoader downloader;
    /**
     * Tables still to download. It is kept after a stopped or failed run so that start can resume
     * instead of starting over.
     */
    private Deque pendingTables;
    /**
     * Job of the latest request chain; cancel stops it if it is still active.
     */
    private Job subscription;
    private ProgressListener progressListener;
    /**
     * Page of the current table, starting at 1. startNextTable resets it and onPageResult raises
     * it.
     */
    private int pageNumber = 1;
    /**
     * Set to -1 in onDatabaseReady and raised before each table, so the first table reports index
     * 0.
     */
    private int taskIndex = 0;
    /**
     * Newest editTime already stored for the current incremental table. A value of 0 makes
     * buildRequest ask for every row.
     */
    private long lastEditTime = 0L;
    /**
     * Key columns of the current table. They are cleared per table in startDownload and set by
     * sqlColumnType or createTable.
     */
    private String[] primaryKeyColumns;
    private Triple currentTable;
    /**
     * volatile, so a change made on one thread is seen by isRunning and by the flow callbacks on
     * other threads.
     */
    private volatile boolean running = false;
    /**
     * True when the current table's code appears in retryCodes; it switches on REPLACE inserts,
     * edit-time paging and key-based deletes.
     */
    private boolean incremental = false;
    /**
     * Helper over the working copy. It is null before openTempDatabase runs and again after a
     * successful finish, which forces the next start to make a fresh copy.
     */
    private OrderDatabaseHelper dbHelper;
    private long startTime = 0;

    public DataSyncTask(MyService service) {
        this.service = service;
        this.downloader = PriceSourceFactory.create(service, 3);
    }

    /**
     * Reads account metadata from any database file without touching the sync state; readTableInfo
     * runs on that file's helper and its map arrives through the returned flow.
     */
    public static FlowWarp openDatabaseFile(Context context, File databaseFile) {
        OrderDatabaseHelper dbHelper = new OrderDatabaseHelper(context, databaseFile);
        return dbHelper.queryWith(db -> readTableInfo(databaseFile, db));
    }

    /**
     * The account key is the file name up to "{", lowercased; for example "Abc{x}.db" gives "abc".
     * The ZTlist row matching that key and the first httpurl of tablesinfo are added to the path
     * entry.
     */
    private static Map readTableInfo(File databaseFile, SQLiteDatabase db) {
        String name = databaseFile.getName();
        Map<String, String> tableInfo = new HashMap<>();
        try (Cursor billCursor = db.rawQuery("select * from ZTlist where lower(帐套标识)=?"
                , new String[]{(name.contains("{") ? name.substring(0, name.indexOf("{")) : name).toLowerCase(Locale.CHINA)})) {
            try (Cursor urlCursor = db.rawQuery("select httpurl from tablesinfo limit 1", new String[0])) {
                tableInfo.put("DataBaseFile", databaseFile.getAbsolutePath());
                // A name without "{" still runs both queries, but the map then holds only
                // DataBaseFile.
                if (name.contains("{")) {
                    if (billCursor.moveToFirst()) {
                        for (int i = 0; i < billCursor.getColumnCount(); i++) {
                            tableInfo.put(billCursor.getColumnName(i), billCursor.getString(i));
                        }
                    }
                    if (urlCursor.moveToFirst()) {
                        tableInfo.put("httpurl", urlCursor.getString(0));
                    }
                }
            }
        }
        return tableInfo;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Detaches the downloader callback so that it no longer calls back into this task.
     */
    public void release() {
        downloader.setCallback(null);
    }

    /**
     * Successful end of a run. The live helper is closed before the working copy overwrites its
     * file, the working file is deleted, and a new helper is opened on the live path. dbHelper is
     * set to null so that the next start copies again.
     */
    private void onTaskFinished(String message, Boolean result) throws IOException {
        BaseApplication.getHelper().close();
        AppUtils.copyFile(dbHelper.getFile(), BaseApplication.getHelper().getFile());
        BillLoader.clearCache();
        // Whole seconds. For example, 125 s is shown as 2 minutes 5 seconds; exactly 60 s stays in
        // the seconds-only form because the test is > 60.
        long duration = (System.currentTimeMillis() - startTime) / 1000;
        String formattedMessage;
        if (duration > 60) {
            formattedMessage = String.format(Locale.CHINA, "%s,耗时%d分%d秒", message, duration / 60, duration % 60);
        } else {
            formattedMessage = String.format(Locale.CHINA, "%s,耗时%d秒", message, duration);
        }

        dbHelper.getFile().delete();
        BaseApplication.setHelper(new OrderDatabaseHelper(service.getApplicationContext(), BaseApplication.getHelper().getFile()));
        dbHelper = null;

        if (progressListener != null) {
            // The index reported here is the size of a new pendingTablesQueue() result, not of the
            // working queue.
            progressListener.onProgress(true, pendingTablesQueue().size(), formattedMessage);
        }
    }

    /**
     * Errors from the request and insert chain go to onFailure, which swaps the message for a
     * fixed one based on the exception type.
     */
    private void onError(Throwable e) {
        e.printStackTrace();
        String message = e.getMessage();
        onFailure(message, e);
    }

    /**
     * An error while dropping the table or reading its edit time is not reported; paging goes on
     * with whatever lastEditTime holds.
     */
    private void onDownloadError(Throwable e) {
        fetchNextPage();
    }

    /**
     * insertRows returns true when the table is complete. False asks for the next page; after a
     * rebuild, insertRows has set pageNumber to 0, so the increment here restarts the table at
     * page 1.
     */
    private void onPageResult(Boolean result) {
        if (result) {//下载完成
            if (!pendingTables.isEmpty()) {
                if (progressListener != null) {
                    progressListener.onProgress(true, taskIndex, "下载完成");
                }
                startNextTable();
            } else {
                finish(true, "下载成功");
            }
        } else {
            pageNumber++;
            fetchNextPage();
        }
    }

    private void onLastEditTime(Long time) {
        lastEditTime = time;
        fetchNextPage();
    }

    /**
     * Error end of a run. The message of the IllegalArgumentException thrown by prepareDatabase
     * reaches the listener unchanged, while SQLite and format errors get fixed messages. The
     * working copy and dbHelper stay in place, so start can resume.
     */
    private void onTaskError(Throwable e) {
        stopRunning();
        String message = e.getMessage();
        if (e instanceof SQLiteException) {
            message = "数据处理过程中发生出错";
        } else if (e instanceof IllegalFormatException) {
            message = "执行参数不匹配";
        }
        if (progressListener != null) {
            progressListener.onProgress(false, pendingTablesQueue().size(), message);
        }
    }

    /**
     * The dbHelper field was already set by openTempDatabase, so the argument adds nothing.
     */
    private void onDatabaseReady(OrderDatabaseHelper dbHelper) {
        pendingTables = pendingTablesQueue();
        taskIndex = -1;
        startNextTable();
    }

    /**
     * running is checked before each table, so a stop takes effect at the next table boundary at
     * the latest.
     */
    private void startNextTable() {
        if (!running) {
            finish(false, "任务已停止");
        } else if (pendingTables.isEmpty()) {
            finish(true, "下载完成");
        } else {
            currentTable = (Triple) pendingTables.pollFirst();
            taskIndex += 1;
            pageNumber = 1;
            if (progressListener != null) {
                progressListener.onProgress(false, taskIndex, "开始下载");
            }
            startDownload();
        }
    }

    private FlowWarp queryLastEditTimeFlow() {
        return dbHelper.queryWith(this::queryLastEditTime);
    }

    private void stopRunning() {
        this.running = false;
    }

    private FlowWarp insertFlow(Map fieldMap, Iterator rowsIterator) {
        return dbHelper.queryWith(db -> insertRows(fieldMap, rowsIterator, db));
    }

    /**
     * Each call asks AppUtils for the table list. onDatabaseReady keeps one result as the working
     * queue; the other callers only read sizes and names.
     */
    private static Deque pendingTablesQueue() {
        return AppUtils.getSyncTables();
    }

    /**
     * Runs on the current table name as given, without quoting.
     */
    private void dropTable(SQLiteDatabase db) {
        sqlBuilder.delete(0, sqlBuilder.length());
        sqlBuilder.append("drop table if exists ").append(currentTable.getSecond());
        db.execSQL(sqlBuilder.toString());
    }

    /**
     * Lets dropTable run inside queryWith, which expects a value. The 0 becomes lastEditTime, so
     * the table is downloaded in full.
     */
    private Long dropTableAndReturnZero(SQLiteDatabase schemaDb) {
        dropTable(schemaDb);
        return 0L;
    }

    /**
     * The order matters: clear the key columns, decide whether the table is incremental, then
     * either read the newest editTime or drop the table. The result then starts the paging in
     * onLastEditTime.
     */
    private void startDownload() {
        primaryKeyColumns = null;
        FlowWarp dropFlow = dbHelper.queryWith(this::dropTableAndReturnZero);
        // binarySearch needs retryCodes in ascending order, which it is; a new code must be
        // inserted in order. For example, code 5003 is found and turns incremental on.
        incremental = Arrays.binarySearch(retryCodes, (Integer) currentTable.getFirst()) >= 0;
        // If the edit-time query fails, for instance because the table does not exist yet, the
        // drop flow runs instead and the table is fetched from scratch.
        FlowWarp lastEditFlow = incremental
                ? queryLastEditTimeFlow().onErrorResumeNext(e -> dropFlow)
                : dropFlow;
        lastEditFlow.subscribe(service.getLifecycle()
                , time -> onLastEditTime((Long) time)
                , e -> onDownloadError((Throwable) e));
    }

    /**
     * A SqlDataResponse carries its rows inline, and they are inserted directly. Any other
     * response names a file in Result, which is downloaded as a zip archive and parsed with
     * parseZipStream.
     */
    private Flow toFlow(BaseResponse response) {
        // A table the server refuses (success 0) fails the run with its message.
        response.requireSuccess();
        if (response instanceof SqlDataResponse) {
            SqlDataResponse sqlResponse = (SqlDataResponse) response;
            return insertFlow(sqlResponse.getFieldMap(), sqlResponse.getData().iterator());
        }
        return downloader.download(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 0, response.Result)
                .concatMap(this::parseDownloadBody);
    }

    private Flow parseDownloadBody(ResponseBody body) throws IOException, JSONException {
        ZipInputStream zipStream = new ZipInputStream(body.byteStream());
        return parseZipStream(zipStream);
    }

    /**
     * Synchronized on this, like onFailure, so the running check and the new subscription are not
     * interleaved with a failure being handled.
     */
    private void fetchNextPage() {
        synchronized (this) {
            if (!running) {
                finish(false, "任务已停止");
            } else {
                // Request, then toFlow, then insertRows. The Boolean result is observed on the IO
                // dispatcher and passed to onPageResult.
                subscription = buildRequest().concatMap(response -> toFlow((BaseResponse) response))
                        .observeOn(Dispatchers.getIO())
                        .subscribe(service.getLifecycle()
                                , result -> onPageResult((Boolean) result)
                                , e -> onError((Throwable) e)
                        );
            }
        }
    }

    /**
     * If the run is no longer running, the stop message is reported instead of the error. SQLite,
     * JSON and IO errors get fixed messages; any other exception keeps the message that was passed
     * in.
     */
    public void onFailure(String message, Throwable e) {
        synchronized (this) {
            if (!running) {
                finish(false, "任务已停止");
            } else {
                if (e != null) {
                    if (e instanceof SQLiteException) {
                        message = "执行数据插入时失败";
                    } else if (e instanceof JSONException) {
                        message = "数据解析失败";
                    } else if (e instanceof IOException) {
                        message = "连接服务器失败";
                    }
                }
                finish(false, message);
            }
        }
    }

    /**
     * Both outcomes go through prepareDatabase on the working database. Success continues in
     * onTaskFinished, while failure throws, so the message reaches onTaskError. stopRunning is
     * passed as the last callback of the subscription.
     */
    private void finish(boolean success, String message) {
        dbHelper.queryWith(db -> prepareDatabase(success, message, db))
                .subscribe(service.getLifecycle()
                        , b -> onTaskFinished(message, (Boolean) b)
                        , e -> onTaskError((Throwable) e)
                        , this::stopRunning);
    }

    private Boolean prepareDatabase(boolean success, String message, SQLiteDatabase db) {
        if (success) {
            String[] indexDdlArray = this.service.getResources().getStringArray(R.array.tableindex);
            // tablesinfo is rebuilt from the full table list before the index statements from the
            // tableindex resource run.
            createTablesInfoTable(db);
            createTablesInfo(db);
            OrderDatabaseHelper.execAll(db, indexDdlArray);
            return true;
        } else {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Does nothing while already running. A run with an open working copy and tables left calls
     * fetchNextPage for currentTable at its current page. An empty queue, even with the last table
     * unfinished, starts a fresh copy.
     */
    public void start() {
        if (!running) {
            running = true;
            if (BillUtils.isEmptyValue(pendingTables) || dbHelper == null) {
                currentTable = null;
                startTime = System.currentTimeMillis();
                // The copy happens inside map on the flow, not on the calling thread.
                subscription = FlowWarp.just(BaseApplication.getHelper().getFile())
                        .map(this::openTempDatabase)
                        .subscribe(service.getInnerLifecycle()
                                , this::onDatabaseReady
                                , this::onSubscribeError);
            } else {
                fetchNextPage();
            }
        }
    }

    /**
     * finish(false) throws in prepareDatabase, so the listener gets the stop message through
     * onTaskError.
     */
    public void cancel() {
        if (running) {
            if (subscription.isActive()) {
                subscription.cancel(new CancellationException("user cancel"));
            }
            finish(false, "任务已停止");
        }
    }

    private void onSubscribeError(Throwable e) {
        this.onFailure(e.getMessage(), e);
    }

    private OrderDatabaseHelper openTempDatabase(File file) {
        // Syncing works on a copy in the cache directory. A leftover copy is deleted first. If the
        // live file is missing, the sync goes on with an empty temp file. A failed copy fails the
        // run.
        File tempDb = new File(service.getCacheDir(), file.getName() + ".temp.db");
        if (tempDb.exists()) {
            tempDb.delete();
        }
        if (file.exists()) {
            try {
                AppUtils.copyFile(file, tempDb);
            } catch (IOException e) {
                e.printStackTrace();
                // dbHelper is set even when the copy fails, because finish, which is reached
                // through onFailure, queries through dbHelper.
                dbHelper = new OrderDatabaseHelper(service, tempDb);
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return dbHelper = new OrderDatabaseHelper(service, tempDb);
    }

    /**
     * The table is dropped first so that its columns follow the current table list. For tables A
     * and B: create table if not exists tablesinfo (ID INTEGER PRIMARY KEY,A real,B real,httpurl
     * Text).
     */
    private void createTablesInfoTable(SQLiteDatabase db) {
        sqlBuilder.delete(0, sqlBuilder.length());
        db.execSQL("drop table if exists tablesinfo");
        sqlBuilder.append("create table if not exists tablesinfo (")
                .append("ID INTEGER PRIMARY KEY,");
        Deque deque = pendingTablesQueue();
        Iterator it = deque.iterator();
        while (it.hasNext()) {
            sqlBuilder.append(((Triple) it.next()).getSecond()).append(" real,");
        }
        sqlBuilder.append("httpurl ").append("Text)");
        db.execSQL(sqlBuilder.toString());
    }

    /**
     * Writes the single row with ID 0. For three tables there are 5 placeholders and 5 params:
     * "0", three timestamps and the URL.
     */
    private void createTablesInfo(SQLiteDatabase db) {
        sqlBuilder.delete(0, sqlBuilder.length());
        SharedPreferences prefs = PrefsHelper.getPreferences(service);
        sqlBuilder.append("REPLACE INTO tablesinfo (ID,");
        Deque deque = pendingTablesQueue();
        Iterator it = deque.iterator();
        while (it.hasNext()) {
            sqlBuilder.append(((Triple) it.next()).getSecond()).append(",");
        }
        sqlBuilder.append("httpurl").append(") values (?,");
        Date date = new Date();
        String[] params = new String[deque.size() + 2];
        params[0] = "0";
        for (int i = 0; i < deque.size(); i++) {
            // Every table gets the same millisecond timestamp, taken once before the loop.
            params[1 + i] = "" + date.getTime();
            sqlBuilder.append("?,");
        }
        sqlBuilder.append("?").append(')');
        // The URL comes from the "neturladd" preference, with an empty default.
        params[params.length - 1] = prefs.getString("neturladd", "");
        db.execSQL(sqlBuilder.toString(), params);
    }

    /**
     * A positional insert, so the table's column order must match fieldMap's key order. For three
     * columns: insert into T values(?,?,?).
     */
    private void buildInsertSql(String[] columnNames) {
        sqlBuilder.delete(0, sqlBuilder.length());
        sqlBuilder.append("insert into ").append(currentTable.getSecond()).append(" values(");
        for (String ignored : columnNames) {
            sqlBuilder.append("?,");
        }
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        sqlBuilder.append(')');
    }

    /**
     * Builds a name-based REPLACE, so a row whose primary key already exists is replaced rather
     * than duplicated. For columns a and b: REPLACE INTO T ("a","b") values (?,?).
     */
    private void setProgressListenerReplace(String[] columnNames) {
        sqlBuilder.delete(0, sqlBuilder.length());
        sqlBuilder.append("REPLACE INTO ").append(currentTable.getSecond()).append(" (");
        for (String columnName : columnNames) {
            sqlBuilder.append(quoteName(columnName)).append(',');
        }
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        sqlBuilder.append(") values (");
        for (String ignored : columnNames) {
            sqlBuilder.append("?,");
        }
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        sqlBuilder.append(")");
    }

    /**
     * For an incremental table, an "autoinc" type or a column named s_id becomes INTEGER and the
     * sole key. Otherwise any type containing "int", such as "bigint", becomes INTEGER, and
     * everything else, such as "varchar", becomes TEXT.
     */
    private String sqlColumnType(String name, String type) {
        if (incremental && ("autoinc".equals(type.toLowerCase(Locale.CHINA))
                || "s_id".equals(name.toLowerCase(Locale.CHINA)))) {
            primaryKeyColumns = new String[]{name};
            return "INTEGER";
        } else if (type != null && type.toLowerCase(Locale.CHINA).contains("int")) {
            return "INTEGER";
        } else {
            return "TEXT";
        }
    }

    /**
     * Strips / [ ] % & - ( ) | and doubles single quotes. For example, "Qty(Box)" becomes "QtyBox"
     * and "a'b" becomes "a''b".
     */
    private static String escapeName(String name) {
        return name.replace("/", "")
                .replace("'", "''")
                .replace("[", "").replace("]", "")
                .replace("%", "")
                .replace("&", "")
                .replace("-", "")
                .replace("(", "").replace(")", "")
                .replace("|", "");
    }

    /**
     * Wraps the escaped name in double quotes and doubles any inner ones. For example, Qty(Box)
     * becomes "QtyBox".
     */
    private static String quoteName(String name) {
        return "\"" + escapeName(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * "if not exists" keeps the table across pages. The named tables below replace any key chosen
     * by sqlColumnType. For TJStorHouse with columns a int and b text: create table if not exists
     * TJStorHouse ("a" INTEGER,"b" TEXT,PRIMARY KEY("Prom_ID","Stor_ID")).
     */
    private void createTable(SQLiteDatabase db, Map fieldMap) {
        sqlBuilder.delete(0, sqlBuilder.length());
        sqlBuilder.append("create table if not exists ").append(currentTable.getSecond()).append(" (");
        for (Object columnKey : fieldMap.keySet()) {
            String column = (String) columnKey;
            sqlBuilder.append(quoteName(column)).append(' ')
                    .append(sqlColumnType(column, (String) fieldMap.get(column))).append(',');
        }
        switch ((String) currentTable.getSecond()) {
            case "TJSalesAdvUnits":
                primaryKeyColumns = new String[2];
                primaryKeyColumns[0] = "Prom_ID";
                primaryKeyColumns[1] = "Unit_ID";
                break;
            case "TJStorHouse":
                primaryKeyColumns = new String[2];
                primaryKeyColumns[0] = "Prom_ID";
                primaryKeyColumns[1] = "Stor_ID";
                break;
            case "StorageInfo":
                primaryKeyColumns = new String[2];
                primaryKeyColumns[0] = "s_id";
                primaryKeyColumns[1] = "StorageSer_ID";
                break;
            case "ProdAddition":
                primaryKeyColumns = new String[2];
                primaryKeyColumns[0] = "prod_id";
                primaryKeyColumns[1] = "dwid";
                break;
            case "VIPCardProdJF":
            case "VIPCardProddis":
                primaryKeyColumns = new String[1];
                primaryKeyColumns[0] = "CardType_ID";
                break;
        }
        if (!BillUtils.isEmptyValue(primaryKeyColumns)) {
            sqlBuilder.append("PRIMARY KEY(");
            String[] keyColumns = primaryKeyColumns;

            for (String column : keyColumns) {
                sqlBuilder.append(quoteName(column)).append(',');
            }
            sqlBuilder.deleteCharAt(sqlBuilder.length() - 1).append("),");
        }
        // Removes the trailing comma left by either the last column or the key clause.
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1).append(')');
        db.execSQL(sqlBuilder.toString());
    }

    /**
     * Only the first zip entry is read, decoded as GBK. An archive with no entry yields false,
     * which onPageResult treats as a request for the next page.
     */
    private FlowWarp parseZipStream(ZipInputStream zipInputStream) throws IOException, JSONException {
        ZipEntry entry = zipInputStream.getNextEntry();
        if (entry != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream, "GBK"));
            try {
                CsvRowIterator csvIterator = new CsvRowIterator(reader);
                // The reader stays open here; the iterator closes it once the rows run out.
                return insertFlow(csvIterator.fieldMap, csvIterator);
            } catch (IOException | JSONException e) {
                reader.close();
                throw e;
            }
        }
        zipInputStream.close();
        return FlowWarp.just(false);
    }

    /**
     * Returns the position in key order, which is also the position within each row list, or -1 if
     * absent. The match ignores case.
     */
    private int findColumnIndex(Map fieldMap, String name) {
        String[] columnNames = (String[]) fieldMap.keySet().toArray(new String[0]);
        for (int i = 0; i < columnNames.length; i++) {
            if (name.toLowerCase(Locale.CHINA).equals(columnNames[i].toLowerCase(Locale.CHINA))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when the table is complete, false when another page, or a restart, is needed.
     */
    private Boolean insertRows(Map fieldMap, Iterator rowsIterator, SQLiteDatabase db) {
        // On the rebuild path no row of this page is inserted. lastEditTime 0 and pageNumber 0
        // make onPageResult download the whole table again from page 1.
        if (incremental && tableColumnCountChanged(fieldMap.size(), db)) {
            // Column layout changed: rebuild the table and download it again from the start
            dropTable(db);
            createTable(db, fieldMap);
            lastEditTime = 0L;
            pageNumber = 0;
            return false;
        } else {
            createTable(db, fieldMap);
            boolean moreAvailable = true;
            // totalDelCount holds the column index of IsDel, or -1 when there is none.
            int totalDelCount = findColumnIndex(fieldMap, "IsDel");
            int totalNum = 0;
            int pageRowCount = 0;
            // Delete-by-key needs an incremental table, an IsDel column and known key columns.
            boolean hasIdColumn = incremental && totalDelCount >= 0
                    && primaryKeyColumns != null && primaryKeyColumns.length > 0;
            String deleteWhereClause = "";
            int[] idIndexes = new int[0];
            if (hasIdColumn) {
                idIndexes = new int[primaryKeyColumns.length];
                sqlBuilder.delete(0, sqlBuilder.length());
                for (int i = 0; i < primaryKeyColumns.length; i++) {
                    idIndexes[i] = findColumnIndex(fieldMap, primaryKeyColumns[i]);
                    sqlBuilder.append(quoteName(primaryKeyColumns[i])).append(" =? ");
                    if (i != primaryKeyColumns.length - 1) {
                        sqlBuilder.append(" and ");
                    }
                }
                // The WHERE text is copied out before the insert builders reuse sqlBuilder. For
                // keys Prom_ID and Stor_ID it reads "Prom_ID" =? and "Stor_ID" =? with the names
                // quoted.
                deleteWhereClause = sqlBuilder.toString();
            }
            String[] columnNames = (String[]) fieldMap.keySet().toArray(new String[0]);
            if (incremental) {
                setProgressListenerReplace(columnNames);
            } else {
                buildInsertSql(columnNames);
            }

            while (rowsIterator.hasNext()) {
                Object next = rowsIterator.next();
                List rowData = (List) next;
                pageRowCount++;
                // Rows flagged IsDel are never inserted. On non-incremental tables they are simply
                // skipped.
                if (totalDelCount >= 0 && AppUtils.toBoolean(rowData.get(totalDelCount))) {
                    if (hasIdColumn) {
                        String[] idValues = new String[idIndexes.length];
                        for (int i = 0; i < primaryKeyColumns.length; i++) {
                            idValues[i] = (String) rowData.get(idIndexes[i]);
                        }
                        db.delete((String) currentTable.getSecond(), deleteWhereClause, idValues);
                    }
                } else {
                    // Values are bound in fieldMap key order, matching the column list just built.
                    String[] params = (String[]) rowData.toArray(new String[0]);
                    try {
                        db.execSQL(sqlBuilder.toString(), params);
                    } catch (SQLiteException e) {
                        String format = String.format(Locale.CHINA, "插入接口%d数据%s时发生错误"
                                , currentTable.getFirst(), Arrays.toString(params));
                        throw new IllegalArgumentException(format);
                    }
                    totalNum++;
                    // Reports every 1000 inserted rows. Deleted rows do not count.
                    if (totalNum % 1000 == 0 && progressListener != null) {
                        progressListener.onProgress(false, taskIndex,
                                BillUtils.concatObjects(new Serializable[]{"已更新", totalNum, "条"}));
                    }
                }
            }
            if (progressListener != null) {
                progressListener.onProgress(false, taskIndex,
                        BillUtils.concatObjects(new Serializable[]{"下载第", pageNumber, "页共", totalNum, "条完成"}));
            }
            // Pages are requested with 100000 rows (see buildRequest). A count of exactly 100000
            // returns false, which onPageResult takes as "fetch the next page". Any smaller count
            // returns true and the table counts as complete. Every row of the page is counted,
            // including rows marked IsDel.
            if (pageRowCount == 100000) {
                moreAvailable = false;
            }
            return moreAvailable;
        }
    }

    /**
     * select * with limit 1 gives the column count even for an empty table. A missing table
     * reports no change, so createTable then creates it.
     */
    private boolean tableColumnCountChanged(int newColumnCount, SQLiteDatabase db) {
        sqlBuilder.delete(0, sqlBuilder.length());
        sqlBuilder.append("select * from ").append(currentTable.getSecond()).append(" limit 1");
        try (Cursor cursor = db.rawQuery(sqlBuilder.toString(), new String[0])) {
            return cursor.getColumnCount() != newColumnCount;
        } catch (SQLiteException e) {
            return false;
        }

    }

    /**
     * The named tables use fixed endpoints and ignore pageNumber. All other tables are paged at
     * 100000 rows, and incremental ones also send lastEditTime.
     */
    private FlowWarp buildRequest() {
        FlowWarp requestFlow;
        switch ((String) currentTable.getSecond()) {
            case "PriceFieldMap":
                requestFlow = this.downloader.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        179, new ApiQueryParams(BaseApplication.getUserID()));
                break;
            case "SetPriceSystem":
                requestFlow = this.downloader.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        5027, new ApiQueryParams(0, BaseApplication.getUserID()));
                break;
            case "ElectronicScales":
                requestFlow = this.downloader.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        185, new ApiQueryParams(BaseApplication.getUserID()));
                break;
            case "companyinfo":
                requestFlow = this.downloader.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        104, new ApiQueryParams("", BaseApplication.getUserID()));
                break;
            case "ProductStorePrice":
                requestFlow = this.downloader.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        5028, new ApiQueryParams(lastEditTime, BaseApplication.getUserID()));
                break;
            case "ZTlist":
                requestFlow = this.downloader.queryAccounts(BaseApplication.getUID(),
                        (String) PrefsHelper.getValue(service, "telnumber", ""));
                break;
            case "RetailConfig":
                requestFlow = this.downloader.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        5039, new ApiQueryParams(0, BaseApplication.getUserID()));
                break;
            default:
                if (incremental) {
                    requestFlow = this.downloader.fetchPage(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                            (Integer) currentTable.getFirst(),
                            new ApiQueryParams(100000, pageNumber, lastEditTime, BaseApplication.getUserID()));
                } else {
                    requestFlow = this.downloader.fetchPage(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                            (Integer) currentTable.getFirst(),
                            new ApiQueryParams(100000, pageNumber, BaseApplication.getUserID()));
                }
                break;
        }

        return requestFlow;
    }

    /**
     * The newest editTime, or 0 for an empty table. A missing table or column throws, and
     * startDownload handles that by dropping the table.
     */
    private Long queryLastEditTime(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery(String.format("select editTime from %s order by editTime desc limit 1",
                currentTable.getSecond()), new String[0])) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * finished is true only from onTaskFinished and from onPageResult when a table completes with
     * more left.
     */
    public interface ProgressListener {
        void onProgress(boolean finished, int index, String message);
    }

    /**
     * Reads a text stream in which each line is a JSON array. The first array is the header of
     * [name, type] pairs, and each later array is a row. An empty line or the end of the stream
     * stops the reading.
     */
    private static class CsvRowIterator implements Iterator {
        BufferedReader reader;
        StringBuilder lineBuffer;
        Map fieldMap;
        List rowValues;
        private boolean checked;
        private boolean found;

        /**
         * For example, [["ID","int"],["Name","varchar"]] maps ID to int and Name to varchar in
         * order. A missing header throws JSONException, which onFailure reports as a parse
         * failure.
         */
        public CsvRowIterator(BufferedReader reader) throws IOException, JSONException {
            this.fieldMap = new LinkedHashMap<>();
            this.rowValues = new ArrayList<>();
            this.reader = reader;
            this.lineBuffer = new StringBuilder();
            JSONArray headerArray = readJsonArray();
            if (headerArray == null) {
                throw new JSONException("下载数据为空");
            } else {
                for (int i = 0; i < headerArray.length(); i++) {
                    JSONArray fieldArray = headerArray.getJSONArray(i);
                    fieldMap.put(fieldArray.getString(0), fieldArray.getString(1));
                }
            }
        }

        /**
         * Lines are joined with no separator until the buffer starts with [ and ends with ]. For
         * example, ["a","b then c"] yields ["a","bc"].
         */
        private JSONArray readJsonArray() throws IOException, JSONException {
            lineBuffer.delete(0, lineBuffer.length());
            String line;
            do {
                line = reader.readLine();
                if (!TextUtils.isEmpty(line)) {
                    lineBuffer.append(line);
                } else {
                    return null;
                }
            } while (lineBuffer.charAt(0) != '[' || lineBuffer.charAt(lineBuffer.length() - 1) != ']');

            return new JSONArray(lineBuffer.toString());
        }

        /**
         * Reads ahead once, and repeated calls return the cached answer until next. An empty array
         * also ends the rows. Read and parse errors close the reader and are rethrown as
         * IllegalArgumentException.
         */
        @Override
        public boolean hasNext() {
            if (checked) {
                return found;
            }
            try {
                rowValues.clear();
                JSONArray array = readJsonArray();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        rowValues.add(array.getString(i));
                    }
                } else {
                    reader.close();
                }
                found = !rowValues.isEmpty();
                checked = true;
                return found;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        /**
         * Returns the same list every time; the next hasNext clears it. Callers must therefore
         * copy the values first, as insertRows does with toArray.
         */
        @Override
        public List next() {
            checked = false;
            return rowValues;
        }
    }
}
