/*
 * Downloads offline copies of the sync tables through the bound MyService and shows the progress
 * of each table. onViewCreated binds the service, builds the table names from
 * AppUtils.getSyncTables and loads the current state from the local database helper. Tapping
 * download first expands the log text; when that animation ends, refreshUpdateStatus starts or
 * stops the service download. Service reports move onto the UI thread and update the grid,
 * progress bar and log. Reset clears the offline tables after confirmation, but only while the
 * button reads "更新".
 */
package app.report;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.order.OrderDatabaseHelper;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.MyService;

import java.io.Serializable;
import java.util.Deque;

import views.ScrollTextView;

import kotlin.Triple;

public class OfflineDataFragment extends BaseFragment2 implements View.OnClickListener {
	private GridView tablesGrid;
	private ProgressBar progressBar;
	private TextView offlineStateView, updateTimeView, databaseNameView;
	private ScrollTextView scrollText;
	private MyService service;
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		// Called on the UI thread with a table index, the service message in listener and a flag
		// in messageCount.
		private void appendProgress(int tableIdx, String listener, boolean messageCount) {
			progressBar.setProgress(tableIdx);
			// an index past the last table marks the end of the whole download
			if (tableIdx >= tableStatusAdapter.getCount()) {
				// At the end, a true flag appends the message, marks the data complete, reloads
				// the table status and collapses the log; a false flag appends a retry hint and
				// marks failure.
				if (messageCount) {
					scrollText.append(listener, 0, listener.length());
					offlineStateView.setText("离线数据下载:已完成");
					loadTableStatus();
					animateTextHeight(false);
				} else {
					listener = BillUtils.concatObjects(listener, "\n请重新下载");
					scrollText.append(listener, 0, listener.length());
					offlineStateView.setText("离线数据下载:失败");
				}
				downloadButton.setText("更新");
			} else if (messageCount) {
				// For an index within range, the log gets name, message and newline. The grid cell
				// shows "name\tOK" when the flag is true, or the name followed by the message when
				// it is false.
				String line = BillUtils.concatObjects(new Serializable[] {tableNames[tableIdx], listener, '\n'});
				scrollText.append(line, 0, line.length());
				tableStatusAdapter.setItem(BillUtils.concatObjects(tableNames[tableIdx], "\tOK"), tableIdx);
			} else {
				String line = BillUtils.concatObjects(new Serializable[] {tableNames[tableIdx], listener, '\n'});
				scrollText.append(line, 0, line.length());
				tableStatusAdapter.setItem(BillUtils.concatObjects(tableNames[tableIdx], "\t", listener), tableIdx);
			}
		}

