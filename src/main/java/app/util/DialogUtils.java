/*
 * Builds and shows the app's Android dialogs and toasts: confirm and message alerts, single and
 * multi choice lists, text input, date pickers, a batch entry form and a time range filter. Each
 * public entry point builds an AlertDialog or DatePickerDialog. Its button lambdas forward to a
 * private handler, which reads the widgets and reports through one of the nested callback
 * interfaces. Many entry points return early on a null Context. One static Toast is reused so that
 * repeated messages share a single object. Dates are parsed and formatted through
 * BillUtils.dateFormat and shifted with Calendar field arithmetic.
 */
package app.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParseException;
import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function2;

public abstract class DialogUtils {
    /**
     * Created lazily on the first showToast call from the application context and reused
     * afterwards, so later messages only replace its text.
     */
    private static Toast toast;


    /**
     * Runs as the BillLoader callback from showBatchDialog. The cost price field is enabled only
     * when the loaded "查看成本权限" entry converts to true through AppUtils.toBoolean.
     */
    private static void updateCostEnabled(EditText editText, BillLoader.PermissionMap permissionMap) {
        editText.setEnabled(AppUtils.toBoolean(permissionMap.get("查看成本权限")));
    }

    // Sets the picked date and derives the paired date from the shelf life
    private static class DateClickListener implements View.OnClickListener {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        private Map params;
        boolean start;
        TextView target;

        /**
         * textView is the paired field that receives the derived date, not the field this listener
         * is attached to. z is true for the listener on the start field. A parse failure leaves
         * the calendar at the current time.
         */
        DateClickListener(TextView textView, boolean z, Map map) {
            this.start = z;
            this.target = textView;
            this.params = map;
            try {
                this.calendar.setTimeInMillis(BillUtils.dateFormat.parse(textView.getText().toString()).getTime());
            } catch (ParseException unused) {
            }
        }

        /**
         * Writes the picked date into the clicked field. When the shelf life is non-zero, it then
         * moves the same calendar by that period and writes the result into the paired field:
         * forward from a start date, backward from an end date. Example: picking start day D with
         * "保质期" 12 and unit "个月" sets the end to D plus 12 months minus one day. Picking end day E
         * sets the start to E minus 12 months plus one day.
         */
        private void updateDates(TextView textView, Calendar calendar) {
            // The sign carries the direction, so a start pick adds the period and an end pick
            // subtracts it.
            int i = AppUtils.toInt(this.params.get("保质期")) * (this.start ? 1 : -1);
            DateFormat format = BillUtils.dateFormat;
            textView.setText(format.format(calendar.getTime()));
            // With a shelf life of 0 the paired field keeps its current text.
            if (i != 0) {
                String unit = BillUtils.nullToEmpty(this.params.get("保质期单位"));
                // These are Calendar field constants: "年" selects YEAR (1) and "个月" selects MONTH
                // (2). Any other unit, including an empty one, counts in days through DAY_OF_YEAR
                // (6).
                int field = unit.equals("年") ? 1 : unit.equals("个月") ? 2 : 6;
                calendar.add(field, i);
                // The one-day step back toward the picked date makes the pair span the period
                // inclusively, as in the example above.
                calendar.add(6, this.start ? -1 : 1);
                this.target.setText(format.format(calendar.getTime()));
            }
        }

        @Override
        public void onClick(final View view) {
            final TextView textView = (TextView) view;
            // Opens the picker seeded with the clicked field's own date. Each callback gets a
            // fresh Calendar, so updateDates may mutate it freely.
            DialogUtils.showDatePickerDialog(view.getContext(), textView.getText().toString(), calendar -> updateDates(textView, calendar));
        }
    }

    /**
     * Posted from showTextInputWithDefault so that it runs after the dialog is shown. A missing
     * input method service is skipped.
     */
    private static void restartInput(InputMethodManager inputMethodManager, EditText editText) {
        if (inputMethodManager != null) {
            inputMethodManager.restartInput(editText);
        }
    }

