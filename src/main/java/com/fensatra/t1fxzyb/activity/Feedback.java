/*
 * Collects a feedback text and an optional contact, and on the toolbar action hands them to
 * whichever app the user picks from the system share chooser. The message is prefixed with the
 * account book and authorisation code read from preferences. The two edit fields are looked up
 * right after super.onCreate, so they rely on the layout from setContentLayout already being in
 * place by then.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;

/**
 * Feedback page of the settings tab. The typed opinion and contact go out through the apps that
 * can send text (mail, messengers), headed with the account book and authorisation code so the
 * reply can find the user.
 */
public class Feedback extends BaseActivity {
    private EditText contentEdit;
    private EditText contactEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "意见反馈";
        actionIconRes = R.drawable.ic_baseline_done_24;
        actionVisible = true;
        contentEdit = findViewById(R.id.content);
        contactEdit = findViewById(R.id.contact);
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        String content = contentEdit.getText().toString().trim();
        // Only the content is required; an empty contact still goes out as an empty "联系方式:" line.
        if (TextUtils.isEmpty(content)) {
            DialogUtils.showToast(this, "请填写反馈内容");
            return;
        }
        // Missing preference values fall back to "", so all three header lines are always present
        // and the content follows after a blank line.
        String text = BillUtils.concatObjects("账套:", PrefsHelper.getString(this, "Ztname", ""),
                "\n授权码:", PrefsHelper.getString(this, "telnumber", ""),
                "\n联系方式:", contactEdit.getText().toString().trim(),
                "\n\n", content);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The screen closes as soon as the chooser is started, whether or not the user actually
        // sends anything.
        startActivity(Intent.createChooser(intent, "选择发送方式"));
        finish();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.feedback);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
