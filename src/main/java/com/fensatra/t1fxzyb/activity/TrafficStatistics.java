/*
 * Shows mobile and Wi-Fi data usage for today, this week and this month, read from a JSON string
 * stored under "traffic" in preferences. onCreate binds MyService. Once it connects, initList
 * builds the table and headers and calls loadTraffic. loadTraffic first asks the service to
 * refresh, then adds one row per period with a summed column. The reset button writes zeroed
 * counters and reloads the rows. The headers must be loaded in initList before loadTraffic,
 * because every row is keyed by them.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import adapter.DailyPayAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.PrefsHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrafficStatistics extends BaseActivity {

	/**
	 * Null until onServiceConnected runs; loadTraffic checks for this.
	 */
	private MyService service;
	private DailyPayAdapter adapter;
	private ServiceConnection connection;
	/**
	 * Row keys from R.array.traffichead: index 0 is the period label, 1 mobile, 2 Wi-Fi, 3 their
	 * sum.
	 */
	private String[] headers;

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.traffic);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // Always call the superclass
		// 设置标题
		titleText = "流量统计";
		actionVisible = false;
		filterVisible = false;
		titleClickable = false;
		connection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// 获取service句柄
				TrafficStatistics.this.service = ((MyService.LocalBinder) service).getService();
				// 初始化界面数据
				initList();
			}
		};
		//绑定服务
		bindService(new Intent(this, MyService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//解绑服务
		unbindService(connection);
	}

	@SuppressWarnings("unchecked")
	private void loadTraffic(){
		if (service != null)
			service.refreshNetworkState();
		SharedPreferences prefs = PrefsHelper.getPrefs(this);
		String traffic_str = prefs.getString("traffic", null);
		// 如果流量不为null且不为空
		if (traffic_str != null && !"".equals(traffic_str))
			try {
				JSONObject traffic = new JSONObject(new JSONTokener(traffic_str));
				Map<String, Object> map = new HashMap<>();
				map.put(headers[0], "今日");
				map.put(headers[1], formatTraffic(traffic, "todaymobile"));
				map.put(headers[2], formatTraffic(traffic, "todaywifi"));
				map.put(headers[3], formatTraffic(traffic, "todaymobile", "todaywifi"));
				adapter.addItem(map);
				map = new HashMap<>();
				map.put(headers[0], "本周");
				map.put(headers[1], formatTraffic(traffic, "weekmobile"));
				map.put(headers[2], formatTraffic(traffic, "weekwifi"));
				map.put(headers[3], formatTraffic(traffic, "weekmobile", "weekwifi"));
				adapter.addItem(map);
				map = new HashMap<>();
				map.put(headers[0], "本月");
				map.put(headers[1], formatTraffic(traffic, "monthmobile"));
				map.put(headers[2], formatTraffic(traffic, "monthwifi"));
				map.put(headers[3], formatTraffic(traffic, "monthmobile", "monthwifi"));
				adapter.addItem(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Adds the counters for all given keys, divided by 1024 into KB, and switches to MB above 1000
	 * KB. For example, 2,097,152 gives 2048 KB, which shows as 2 MB, while 512,000 stays 500 KB.
	 * Because the threshold is 1000 but the divisor 1024, 1010 KB shows as about 0.99 MB.
	 */
	private String formatTraffic(JSONObject traffic, String... keys)
			throws JSONException {
		float vals = 0.0F;
		// 获取相应的键值对
		for (String key : keys)
			vals += ((float) traffic.getLong(key) / 1024.0F);
		String units = "KB";
		// 大于1000KB时以MB显示
		if (vals > 1000.0F) {
			vals /= 1024.0F;
			units = "MB";
			return BillUtils.concatObjects(new String[] {
					AppUtils.formatFloat(vals, 2), units });
		} else {
			return BillUtils.concatObjects(new String[] {
					AppUtils.formatFloat(vals, 2), units });
		}
	}

	private void initList() {
		ListView listView = (ListView) findViewById(R.id.listView);
		Button reset = (Button) findViewById(R.id.button);
		adapter = new DailyPayAdapter(this);
		adapter.setMode(0x001e);
		headers = getResources().getStringArray(R.array.traffichead);
		// 设置表头
		adapter.setGravity(Gravity.LEFT);
		adapter.attachToListView(listView, false);
		// The header array is passed to the adapter as its footer values, the same way the other
		// screens pass their column keys.
		adapter.setFooterValues(headers);
		adapter.setEnabled(false);
		listView.setAdapter(adapter);
		adapter.setRawValues(true);

		//载入流量数据
		loadTraffic();

		//重置流量统计
		reset.setOnClickListener(this::resetTraffic);
	}

	/**
	 * Zeroes the six period counters and "total", stamps "lastupdate" with the current time in
	 * milliseconds, and saves them as one JSON string. SharedPreferences.apply updates the
	 * in-memory values at once, so the loadTraffic call that follows reads the zeros. clearItems
	 * runs first so the rows are not added twice.
	 */
	private void resetTraffic(View v) {
			SharedPreferences prefs = PrefsHelper.getPrefs(this);
			Map<String, Object> vals = new HashMap<>();
			Date d = new Date();
			// 初始化每项值为0
			vals.put("todaywifi", 0L);
			vals.put("todaymobile", 0L);
			vals.put("weekmobile", 0L);
			vals.put("weekwifi", 0L);
			vals.put("monthwifi", 0L);
			vals.put("monthmobile", 0L);
			vals.put("lastupdate", d.getTime());
			vals.put("total", 0L);
			JSONObject json = new JSONObject(vals);
			// 更新数据
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("traffic", json.toString());
			editor.apply();
			adapter.clearItems();
			loadTraffic();
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

}