    /**
     * DatePicker months are zero-based, which is also what Calendar.set expects. The picked date
     * is then clamped against the other field: the start field cannot move past the end date, and
     * the end field cannot move before the start date. Example: with the end showing day D,
     * picking D plus three days for the start leaves the start at D. If the other field does not
     * parse, the picked date is written unclamped.
     */
    private static void updateDateField(Calendar calendar, TextView textView, View view, DatePicker datePicker, int i, int i2, int i3) {
        calendar.set(i, i2, i3);
        Date time = calendar.getTime();
        try {
            Date date = BillUtils.dateFormat.parse(textView.getText().toString());
            if (view.getId() == R.id.starttime && time.after(date)) {
                time = date;
            } else if (view.getId() != R.id.starttime && time.before(date)) {
                time = date;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ((TextView) view).setText(BillUtils.dateFormat.format(time));
    }

    /**
     * Returns without a dialog on a null context. An unparseable date string leaves the picker on
     * today. Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH.
     */
    public static void showDatePickerDialog(Context context, String date, final DateCallback callback) {
        if (context == null) {
            return;
        }
        final Calendar calendar = Calendar.getInstance(Locale.CHINA);
        try {
            calendar.setTimeInMillis(BillUtils.dateFormat.parse(date).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        new DatePickerDialog(context, (datePicker, i, i2, i3) -> onDatePicked(callback, datePicker, i, i2, i3),
                calendar.get(1), calendar.get(2), calendar.get(5)).show();
    }

    /**
     * The date is delivered only while the picker view is on screen, so a set event from a picker
     * that is no longer shown is dropped. The new Calendar keeps the current time of day and takes
     * only the picked year, month and day.
     */
    private static void onDatePicked(DateCallback dateCallback, DatePicker datePicker, int i, int i2, int i3) {
        if (!datePicker.isShown()) {
            return;
        }
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.set(i, i2, i3);
        dateCallback.onDate(calendar);
    }

    /**
     * Key code 66 is KeyEvent.KEYCODE_ENTER. Enter confirms the current text with the cancel flag
     * false and dismisses the dialog. Both paths return false, so the key event is never consumed
     * here.
     */
    private static boolean onInputKey(TextInputCallback textInputCallback, EditText editText, DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        if (i == 66) {
            textInputCallback.onConfirm(editText.getText().toString(), false);
            dialogInterface.dismiss();
            return false;
        }
        return false;
    }

    /**
     * Base overload. It uses the fixed title "提示" and confirm and cancel labels from string
     * resources, and z decides whether back or an outside tap may close the dialog. Either button
     * listener may be null, in which case that button only dismisses.
     */
    public static void showConfirmDialog(Context context, String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnDismissListener onDismissListener, boolean z) {
        if (context != null) {
            new AlertDialog.Builder(context).setTitle("提示").setMessage(str).setPositiveButton(context.getString(R.string.confirm), onClickListener).setOnDismissListener(onDismissListener).setCancelable(z).setNegativeButton(context.getString(R.string.cancel), onClickListener2).setCancelable(z).show();
        }
    }

    /**
     * Same dialog without a dismiss listener.
     */
    public static void showConfirmDialog(Context context, String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean z) {
        showConfirmDialog(context, str, onClickListener, onClickListener2, null, z);
    }

    /**
     * Gets its confirm-only behaviour from a null cancel listener: the cancel button is still
     * shown and only dismisses. The dialog is cancelable.
     */
    public static void showMessageDialog(Context context, String str, DialogInterface.OnClickListener onClickListener) {
        showConfirmDialog(context, str, onClickListener, null);
    }

    /**
     * Cancelable form of the overload above.
     */
    public static void showConfirmDialog(Context context, String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        showConfirmDialog(context, str, onClickListener, onClickListener2, true);
    }

    /**
     * Passes its arguments unchanged to the five-argument showConfirmDialog. showConfirm and
     * confirmWithOptions below do exactly the same.
     */
    public static void showConfirmDialogOptional(Context context, String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean z) {
        showConfirmDialog(context, str, onClickListener, onClickListener2, z);
    }

    public static void showConfirm(Context context, String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean z) {
        showConfirmDialog(context, str, onClickListener, onClickListener2, z);
    }

    public static void confirmWithOptions(Context context, String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean z) {
        showConfirmDialog(context, str, onClickListener, onClickListener2, z);
    }

    /**
     * Same as the four-argument showConfirmDialog, so the dialog is cancelable.
     */
    public static void showConfirmDialogDefault(Context context, String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        showConfirmDialog(context, str, onClickListener, onClickListener2);
    }

    /**
     * Single-button alert. With no listener, the button only dismisses.
     */
    public static void showMessage(Context context, String str) {
        createAlertDialog(context, str, null);
    }

    public static void showMessage(Context context, String str, DialogInterface.OnClickListener onClickListener) {
        createAlertDialog(context, str, onClickListener);
    }

    /**
     * The null check has to come here because the resource lookup needs the context before
     * createAlertDialog can check it.
     */
    public static void showMessageRes(Context context, int i) {
        if (context != null) {
            createAlertDialog(context, context.getString(i), null);
        }
    }

    // A plain list: a tap picks the item and closes the dialog
    public static void showListDialog(Context context, String str, String[] strArr, boolean z, ChoiceCallback choiceCallback) {
        if (context != null) {
            // The callback receives both the tapped label and its index. When z allows it,
            // pressing back closes the list without any callback.
            new AlertDialog.Builder(context).setTitle(str).setItems(strArr, (dialogInterface, i) -> choiceCallback.onSelect(strArr[i], i)).setCancelable(z).show();
        }
    }

    /**
     * Adds a third button labelled str2 with its own listener. The other buttons and z behave as
     * in showConfirmDialog.
     */
    public static void showConfirmDialogWithNeutral(Context context, String str, String str2, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnClickListener onClickListener3, DialogInterface.OnDismissListener onDismissListener, boolean z) {
        if (context != null) {
            new AlertDialog.Builder(context).setTitle("提示").setMessage(str).setPositiveButton(context.getString(R.string.confirm), onClickListener).setOnDismissListener(onDismissListener).setCancelable(z).setNegativeButton(context.getString(R.string.cancel), onClickListener2).setNeutralButton(str2, onClickListener3).setCancelable(z).show();
        }
    }

    /**
     * Hides the keyboard before reporting so it does not stay up after the dialog closes, then
     * passes the text with the cancel flag false.
     */
    private static void onInputConfirm(InputMethodManager inputMethodManager, EditText editText, TextInputCallback textInputCallback, DialogInterface dialogInterface, int i) {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        textInputCallback.onConfirm(editText.getText().toString(), false);
    }

    /**
     * Requires at least one ticked item unless z is true. zArr is both the initial state and the
     * live selection, so the caller's array is changed in place.
     */
    public static void showMultiChoiceWithState(Context context, String[] strArr, boolean[] zArr, BooleanArrayCallback booleanArrayCallback, boolean z) {
        showMultiChoiceDialog(context, strArr, zArr, booleanArrayCallback, z, 1);
    }

    /**
     * Starts with nothing ticked.
     */
    public static void showMultiChoice(Context context, String[] strArr, BooleanArrayCallback booleanArrayCallback, boolean z) {
        showMultiChoiceWithState(context, strArr, new boolean[strArr.length], booleanArrayCallback, z);
    }

    /**
     * Writes each toggle straight into the shared array that the confirm and cancel handlers read.
     */
    private static void onMultiChoiceSet(boolean[] zArr, DialogInterface dialogInterface, int i, boolean z) {
        zArr[i] = z;
    }

    /**
     * Counts ticked items only until the count passes the minimum i, since the only question is
     * whether it reaches i. When z is true or the minimum is met, the array is reported with the
     * cleared flag false. Otherwise a toast names the minimum and the dialog reopens on the same
     * array with z false, so earlier ticks survive. Example: with i = 1 and nothing ticked the
     * count is 0, so the toast reads "请至少选择1项!" and the list reappears.
     */
    private static void onMultiChoiceConfirm(boolean[] zArr, int i, boolean z, Context context, String[] strArr, BooleanArrayCallback booleanArrayCallback, DialogInterface dialogInterface, int i2) {
        int i3 = 0;
        for (int i4 = 0; i4 < zArr.length; i4++) {
            if (zArr[i4]) {
                i3++;
                if (i3 > i) {
                    break;
                }
            }
        }
        if (z || i3 >= i) {
            booleanArrayCallback.onChecked(zArr, false);
            return;
        }
        showToast(context, String.format(Locale.CHINA, "请至少选择%d项!", Integer.valueOf(i)));
        showMultiChoiceDialog(context, strArr, zArr, booleanArrayCallback, false, i);
    }

    /**
     * Cancel discards the selection: every entry is reset to false and reported with the cleared
     * flag true.
     */
    private static void onMultiChoiceClear(boolean[] zArr, BooleanArrayCallback booleanArrayCallback, DialogInterface dialogInterface, int i) {
        Arrays.fill(zArr, false);
        booleanArrayCallback.onChecked(zArr, true);
    }

    /**
     * Not cancelable, so only the two buttons close it. i is the minimum number of ticked items,
     * and a true z lets confirm skip that check.
     */
    public static void showMultiChoiceDialog(final Context context, final String[] strArr, final boolean[] zArr, final BooleanArrayCallback booleanArrayCallback, final boolean z, final int i) {
        new AlertDialog.Builder(context).setMultiChoiceItems(strArr, zArr, (dialogInterface, i2, z2) -> onMultiChoiceSet(zArr, dialogInterface, i2, z2))
                .setPositiveButton(context.getString(R.string.confirm), (dialogInterface, i2) -> onMultiChoiceConfirm(zArr, i, z, context, strArr, booleanArrayCallback, dialogInterface, i2))
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i2) -> onMultiChoiceClear(zArr, booleanArrayCallback, dialogInterface, i2))
                .show();
    }

    /**
     * Returns without showing anything on a null context.
     */
    public static void showToast(Context context, String str) {
        if (context == null) {
            return;
        }
        // When a toast already exists, only the text of its view is replaced before it is shown
        // again.
        Toast toast2 = toast;
        if (toast2 == null) {
            // On the first call the toastinfo layout is inflated with the application context, so
            // the static toast holds no activity. Duration 0 is Toast.LENGTH_SHORT, and both
            // gravity offsets are 10 pixels.
            View inflate = View.inflate(context.getApplicationContext(), R.layout.toastinfo, null);
            ((TextView) inflate.findViewById(R.id.textView)).setText(str);
            toast = new Toast(context.getApplicationContext());
            toast.setView(inflate);
            toast.setDuration(0);
            toast.setGravity(Gravity.BOTTOM, 10, 10);
        } else {
            ((TextView) toast2.getView()).setText(str);
        }
        toast.show();
    }

    /**
     * Preselects the first item.
     */
    public static void showSingleChoiceDefault(Context context, String str, String[] strArr, boolean z, ChoiceCallback choiceCallback) {
        showSingleChoice(context, str, strArr, 0, z, choiceCallback);
    }

    /**
     * Resolves the string resource here and uses showToast for display.
     */
    public static void showToastRes(Context context, int i) {
        if (context == null) {
            return;
        }
        showToast(context, context.getResources().getString(i));
    }

    /**
     * An empty or null item array shows a toast instead of a dialog. i is the preselected index.
     * The choice is reported only through the buttons, with index -1 on cancel.
     */
    public static void showSingleChoice(final Context context, String str, final String[] strArr, int i, boolean z, final ChoiceCallback choiceCallback) {
        if (BillUtils.isEmptyValue(strArr)) {
            showToast(context, "可供选择项为空");
            return;
        }
        // A one-element array, because the item lambda updates the choice and the button lambdas
        // read it, and lambdas cannot assign a captured local.
        final int[] iArr = {i};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(str).setSingleChoiceItems(strArr, i, (dialogInterface, i2) -> onChoiceSelected(iArr, dialogInterface, i2)).setCancelable(z)
                .setPositiveButton(context.getString(R.string.confirm), (dialogInterface, i2) -> onChoiceConfirm(choiceCallback, strArr, iArr, dialogInterface, i2))
                .setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i2) -> onChoiceCancel(choiceCallback, strArr, iArr, dialogInterface, i2));
        builder.show();
    }