		// The names here differ from appendProgress: tableIdx is the boolean and listener the
		// index, and the call reorders them. Updates that arrive after the activity is gone are
		// dropped.
		private void postProgress(final boolean tableIdx, final int listener, final String messageCount) {
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					appendProgress(listener, messageCount, tableIdx);
				}
			});
		}

		public void onServiceConnected(ComponentName param1ComponentName, IBinder param1IBinder) {
			service = ((MyService.LocalBinder) param1IBinder).getService();
			// Every progress callback from the service goes through postProgress so that views are
			// touched only on the UI thread.
			service.setOfflineListener((success, index, message) -> postProgress(success, index, message));
		}

		public void onServiceDisconnected(ComponentName param1ComponentName) {}
	};
	private BaseListAdapter tableStatusAdapter;
	private String[] tableNames;
	private Button downloadButton;
	private void onDeleteError(Throwable e) {
		DialogUtils.showError(getContext(), e);

	}

	private void onDeleteSuccess(Boolean aBoolean) {
		DialogUtils.showToast(getContext(), "删除成功");
		loadTableStatus();
	}

	private void refreshUpdateStatus() {
		// The argument is true when the button reads "更新". A true return switches it to "中止" and
		// resets every grid cell to "未开始"; setItem relies on loadTableStatus having already added
		// one entry per table.
		if (this.service.startOfflineDownload("更新".equals(this.downloadButton.getText().toString()))) {
			this.downloadButton.setText("中止");
			for (int i = 0; i < this.tableNames.length; i++)
				this.tableStatusAdapter.setItem(BillUtils.concatObjects(this.tableNames[i], "\t未开始"), i);
		} else {
			this.downloadButton.setText("更新");
		}
	}

	private void animateTextHeight(boolean paramBoolean) {
		final ObjectAnimator animator;
		// true grows the log to four line heights before a download; false shrinks it to one. With
		// a line height of 40 px the target is 160 px or 40 px, reached over 500 ms.
		if (paramBoolean) {
			animator = ObjectAnimator.ofInt(this.scrollText, "height", new int[] { this.scrollText.getHeight(), this.scrollText.getLineHeight() * 4 });
		} else {
			animator = ObjectAnimator.ofInt(this.scrollText, "height", new int[] { this.scrollText.getHeight(), this.scrollText.getLineHeight() });
		}
		animator.setDuration(500L).setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator param2ValueAnimator) {
						setHeightFromAnimator(param2ValueAnimator);
					}
				});
		animator.addListener(new Animator.AnimatorListener() {
					public void onAnimationCancel(Animator param2Animator) {}

					// The download is started or stopped only after the expand animation ends.
					// After a collapse the log scrolls down two lines instead.
					public void onAnimationEnd(Animator param2Animator) {
						if (paramBoolean) {
							refreshUpdateStatus();
							return;
						}
						scrollText.scrollByLines(2);
					}

					public void onAnimationRepeat(Animator param2Animator) {}

					public void onAnimationStart(Animator param2Animator) {}
				});
		animator.start();
	}

	private void loadTableStatus() {
		// Cleared first because every branch adds one entry per table; without this the grid would
		// list each table twice.
		this.tableStatusAdapter.clearItems();
		this.databaseNameView.setText(String.format("数据库名:%s", new Object[] { BaseApplication.getBookName() }));
		OrderDatabaseHelper localOrderDatabaseHelper = BaseApplication.getHelper();
		if (localOrderDatabaseHelper.hasTables()) {
			// When tables exist, loadPendingOrders delivers the update time to
			// showOfflineDataUpdated, or an error to onUpdateError, tied to the fragment
			// lifecycle.
			localOrderDatabaseHelper.loadPendingOrders().subscribe(getLifecycle(),
					updateTime -> showOfflineDataUpdated(updateTime),
					e -> onUpdateError(e));
		} else {
			SpannableString spannableString = new SpannableString("更新日期:\n平台基本信息进行修改后，请立即更新离线数据，以防止数据差异造成的相关错误！");
			offlineStateView.setText("离线数据状态:未下载");
			for(String table :this.tableNames)
				this.tableStatusAdapter.addItem(BillUtils.concatObjects(table, "\t未开始"));
			// -65536 is ARGB 0xFFFF0000, red, applied from the first newline to the end so only
			// the warning sentence is red; 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
			spannableString.setSpan(new ForegroundColorSpan(-65536), spannableString.toString().indexOf('\n'), spannableString.toString().length(), 33);
			updateTimeView.setText(spannableString);
		} 
		tablesGrid.setAdapter(tableStatusAdapter);
	}

	private void onResetConfirmed(DialogInterface paramDialogInterface, int paramInt) {
		OrderDatabaseHelper localOrderDatabaseHelper = BaseApplication.getHelper();
		 // A running download is detected from the button label no longer being "更新".
		 if (!"更新".equals(this.downloadButton.getText().toString())) {
			 DialogUtils.showToast(getContext(), "更新完成后再重试!");
		 } else if (localOrderDatabaseHelper.hasTables()) {
			 // On success the toast is shown and loadTableStatus rebuilds the grid from the
			 // database.
			 localOrderDatabaseHelper.loadOrders().subscribe(getLifecycle(),
					 aBoolean -> onDeleteSuccess(aBoolean),
					 e -> onDeleteError(e));
		} else {
			DialogUtils.showToast(getContext(), "你尚未下载离线数据!");
		} 
	}

	private void setHeightFromAnimator(ValueAnimator paramValueAnimator) {
		this.scrollText.setHeight(((Integer) paramValueAnimator.getAnimatedValue()).intValue());
	}

	private void showOfflineDataUpdated(String updateTime) {
		offlineStateView.setText("离线数据状态:已完成");
		SpannableString spannableString = new SpannableString(String.format("更新日期:%s\n平台基本信息进行修改后，请立即更新离线数据，以防止数据差异造成的相关错误！", updateTime));
		// The bar is set to its maximum, and each table is listed as OK.
		progressBar.setProgress(tableNames.length);
		for (String tableName : tableNames) {
			tableStatusAdapter.addItem(BillUtils.concatObjects(tableName, "\tOK"));
		}
		updateTimeView.setText(spannableString);
	}

	public void onClick(View param1View) {
		switch (param1View.getId()) {
			case R.id.del:
				// Reset asks for confirmation first. Download is refused in demo mode; otherwise
				// it begins with the expand animation.
				DialogUtils.showConfirmDialogDefault(getContext(), "是否重置离线数据表?\n(不包含本地单据)", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface param1DialogInterface, int param1Int) {
							onResetConfirmed(param1DialogInterface, param1Int);
						}
					}, null);
				return;
			case R.id.download:
				break;
			default:
				return;
		} 
		if (!BaseApplication.isDemo()) {
			animateTextHeight(true);
			return;
		}
		DialogUtils.showToast(getContext(), "请在正式账套里使用该功能");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_data_offline, container, false);
	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onViewCreated.
		requireActivity().unbindService(this.serviceConnection);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		offlineStateView = (TextView)view.findViewById(R.id.offdata_state);
		updateTimeView = (TextView)view.findViewById(R.id.updatetime);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		scrollText = (ScrollTextView)view.findViewById(R.id.scrollText);
		databaseNameView = (TextView)view.findViewById(R.id.database_name);
		tablesGrid = (GridView)view.findViewById(R.id.tables_status);
		Button button = (Button)view.findViewById(R.id.del);
		scrollText.setMovementMethod(ScrollingMovementMethod.getInstance());
		downloadButton = (Button)view.findViewById(R.id.download);
		downloadButton.setOnClickListener(this);
		button.setOnClickListener(this);
		Intent intent = new Intent(getActivity(), MyService.class);
		// Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running.
		requireActivity().bindService(intent, serviceConnection, 1);
		tableStatusAdapter=new BaseListAdapter(getActivity()) {
			public void bindViewHolder(ViewHolder viewHolder, int i) {
				((TextView) viewHolder.findView(R.id.text1)).setText((CharSequence) getItem(i));
			}

			public int getItemLayoutId() {
				return R.layout.smalltextitem;
			}
		};
		// The third element of each triple is the table's display name. Deque order fixes the
		// index used by both the grid and the progress bar.
		Deque<Triple> tables= AppUtils.getSyncTables();
		tableNames = new String[tables.size()];
		int i=0;
		for(Triple table:tables)
			tableNames[i++] =(String) table.getThird();
		// The maximum equals the table count, so a report at index tableNames.length both fills
		// the bar and passes the end check in appendProgress.
		progressBar.setMax(this.tableNames.length);
		loadTableStatus();

	}

	private void onUpdateError(Throwable e) {
		DialogUtils.showError(getContext(), e);

	}

}
