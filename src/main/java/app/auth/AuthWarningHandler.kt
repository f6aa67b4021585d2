/*
 * Turns authorization results from the application's shared LiveData into dialogs for this
 * activity. A success resets a shared failure counter. The first three failures show a warning
 * that closes after a minute. Later failures, and any result asking to exit, open a confirm dialog
 * that logs out.
 */
package app.auth

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ModeFlags
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.Login
import com.fensatra.t1fxzyb.activity.MyService
import flow.FlowConsume
import flow.FlowConsumers
import flow.FlowWarp
import java.util.concurrent.TimeUnit

/**
 * 授权校验失败处理器。
 * 连续失败三次以内：弹出警告，一分钟后自动关闭。
 * 超过三次或要求退出：弹出对话框要求重新登陆。
 */
class AuthWarningHandler(private val activity: BaseActivity) {
	
	// 对话框按钮点击后的退出登陆流程。
	private val logoutListener = DialogInterface.OnClickListener { _, _ ->
		val intent = Intent(activity, MyService::class.java)
		// Both confirm-dialog buttons run this sequence: the service stops and cached bills are
		// cleared before the login screen opens and this activity finishes.
		activity.stopService(intent)
		BillLoader.clearCache()
		ModeFlags.setMode(16)
		val i = Intent(activity, Login::class.java)
		activity.startActivity(i)
		activity.finish()
	}
	
	init {
		// 授权结果通过全局 LiveData 传递，这里做统一订阅。
		val app = activity.application as BaseApplication
		app.liveData?.observe(activity, Observer<Map<String, Any?>> { map ->
			if (map.isNotEmpty()) {
				handleAuthResult(map)
			}
		})
	}
	
	/**
	 * 解析授权结果并决定提示流程。
	 * @param map 授权回调结果
	 */
	private fun handleAuthResult(map: Map<String, Any?>) {
		val msg = BillUtils.nullToEmpty(map["msg"])
		// This is read before any update, so both the warning number and the limit check use the
		// count from before this failure.
		val curCount = SequenceCounter.getCounter().get()
		
		if (AppUtils.toBoolean(map["success"])) {
			SequenceCounter.getCounter().getAndSet(0)
		} else if (!AppUtils.toBoolean(map["exit"])) {
			// If the counter changed after it was read, this increment is skipped.
			SequenceCounter.getCounter().compareAndSet(curCount, curCount + 1)
			// Counter reads 0, 1 and 2 give warnings 1 to 3; a read of 3 goes to the logout
			// prompt.
			if (curCount < 3) {
				val dialog: AlertDialog = DialogUtils.createAlertDialog(
					activity,
					"授权校验失败${curCount + 1}次,三次后即将退出登陆，请注意保存单据和设置",
					null
				)
				FlowWarp.just(dialog)
					.delayTime(1, TimeUnit.MINUTES)
					.subscribe(
						activity.lifecycle,
						FlowConsume<AlertDialog> { _ ->
							if (dialog.isShowing) {
								dialog.dismiss()
							}
						},
						FlowConsumers.getEmptyConsume()
					)
			} else {
				showMessageDialog("授权校验失败过多，请重新登陆")
			}
		} else {
			showMessageDialog(msg)
		}
	}
	
	/**
	 * 统一弹出确认框并绑定退出登陆逻辑。
	 * @param message 提示文案
	 */
	private fun showMessageDialog(message: String) {
		DialogUtils.showConfirmDialogOptional(activity, message, logoutListener, logoutListener, false)
	}
}