    /**
     * Order matters: SocketTimeoutException and ConnectException are both IOException subclasses.
     * They are tested first so they get their specific messages instead of the general network
     * one. Stack traces are printed only in the IOException branch and the fallback branch.
     */
    public static void showError(Context context, Throwable th) {
        if (th instanceof SocketTimeoutException) {
            showToast(context, "连接超时，请检查地址或网络后重试!");
        } else if (th instanceof ConnectException) {
            showToast(context, "找不到网络，请检查网络设置后重试!");
        } else if (th instanceof IOException) {
            th.printStackTrace(System.err);
            showToast(context, "网络连接失败，请检查设置后重试!");
        } else if (th instanceof SQLiteException) {
            showToast(context, "执行SQL语句时出错!");
        } else if (th instanceof JsonParseException) {
            showToast(context, "数据解析失败!");
        } else {
            // Uses "未知错误" when the throwable has no message.
            showToast(context, th.getMessage() == null ? "未知错误" : th.getMessage());
            th.printStackTrace();
        }
    }

    /**
     * Handles the keyboard like onInputConfirm but passes a cancel flag of true. Callers still
     * receive the typed text and tell the two buttons apart by the flag.
     */
    private static void onInputCancel(InputMethodManager inputMethodManager, EditText editText, TextInputCallback textInputCallback, DialogInterface dialogInterface, int i) {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        textInputCallback.onConfirm(editText.getText().toString(), true);
    }

