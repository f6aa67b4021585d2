/*
 * Turns clicks in a date-range popup into a start and end string, formatted with
 * BillUtils.dateFormat, and passes both with the clicked view id to a three-argument callback.
 * Every click then dismisses the owning PopupHelper. startDate and endDate keep the last chosen
 * range, so the custom dialog opens with it and unknown ids resend it.
 */
package app.ui;

import android.view.View;

import com.fensatra.lite.R;

import app.util.BillUtils;
import app.util.DialogUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

class DateClickListener implements View.OnClickListener {

    final PopupHelper popupHelper;
    final Function3 callback;
    /**
     * Captured once at construction, so every end date and the "today" start use this instant
     * rather than the click time.
     */
    final Date createdAt;
    String startDate;
    String endDate;

    DateClickListener(PopupHelper popupHelper, Function3 callback) {
        this.popupHelper = popupHelper;
        this.callback = callback;
        this.createdAt = new Date();
        DateFormat format = BillUtils.dateFormat;
        this.startDate = format.format(this.createdAt);
        this.endDate = format.format(this.createdAt);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.today) {
            this.startDate = BillUtils.dateFormat.format(this.createdAt);
            this.endDate = BillUtils.dateFormat.format(this.createdAt);
            this.callback.invoke(this.startDate, this.endDate, id);
        } else if (id == R.id.week) {
            Calendar c = Calendar.getInstance(Locale.CHINA);
            // Moves to Monday of the calendar's current week; if that Monday lies after now, the
            // branch below steps back seven days so the start is the latest Monday not in the
            // future.
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            System.out.println(c.getTimeInMillis());
            c.setFirstDayOfWeek(Calendar.MONDAY);
            System.out.println(c.getTimeInMillis());
            if (c.getTime().after(new Date())) {
                // Relies on lenient rollover: day 3 minus 7 gives -4, which the calendar resolves
                // into the previous month.
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 7);
                System.out.println(c.getTimeInMillis());
            }

            this.startDate = BillUtils.dateFormat.format(c.getTime());
            this.endDate = BillUtils.dateFormat.format(this.createdAt);
            this.callback.invoke(this.startDate, this.endDate, id);
        } else if (id == R.id.month) {
            Calendar c = Calendar.getInstance(Locale.CHINA);
            // Start is the first day of the current month; end stays createdAt.
            c.set(Calendar.DAY_OF_MONTH, 1);
            this.startDate = BillUtils.dateFormat.format(c.getTime());
            this.endDate = BillUtils.dateFormat.format(this.createdAt);
            this.callback.invoke(this.startDate, this.endDate, id);
        } else if (id == R.id.custom) {
            // The popup is dismissed right after the dialog opens; the chosen range arrives later
            // through deliver.
            DialogUtils.showTimeFilterDialog(v.getContext(), this.startDate, this.endDate, (start, end) ->
                    deliver(callback, id, (String) start, (String) end));
        } else {
            // 其它 view id: 沿用当前的起止日期
            this.callback.invoke(this.startDate, this.endDate, id);
        }

        this.popupHelper.dismiss();
    }

    /**
     * Stores the dialog's range so a later custom click or unknown id reuses it, then forwards it
     * with the id.
     */
    private Unit deliver(Function3 callback, int id, String s, String e) {
        this.startDate = s;
        this.endDate = e;
        callback.invoke(s, e, id);
        // Returns null to satisfy the Unit return type of the dialog callback.
        return null;
    }
}
