/*
 * Dialog that lists a member card's details from its argument bundle, one labelled TextView per
 * field, with a confirm button that dismisses it. Each bundle key doubles as the displayed label,
 * and the stored-value balance and total spending are masked as *** unless the bundle's
 * isShownPrice flag is true.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;

public class MemberCardDetailFragment extends DialogFragment {
    /**
     * Arguments are the only input; the bundle must use the same Chinese keys read in
     * onViewCreated.
     */
    public static DialogFragment newInstance(Bundle args) {
        MemberCardDetailFragment frg = new MemberCardDetailFragment();
        frg.setArguments(args);
        return frg;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog, so this assumes it is.
        getDialog().setTitle("详情");
        return inflater.inflate(R.layout.membercarddetail, container);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments every TextView keeps its layout text and the confirm button gets no
        // listener.
        if (bundle != null) {
            // Defaults to false, so a missing flag hides both money fields.
            boolean visible = bundle.getBoolean("isShownPrice", false);
            TextView cardno = (TextView) view.findViewById(R.id.cardno);
            TextView cardtype = (TextView) view.findViewById(R.id.cardtype);
            TextView cardhost = (TextView) view.findViewById(R.id.cardhost);
            TextView sex = (TextView) view.findViewById(R.id.sex);
            TextView birthday = (TextView) view.findViewById(R.id.birthday);
            TextView telphone = (TextView) view.findViewById(R.id.telphone);
            TextView issuingdate = (TextView) view.findViewById(R.id.issuingdate);
            TextView validdate = (TextView) view.findViewById(R.id.validdate);
            TextView balance = (TextView) view.findViewById(R.id.balance);
            TextView points = (TextView) view.findViewById(R.id.points);
            TextView spentmoney = (TextView) view.findViewById(R.id.spentmoney);
            cardno.setText(BillUtils.concat("卡号", ':', bundle.getString("卡号")));
            cardtype.setText(BillUtils.concat("卡类型", ':', bundle.getString("卡类型")));
            sex.setText(BillUtils.concat("性别", ':', bundle.getString("性别")));
            cardhost.setText(BillUtils.concat("持卡人", ':', bundle.getString("持卡人")));
            telphone.setText(BillUtils.concat("持卡人手机", ':', bundle.getString("持卡人手机")));
            birthday.setText(BillUtils.concat("生日", ':', bundle.getString("生日")));
            issuingdate.setText(BillUtils.concat("发卡日期", ':', bundle.getString("发卡日期")));
            validdate.setText(BillUtils.concat("有效日期", ':', bundle.getString("有效日期")));
            // Read with get rather than getString because formatMoney takes the raw value, which
            // may be numeric; with visible false the value is never read.
            balance.setText(BillUtils.concat("储值余额", ':', visible ? AppUtils.formatMoney(bundle.get("储值余额")) : "***"));
            points.setText(BillUtils.concat("有效积分", ':', bundle.getString("有效积分")));
            spentmoney.setText(BillUtils.concat("累计消费金额", ':', visible ? AppUtils.formatMoney(bundle.get("累计消费金额")) : "***"));
            view.findViewById(R.id.confirm).setOnClickListener(v -> onConfirmClicked(v));
        }
    }

    private void onConfirmClicked(View v) {
        dismiss();
    }
}