    /**
     * Delegates with an empty initial text.
     */
    public static void showTextInput(Context context, String str, int i, boolean z, TextInputCallback textInputCallback) {
        if (context == null) {
            return;
        }
        showTextInputWithDefault(context, str, "", i, z, textInputCallback);
    }

    /**
     * i goes to EditText.setInputType, str is the title and str2 the initial text. z decides
     * whether back or an outside tap can close the dialog without a callback. The service name
     * "input_method" yields the InputMethodManager.
     */
    public static void showTextInputWithDefault(Context context, String str, String str2, int i, boolean z, final TextInputCallback textInputCallback) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText editText = new EditText(context);
        editText.setPadding(14, 14, 14, 14);
        editText.setText(str2);
        builder.setTitle(str);
        builder.setView(editText);
        final InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService("input_method");
        builder.setOnKeyListener((dialogInterface, i2, keyEvent) -> onInputKey(textInputCallback, editText, dialogInterface, i2, keyEvent));
        editText.setInputType(i);
        builder.setPositiveButton("确定", (dialogInterface, i2) -> onInputConfirm(inputMethodManager, editText, textInputCallback, dialogInterface, i2));
        builder.setNegativeButton("取消", (dialogInterface, i2) -> onInputCancel(inputMethodManager, editText, textInputCallback, dialogInterface, i2));
        builder.setCancelable(z);
        final AlertDialog dialog = builder.create();
        // Runs once the EditText processes its queued work, after the dialog is shown, so the
        // input method restarts with the input type set above.
        editText.post(() -> restartInput(inputMethodManager, editText));
        dialog.show();
        // Called after show, when the dialog's text views exist, so their line limits can be
        // changed.
        enlargeDialogText(dialog);
    }

    /**
     * context is cast to BaseActivity for the permission load, so it must be one. str to str5 fill
     * the serial number, cost price, start, end and valid date fields. map is the goods entry: its
     * "名称" goes into the title and its shelf-life entries drive the paired date fields. The dialog
     * is not cancelable. It ends through confirm, which may reopen it, or through cancel, which
     * reports null.
     */
    public static void showBatchDialog(Context context, String str, String str2, String str3, String str4, String str5, Map map, final MapCallback mapCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View inflate = LayoutInflater.from(context).inflate(R.layout.add_new_batch, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.serialNum);
        final EditText editText2 = (EditText) inflate.findViewById(R.id.costPrice);
        final TextView textView = (TextView) inflate.findViewById(R.id.starttime);
        final TextView textView2 = (TextView) inflate.findViewById(R.id.endtime);
        final TextView textView3 = (TextView) inflate.findViewById(R.id.validDate);
        new BillLoader((BaseActivity) context, "ordergoods").load(permissionMap -> updateCostEnabled(editText2, permissionMap));
        editText.setText(str);
        editText2.setText(str2);
        textView.setText(str3);
        textView2.setText(str4);
        textView3.setText(str5);
        // Each date field's listener updates the opposite field, so picking either end recomputes
        // the other.
        textView.setOnClickListener(new DateClickListener(textView2, true, map));
        textView2.setOnClickListener(new DateClickListener(textView, false, map));
        builder.setTitle(String.format(Locale.CHINA, "输入'%s'批次信息", map.get("名称")));
        builder.setView(inflate);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.confirm, (dialogInterface, i) -> onBatchConfirm(editText2, context, editText, textView, textView2, textView3, map, mapCallback, dialogInterface, i));
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> onBatchCancel(mapCallback, dialogInterface, i));
        builder.show();
    }

    /**
     * Zeroing HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND (fields 11 to 14) makes this compare
     * calendar days, and 86400000 is the number of milliseconds in a day. Example: 23:00 on one
     * day and 01:00 on the next give 1, not 0. The absolute value makes the argument order
     * irrelevant.
     */
    private static int daysBetween(Date date, Date date2) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        calendar2.set(11, 0);
        calendar2.set(12, 0);
        calendar2.set(13, 0);
        calendar2.set(14, 0);
        return Math.abs((int) ((calendar2.getTime().getTime() - calendar.getTime().getTime()) / 86400000));
    }

    /**
     * Returns the dialog already shown, or null when there is no context.
     */
    public static AlertDialog createAlertDialog(Context context, String str, DialogInterface.OnClickListener onClickListener) {
        if (context == null) {
            return null;
        }
        return new AlertDialog.Builder(context).setTitle("提示").setMessage(str).setPositiveButton("确定", onClickListener).show();
    }

    /**
     * str and str2 are the initial start and end texts. The callback gets both texts only on
     * confirm; cancel just dismisses.
     */
    public static void showTimeFilterDialog(Context context, String str, String str2, final Function2<String, String, ?> callback) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_timefilter, null, false);
        final TextView textView = (TextView) inflate.findViewById(R.id.starttime);
        final TextView textView2 = (TextView) inflate.findViewById(R.id.endtime);
        textView.setText(str);
        textView2.setText(str2);
        // Each field's picker is clamped against the opposite field.
        textView.setOnClickListener(view -> onStartDateClick(textView2, view));
        textView2.setOnClickListener(view -> onEndDateClick(textView, view));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("确定", (dialogInterface, i) -> onTimeFilterConfirm(callback, textView, textView2, dialogInterface, i));
        builder.setNegativeButton("取消", null);
        builder.setTitle("时间段选择");
        builder.setView(inflate);
        builder.show();
    }

    /**
     * Tracks the highlighted item without reporting it.
     */
    private static void onChoiceSelected(int[] iArr, DialogInterface dialogInterface, int i) {
        iArr[0] = i;
    }

    /**
     * Reports the last highlighted index, or the preselected one when no item was tapped.
     */
    private static void onChoiceConfirm(ChoiceCallback choiceCallback, String[] strArr, int[] iArr, DialogInterface dialogInterface, int i) {
        int i2 = iArr[0];
        choiceCallback.onSelect(strArr[i2], i2);
    }

    /**
     * Reports the highlighted label with index -1 so callers can tell cancel from a choice.
     */
    private static void onChoiceCancel(ChoiceCallback choiceCallback, String[] strArr, int[] iArr, DialogInterface dialogInterface, int i) {
        choiceCallback.onSelect(strArr[iArr[0]], -1);
    }

    /**
     * Parameter roles: editText is the cost price, editText2 the serial number, textView the
     * start, textView2 the end and textView3 the valid date. Each failed check reopens the dialog
     * with the dates kept, so a failure never reaches mapCallback.
     */
    private static void onBatchConfirm(EditText editText, Context context, EditText editText2, TextView textView, TextView textView2, TextView textView3, Map map, MapCallback mapCallback, DialogInterface dialogInterface, int i) {
        try {
            // When AppUtils.checkMaxNumber returns true for the cost text, the dialog reopens with
            // the serial number kept and the cost cleared.
            if (AppUtils.checkMaxNumber(editText.getText().toString(), context, true)) {
                showBatchDialog(context, editText2.getText().toString(), "", textView.getText().toString(), textView2.getText().toString(), textView3.getText().toString(), map, mapCallback);
            } else if (editText2.getText().toString().getBytes(Charset.forName("gb2312")).length > 30) {
                showToast(context, "超出30字符长度限制(1汉字=2字符)");
                showBatchDialog(context, "", "", textView.getText().toString(), textView2.getText().toString(), textView3.getText().toString(), map, mapCallback);
            } else {
                // Both dates start at the server date, so an unparseable end date gives an "有效天数"
                // of 0.
                Date serverDate = BaseApplication.getServerDate();
                Date serverDate2 = BaseApplication.getServerDate();
                try {
                    serverDate2 = BillUtils.dateFormat.parse(textView2.getText().toString());
                } catch (ParseException unused) {
                }
                // Works on a copy so the result can add keys without touching map. Only "批次" is
                // removed from both.
                HashMap hashMap = new HashMap(map);
                hashMap.put("批号", editText2.getText().toString());
                hashMap.put("ischoose", "true");
                hashMap.put("出厂日期", textView.getText().toString());
                hashMap.put("保质期截止日期", textView2.getText().toString());
                hashMap.put("成本价", editText.getText().toString());
                // The number of days between the server date and the end date, from daysBetween.
                hashMap.put("有效天数", String.valueOf(daysBetween(serverDate, serverDate2)));
                hashMap.put("批次单据编号_ID", "-1");
                hashMap.remove("批次");
                map.remove("批次");
                mapCallback.onResult(hashMap);
            }
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
            showToast(context, "发生错误," + e.getMessage());
            showBatchDialog(context, "", "", textView.getText().toString(), textView2.getText().toString(), textView3.getText().toString(), map, mapCallback);
        }
    }

    /**
     * A null result tells the caller that batch entry was cancelled.
     */
    private static void onBatchCancel(MapCallback mapCallback, DialogInterface dialogInterface, int i) {
        mapCallback.onResult(null);
    }

    /**
     * The TextView argument is the opposite field, used for clamping. The clicked view is the one
     * updated.
     */
    private static void onStartDateClick(TextView textView, View view) {
        showRangeDatePicker(view, textView);
    }

    private static void onEndDateClick(TextView textView, View view) {
        showRangeDatePicker(view, textView);
    }

    // Picks a date for the clicked field, kept on the right side of the other field's date
    private static void showRangeDatePicker(View view, TextView textView) {
        // The picker opens on today's date rather than the field's current text. This calendar is
        // reused to build the picked date.
        final Calendar calendar = Calendar.getInstance(Locale.CHINA);
        new DatePickerDialog(textView.getContext(), (datePicker, i, i2, i3) -> updateDateField(calendar, textView, view, datePicker, i, i2, i3),
                calendar.get(1), calendar.get(2), calendar.get(5)).show();
    }

    /**
     * Passes both texts exactly as shown. The range stays ordered only through the clamping in
     * updateDateField.
     */
    private static void onTimeFilterConfirm(Function2<String, String, ?> callback, TextView textView, TextView textView2, DialogInterface dialogInterface, int i) {
        callback.invoke(textView.getText().toString(), textView2.getText().toString());
    }

    // Lets the dialog's text views wrap over several lines, found by reflection
    private static void enlargeDialogText(AlertDialog dialog) {
        // Takes the first non-primitive field declared directly on the dialog's runtime class.
        // Every TextView-typed field of that object is then made multi-line, up to 10 lines, with
        // no ellipsis. getDeclaredFields skips inherited fields, so which object is found depends
        // on the concrete dialog class. Any reflection or null failure is printed, and the dialog
        // keeps its default text layout.
        Object obj;
        try {
            Field[] declaredFields = dialog.getClass().getDeclaredFields();
            int length = declaredFields.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    obj = null;
                    break;
                }
                Field field = declaredFields[i];
                if (!field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    obj = field.get(dialog);
                    break;
                }
                i++;
            }
            if (obj != null) {
                for (Field field2 : obj.getClass().getDeclaredFields()) {
                    if (field2.getType() == TextView.class) {
                        field2.setAccessible(true);
                        TextView textView = (TextView) field2.get(obj);
                        textView.setSingleLine(false);
                        textView.setMaxLines(10);
                        textView.setEllipsize(null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The index is -1 when a single-choice dialog is cancelled.
     */
    public interface ChoiceCallback {
        void onSelect(String str, int i);
    }

    /**
     * z is true when the selection was cleared by the cancel button.
     */
    public interface BooleanArrayCallback {
        void onChecked(boolean[] zArr, boolean z);
    }

    /**
     * z is true when the text comes from the cancel button.
     */
    public interface TextInputCallback {
        void onConfirm(String str, boolean z);
    }

    /**
     * Receives null when the batch dialog is cancelled.
     */
    public interface MapCallback {
        void onResult(Map map);
    }

    /**
     * Receives a fresh Calendar holding the picked date.
     */
    public interface DateCallback {
        void onDate(Calendar calendar);
    }
}
