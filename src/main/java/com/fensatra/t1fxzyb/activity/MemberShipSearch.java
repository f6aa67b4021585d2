/*
 * Collects membership card search criteria and opens MemberShipResult with them in browse mode.
 * The company field can also be filled by picking a partner from CustomerManage, whose returned 名称
 * is copied in, and reset clears all four fields.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

public class MemberShipSearch extends BaseActivity implements View.OnClickListener {
    private EditText businessEdit, telphoneEdit, cardNoEdit, cardHostEdit;

    /**
     * Looks views up in the layout from setContentLayout, so that layout must already be set when
     * this runs.
     */
    private void setupViews() {
        businessEdit = (EditText) findViewById(R.id.business);
        telphoneEdit = (EditText) findViewById(R.id.telphone);
        cardNoEdit = (EditText) findViewById(R.id.cardno);
        cardHostEdit = (EditText) findViewById(R.id.cardhost);
        Button search = (Button) findViewById(R.id.search);
        Button reset = (Button) findViewById(R.id.reset);
        search.setOnClickListener(this);
        reset.setOnClickListener(this);
        findViewById(R.id.contactlayout).setOnClickListener(this);
        ((View)findViewById(R.id.textView51).getParent()).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search) {
            // No ischoose extra is sent, so the result screen opens in browse mode and pages
            // through matches; blank fields go through as empty strings.
            Intent intent = new Intent(this, MemberShipResult.class);
            intent.putExtra("unit", businessEdit.getText().toString());//单位名称
            intent.putExtra("cardno", cardNoEdit.getText().toString());//卡号
            intent.putExtra("cardhost", cardHostEdit.getText().toString());
            intent.putExtra("telphone", telphoneEdit.getText().toString());//电话
            startActivity(intent);
        } else if (v.getId() == R.id.contactlayout) {
            // Opens the partner list in choice mode under request code 0; the pick comes back
            // through onResultReceived.
            Intent intent = new Intent(this, CustomerManage.class);
            intent.putExtra("choice", true);
            intent.putExtra("title", "往来单位列表");
            intent.putExtra("custtype", 3);
            startActivityWithResult(intent, 0);
        } else if (v.getId() == R.id.reset) {
            businessEdit.setText("");
            cardNoEdit.setText("");
            cardHostEdit.setText("");
            telphoneEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags are set before setupViews; this screen shows no filter or action icon, and
        // its title cannot be clicked.
        filterVisible = false;
        actionVisible = false;
        titleClickable = false;
        titleText = "会员卡查询";
        setupViews();
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        // Only result code 1 carries a chosen partner, and a result without extras leaves the
        // field unchanged.
        if (resultCode == 1) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            businessEdit.setText(bundle.getString("名称"));
        }
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_membershi_search);
    }
}
