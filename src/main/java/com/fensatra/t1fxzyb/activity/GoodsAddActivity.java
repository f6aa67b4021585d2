/*
 * Fills a goods form, either empty or from the row passed in for editing, and lets the category be
 * picked on a separate screen whose answer updates categoryView and categoryId. Saving checks the
 * name, unit and price first, then submits the fields as positional parameters. The reply decides
 * whether the screen closes. Leaving without saving always asks for confirmation first.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import data.DataCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds a goods record, or edits one when "edit" is true; then the extras are the goods row as the
 * goods detail screen loaded it (s_ID, 编码, 名称, 商品条码, 规格, 型号, 产地, 单位名称, 零售价, 分类ID,
 * 备注). The record is saved with Call 136; the reply's second column is the message, and a message
 * containing "成功" closes the screen with result 136 (edit) or RESULT_OK with the name under
 * "result" (new), so the goods list searches for it.
 */
public class GoodsAddActivity extends BaseActivity implements View.OnClickListener {
    private EditText nameEdit;
    private EditText codeEdit;
    private EditText barcodeEdit;
    private EditText specEdit;
    private EditText modelEdit;
    private EditText originEdit;
    private EditText unitEdit;
    private EditText retailPriceEdit;
    private EditText notesEdit;
    private TextView categoryView;
    private boolean isEdit;
    /**
     * Stays -1 for a new record; it is only read from the extras when editing.
     */
    private int goodsId = -1;
    /**
     * Stays 0 until it is read from the edited row or a category is picked.
     */
    private int categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        isEdit = extras != null && extras.getBoolean("edit", false);
        titleText = isEdit ? "编辑商品" : "新增商品";
        actionIconRes = R.drawable.ic_baseline_save_24;
        actionVisible = true;
        nameEdit = findViewById(R.id.name);
        codeEdit = findViewById(R.id.no);
        barcodeEdit = findViewById(R.id.barcode);
        specEdit = findViewById(R.id.spec);
        modelEdit = findViewById(R.id.model);
        originEdit = findViewById(R.id.origin);
        unitEdit = findViewById(R.id.unit);
        retailPriceEdit = findViewById(R.id.retailprice);
        notesEdit = findViewById(R.id.notes);
        categoryView = findViewById(R.id.category);
        categoryView.setOnClickListener(this);
        if (isEdit) {
            // The text id under s_ID wins; otherwise the int "goodsid" is turned into text as the
            // default, and -1 is used when both are absent. With s_ID "57" this gives 57; with no
            // s_ID and goodsid 12 it gives "12", then 12.
            goodsId = AppUtils.toInt(extras.getString("s_ID", String.valueOf(extras.getInt("goodsid", -1))));
            // Callers that send the name under 商品名称 instead of 名称 are served by the fallback.
            nameEdit.setText(extras.getString("名称", extras.getString("商品名称", "")));
            codeEdit.setText(extras.getString("编码", ""));
            barcodeEdit.setText(extras.getString("商品条码", ""));
            specEdit.setText(extras.getString("规格", ""));
            modelEdit.setText(extras.getString("型号", ""));
            originEdit.setText(extras.getString("产地", ""));
            unitEdit.setText(extras.getString("单位名称", ""));
            retailPriceEdit.setText(extras.getString("零售价", ""));
            notesEdit.setText(extras.getString("备注", ""));
            categoryView.setText(extras.getString("分类名称", ""));
            categoryId = AppUtils.toInt(extras.getString("分类ID"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.category) {
            Intent intent = new Intent(this, CustTypeChoose.class);
            intent.putExtra("title", "商品分类");
            intent.putExtra("callno", 76);
            // The answer is matched in onResultReceived by its result code 76, not by this request
            // code 0.
            startActivityWithResult(intent, 0);
        }
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        // The category picker answers with its Call number and the chosen category row.
        if (resultCode == 76 && data != null) {
            categoryView.setText(data.getStringExtra("名称"));
            categoryId = AppUtils.toInt(data.getStringExtra("s_ID"));
        }
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            DialogUtils.showToast(this, "名称不能为空！");
            return;
        }
        if (TextUtils.isEmpty(unitEdit.getText().toString().trim())) {
            DialogUtils.showToast(this, "单位不能为空！");
            return;
        }
        // A true return means the price is over the allowed maximum, and the save stops there.
        if (AppUtils.checkMaxNumber(AppUtils.toBigDecimal(retailPriceEdit.getText().toString()), this, true)) {
            return;
        }
        // Parameters are positional: id (-1 for a new record), code, name, barcode, specification,
        // model, origin, unit, retail price, category, notes, user ID, client.
        List<Object> params = new ArrayList<>();
        params.add(136);
        // Editing sends the loaded id; a new record sends -1 even if goodsId were set.
        params.add(isEdit ? goodsId : -1);
        params.add(codeEdit.getText().toString().trim());
        params.add(name);
        params.add(barcodeEdit.getText().toString().trim());
        // Specification, model, origin and notes go out untrimmed, unlike code, name, barcode and
        // unit.
        params.add(specEdit.getText().toString());
        params.add(modelEdit.getText().toString());
        params.add(originEdit.getText().toString());
        params.add(unitEdit.getText().toString().trim());
        params.add(AppUtils.toBigDecimal(retailPriceEdit.getText().toString()));
        params.add(categoryId);
        params.add(notesEdit.getText().toString());
        params.add(BaseApplication.getUserID());
        params.add("Android");
        presenter.submit(new DataCallback() {
            @Override
            public void onDataLoaded(List<Map<String, String>> rows, String[] keys, boolean empty) {
                if (empty) {
                    return;
                }
                // The message is the second column when the reply has more than one column,
                // otherwise the first. For columns [ID, 信息] it is the 信息 value of the first row.
                String message = BillUtils.nullToEmpty(rows.get(0).get(keys[keys.length > 1 ? 1 : 0]));
                DialogUtils.showToast(GoodsAddActivity.this, (isEdit ? "编辑" : "添加") + message);
                // Any other message keeps the screen open so the user can correct the input and
                // save again.
                if (message.contains("成功")) {
                    Intent intent = new Intent();
                    if (isEdit) {
                        setResult(136, intent);
                    } else {
                        intent.putExtra("result", name);
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }
            }

            @Override
            public void onError(String message, Exception e) {
                DialogUtils.showToast(GoodsAddActivity.this, message);
            }
        }, params);
    }

    @Override
    public void onBackPressed() {
        // The dialog appears even when nothing was changed; confirming closes the screen without
        // setting a result.
        DialogUtils.showMessageDialog(this, "信息尚未提交，是否退出当前商品编辑页面?", (d, w) -> finish());
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.goods_add);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
