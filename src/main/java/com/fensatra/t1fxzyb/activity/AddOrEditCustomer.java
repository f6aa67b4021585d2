/*
 * Shows a form for creating or editing a trading-partner record and submits its fields to the data
 * loader. onCreate binds the views, fills the form, then detaches the collapsible extra-details
 * panel. A missing "isaddnew" extra means edit mode: fields are read from the intent extras
 * through the "keyword" column-name array. In add mode the code field is filled with the next code
 * fetched from the loader. The category, region and map pickers report back through
 * onResultReceived by result code, and the confirm action checks the input and sends an ordered
 * parameter list; a success reply closes the screen with result -1.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.CharConverter;

import app.network.PriceSourceFactory;

import kotlin.text.Regex;

import app.report.LocationPickerFragment;

import data.DataCallback;
import data.DataLoader;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 描述：添加、编辑客户
 */
public class AddOrEditCustomer extends BaseActivity implements View.OnClickListener {
    private EditText custName;
    private EditText custNo;
    private EditText contact;
    private EditText tel;
    private EditText address;
    private EditText goodsAddress;
    private EditText goodsTel;
    private EditText postCode;
    private EditText goodsContact;
    private EditText telPhone;
    private EditText shTel;
    private EditText inStorePrice;
    private EditText outStorePrice;

    private TextView category;
    private TextView location;
    private TextView dateTime;
    private TextView inStoreLabel;
    private TextView outStoreLabel;
    private TextView priceRateLabel;
    private TextView outStorePriceText;

    private Spinner typeSpinner;
    private Spinner priceRateSpinner;
    private Spinner outPriceRateSpinner;
    /**
     * Holds the customer_type entries so the selection listener can turn a position back into the
     * text stored in type.
     */
    private ArrayAdapter typeAdapter;

    private Button moreInfo;
    private LinearLayout expandLayout;

    /**
     * Intent extras, read both while filling the form and again on submit for the record id.
     */
    private Bundle bundle;
    /**
     * Column names from the "keyword" extra, indexed by position; set only in edit mode, so
     * reading it in add mode would fail.
     */
    private String[] columns;
    /**
     * Selected type text sent on submit; stays null until the spinner reports a selection.
     */
    private String type;
    /**
     * Region id from the extras or the region picker (result code 196); 0 until one is set.
     */
    private int locationId;
    /**
     * Category id used both for the max-code request and on submit; changes only via the extras or
     * the category picker (result code 77).
     */
    private int categoryId;
    /**
     * Stores the spinner position, not the rate code; codeFromSpinnerIndex converts it when the
     * parameters are built, and the same holds for outStorePriceCode.
     */
    private int inStorePriceCode;
    private int outStorePriceCode;
    /**
     * Cleared in edit mode; picks the "-1" record id and the "添加"/"编辑" reply prefix on submit.
     */
    private boolean isAddNew = true;

    private DataLoader dataLoader;
    /**
     * Map point picked or read from "经纬度"; null when neither happened, and then an empty string is
     * submitted.
     */
    private LatLng latLng;

    /**
     * 生成下一个编号：末位为数字或字母时递增；递增后溢出则末位置为0（字母置为A或a）并向前一位进位；
     * 末位不是数字或字母（或编号为空）时返回 lastChar
     *
     * @param lastNo   当前编号
     * @param lastChar 末位不是数字或字母时返回的值
     * @return 生成的编号
     */
    private String nextCode(String lastNo, String lastChar) {
        // An empty code takes the '>' placeholder, which is neither digit nor letter, so it falls
        // through to return lastChar; this is what ends the recursion.
        char currentChar = lastNo.isEmpty() ? '>' : lastNo.charAt(lastNo.length() - 1);
        Regex checker = new Regex("[a-z||A-Z]");
        // Example "A009": '9'+1 is ':', which fails both tests, so the result is nextCode("A00",
        // "1") followed by '0', and "A00" becomes "A01", giving "A010".
        if (Character.isDigit(currentChar) || checker.matches(String.valueOf(currentChar))) {
            char chart = (char) (currentChar + 1);
            // On overflow the prefix is incremented recursively. A digit passes "1" as fallback,
            // so "99" becomes "1","0","0" = "100". A letter passes the prefix itself, so "Z"
            // becomes "A" and "AZ" becomes "BA".
            if (!Character.isDigit(chart) && !checker.matches(String.valueOf(chart)))
                return BillUtils.concatObjects(new Serializable[]{nextCode(lastNo.substring(0, lastNo.length() - 1), Character.isDigit(currentChar) ? "1" : lastNo.substring(0, lastNo.length() - 1)), Character.isDigit(currentChar) ? '0' : Character.isUpperCase(currentChar) ? 'A' : 'a'});
            else
                return lastNo.substring(0, lastNo.length() - 1) + chart;
        } else
            return lastChar;
    }

    /**
     * Asks the loader for the largest code under categoryId and writes the next one into the code
     * field; runs at start in add mode and again after each category pick.
     */
    private void requestMaxCode() {
        dataLoader.load(new DataCallback() {
            @Override
            public void onDataLoaded(List result, String[] flags, boolean errors) {
                if (!errors) {
                    // Only the first row of the reply is read.
                    String maxCode = (String) ((Map) result.get(0)).get("最大编码");
                    // With no existing code, the code starts at the parent category code plus
                    // "001". Otherwise maxCode is also the fallback, so a code ending in neither
                    // digit nor letter is shown unchanged.
                    if (BillUtils.isEmptyValue(maxCode))
                        custNo.setText(String.format("%s001", ((Map) result.get(0)).get("父类编码")));
                    else
                        custNo.setText(nextCode(maxCode, maxCode));
                }
            }

            @Override
            public void onError(String err, Exception e) {
                DialogUtils.showToast(AddOrEditCustomer.this, err);
            }
        }, 156, 1, categoryId);
    }

    private void bindViews() {
        outStorePriceText = (TextView) findViewById(R.id.outstorepricetext);
        inStoreLabel = (TextView) findViewById(R.id.textView6);
        priceRateLabel = (TextView) findViewById(R.id.textView5);
        outStoreLabel = (TextView) findViewById(R.id.textView15);
        custName = (EditText) findViewById(R.id.custname);
        custNo = (EditText) findViewById(R.id.custno);
        contact = (EditText) findViewById(R.id.contact);
        tel = (EditText) findViewById(R.id.tel);
        address = (EditText) findViewById(R.id.address);
        typeSpinner = (Spinner) findViewById(R.id.type);
        category = (TextView) findViewById(R.id.category);
        priceRateSpinner = (Spinner) findViewById(R.id.pricerate);
        inStorePrice = (EditText) findViewById(R.id.instoreprice);
        outStorePrice = (EditText) findViewById(R.id.outstoreprice);
        telPhone = (EditText) findViewById(R.id.telphone);
        shTel = (EditText) findViewById(R.id.shtel);
        moreInfo = (Button) findViewById(R.id.moreinfo);
        goodsContact = (EditText) findViewById(R.id.goodscontact);
        goodsTel = (EditText) findViewById(R.id.goodstel);
        postCode = (EditText) findViewById(R.id.postcode);
        goodsAddress = (EditText) findViewById(R.id.goodsaddress);
        outPriceRateSpinner = (Spinner) findViewById(R.id.outpricerate);
        expandLayout = (LinearLayout) findViewById(R.id.expandlayout);
        dateTime = (TextView) findViewById(R.id.dateTime);
        location = (TextView) findViewById(R.id.location);
        location.setOnClickListener(this);
        findViewById(R.id.addressLayout).setOnClickListener(this);

        // Every view in the extra-details panel is looked up here while the panel is still
        // attached, because onCreate removes it only after populateForm.
        bundle = getIntent().getExtras();
        // Posted so the spinner has been laid out and has a height to copy; read straight away,
        // the height would still be zero.
        category.post(() -> syncCategoryHeight());
        // When the field loses focus, an empty value or one above 10000 is replaced with the
        // ten_thousands string resource, and the out-store field below follows the same rule;
        // submit checks the 10000 limit again.
        inStorePrice.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && (inStorePrice.getText().toString().isEmpty() || AppUtils.toBigDecimal(inStorePrice.getText().toString()).doubleValue() > 10000))
                inStorePrice.setText(R.string.ten_thousands);
        });

        outStorePrice.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && (outStorePrice.getText().toString().isEmpty() || AppUtils.toBigDecimal(outStorePrice.getText().toString()).doubleValue() > 10000))
                outStorePrice.setText(R.string.ten_thousands);
        });

        // Assumes extras are present; a "类型" extra containing "客户" shows the goods-address block.
        if (bundle.getString("类型", "").contains("客户"))
            this.findViewById(R.id.goodsaddres).setVisibility(View.VISIBLE);
    }

    /**
     * Maps spinner positions to rate codes: 0–10 stay the same, 11→21, 12→24, 13→25, anything else
     * →0; spinnerIndexFromCode below reverses it, so code 22 maps back to position 0.
     */
    private int codeFromSpinnerIndex(int index) {
        return index <= 10 ? index : index == 11 ? 21 : index == 12 ? 24 : index == 13 ? 25 : 0;
    }

    private int spinnerIndexFromCode(int code) {
        return code <= 10 ? code : code == 21 ? 11 : code == 24 ? 12 : code == 25 ? 13 : 0;
    }

    private void populateForm() {
        Date dt = null;
        typeAdapter = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.customer_type));
        ArrayAdapter inPriceAdapter = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.price_rate));
        ArrayAdapter outPriceAdapter = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.price_rate));
        typeSpinner.setAdapter(typeAdapter);

        // Looks the goods-address view up through expandLayout, since the panel may be detached
        // and then the activity lookup would not find it.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                type = (String) typeAdapter.getItem(position);

                // Position 0 shows only out-store pricing and the goods address; position 1,
                // chosen for "供应商" records, shows only in-store pricing and hides the goods
                // address; any other position shows both.
                if (position == 0) {
                    setPriceVisibility(View.GONE, View.VISIBLE);
                    expandLayout.findViewById(R.id.goodsaddres).setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    setPriceVisibility(View.VISIBLE, View.GONE);
                    expandLayout.findViewById(R.id.goodsaddres).setVisibility(View.GONE);
                } else {
                    setPriceVisibility(View.VISIBLE, View.VISIBLE);
                    expandLayout.findViewById(R.id.goodsaddres).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        priceRateSpinner.setAdapter(inPriceAdapter);
        outPriceRateSpinner.setAdapter(outPriceAdapter);
        // These listeners store only raw positions; the rate code is worked out at submit time.
        priceRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                inStorePriceCode = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        outPriceRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                outStorePriceCode = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        moreInfo.setOnClickListener(this);

        // The extra defaults to false, so an intent without "isaddnew" opens in edit mode.
        if (!getIntent().getBooleanExtra("isaddnew", false)) {
            isAddNew = false;
            // Every later read uses fixed indexes into this array, e.g. columns[3] for the type
            // and columns[20]/[21] for the in/out rate codes, so the extra must list the columns
            // in that order.
            columns = bundle.getStringArray("keyword");
            custName.setText(bundle.getString("名称"));
            custNo.setText(bundle.getString("编码"));
            category.setText(bundle.getString(columns[17]));
            contact.setText(bundle.getString(columns[4]));
            tel.setText(bundle.getString(columns[5]));
            address.setText(bundle.getString(columns[7]));
            goodsAddress.setText(bundle.getString(columns[12]));
            postCode.setText(bundle.getString(columns[15]));
            goodsContact.setText(bundle.getString(columns[11]));
            goodsTel.setText(bundle.getString(columns[13]));
            telPhone.setText(bundle.getString(columns[6]));
            shTel.setText(bundle.getString(columns[14]));
            locationId = (AppUtils.toInt(bundle.getString("所属地区ID")));
            location.setText(bundle.getString("所属地区"));

            // The category id is kept at 0 when its column is blank.
            if (!"".equals(bundle.getString(columns[16]))) {
                if (!isAddNew)
                    categoryId = AppUtils.toInt(bundle.getString(columns[16]));
            }
            // The type column picks the spinner position and which price fields are loaded: a
            // supplier loads only in-store, "两者" loads both, anything else only out-store.
            if ("供应商".equals(bundle.getString(columns[3]))) {
                typeSpinner.setSelection(1);
                int index = AppUtils.toInt(bundle.getString(columns[20]));
                inStorePrice.setText(bundle.getString(columns[22]));
                priceRateSpinner.setSelection(spinnerIndexFromCode(index));
            } else if (String.valueOf(bundle.getString(columns[3])).contains("两者")) {
                typeSpinner.setSelection(2);
                outStorePrice.setText(bundle.getString(columns[23]));
                int index = AppUtils.toInt(bundle.getString(columns[21]));
                outPriceRateSpinner.setSelection(spinnerIndexFromCode(index));
                inStorePrice.setText(bundle.getString(columns[22]));
                index = AppUtils.toInt(bundle.getString(columns[20]));
                priceRateSpinner.setSelection(spinnerIndexFromCode(index));
            } else {
                outStorePrice.setText(bundle.getString(columns[23]));
                int index = AppUtils.toInt(bundle.getString(columns[21]));
                outPriceRateSpinner.setSelection(spinnerIndexFromCode(index));
            }

            // Stored as "longitude,latitude", the same order submit writes, e.g. "116.4,39.9"
            // gives LatLng(39.9, 116.4).
            String latLngStr = bundle.getString("经纬度", "");
            if (!latLngStr.isEmpty()) {
                String[] latLngArray = latLngStr.split(",");
                latLng = new LatLng(Double.parseDouble(latLngArray[1]), Double.parseDouble(latLngArray[0]));
            }

            // An empty or unparsable creation date falls back to today; only the date part is
            // shown.
            String dateTimeStr = bundle.getString("建档日期", "");

            if (!dateTimeStr.isEmpty())
                try {
                    dt = BillUtils.dateTimeFormat.parse(dateTimeStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            if (dt == null)
                dt = new Date();
        } else {
            // The category becomes clickable only in add mode, so an existing record's category
            // cannot be changed here.
            dt = new Date();
            category.setOnClickListener(this);
            requestMaxCode();
        }

        dateTime.setText(BillUtils.dateFormat.format(dt));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each picker is started with request code 0 and identified on return by its result code,
        // which matches the "callno" sent: 77 for the category, 196 for the region.
        if (id == R.id.category) {
            Intent intent = new Intent(this, CustTypeChoose.class);
            intent.putExtra("title", "往来单位");
            intent.putExtra("callno", 77);
            startActivityWithResult(intent, 0);
        } else if (id == R.id.location) {
            Intent intent = new Intent(this, EDchoiceActivility.class);
            intent.putExtra("title", "地区选择");
            intent.putExtra("callno", 196);
            startActivityWithResult(intent, 0);
        } else if (id == R.id.moreinfo) {
            // Toggles the panel by detaching it or putting it back as the third child of the
            // button's parent, and the button text tracks the state.
            if (expandLayout.getParent() != null) {
                ((ViewGroup) expandLayout.getParent()).removeView(expandLayout);
                moreInfo.setText("显示更多");
            } else {
                ((ViewGroup) moreInfo.getParent()).addView(expandLayout, 2);
                moreInfo.setText("收起");
            }
        } else if (id == R.id.addressLayout) {
            // Opens the map picker in a fragment host, seeded with the current point and address
            // text; it is expected to return result -1 with a PoiInfo under "location".
            Intent intent = new Intent(this, BaseFragmentActivity.class);
            intent.putExtra("className", LocationPickerFragment.class.getCanonicalName());
            if (latLng != null)
                intent.putExtra("latLng", latLng);
            intent.putExtra("address", address.getText().toString());
            startActivityWithResult(intent, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base-class flags and title are set before the views are bound, and the loader is
        // created before populateForm so that add mode can request a code at once.
        super.onCreate(savedInstanceState);
        actionIconRes = R.drawable.ic_baseline_check_32_white;
        filterVisible = false;
        titleText = getIntent().getStringExtra("title");
        titleClickable = false;
        actionVisible = true;
        dataLoader = PriceSourceFactory.create(this, 1);
        bindViews();
        // The panel is detached after the form is filled, so it starts collapsed, matching the
        // "显示更多" state of the toggle.
        populateForm();
        ((ViewGroup) expandLayout.getParent()).removeView(expandLayout);
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);

        // Branches on result code, not request code; any other result, such as a cancel, is
        // ignored.
        switch (resultCode) {
            // Map picker result: replaces both the stored point and the address text.
            case -1: {
                PoiInfo poiInfo = (PoiInfo) data.getParcelableExtra("location");
                latLng = poiInfo.location;
                address.setText(poiInfo.address);
                break;
            }

            // A new category needs a new code, so the next code is requested again with the new
            // id.
            case 77:
                category.setText(data.getStringExtra("名称"));
                categoryId = AppUtils.toInt(data.getStringExtra("往来单位ID"));
                requestMaxCode();
                break;

            case 196:
                location.setText(data.getStringExtra("名称"));
                locationId = AppUtils.toInt(data.getStringExtra("s_id"));
                break;
        }
    }

    @Override
    protected void initToolbar() {
        toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
    }

    @Override
    protected void onActionViewClicked() {
        String no = custNo.getText().toString().trim();
        String name = custName.getText().toString().trim();
        String cont = contact.getText().toString();
        String _tel = tel.getText().toString();
        String _address = address.getText().toString();

        // Checks run in order and stop at the first failure: name, then category, then the rule
        // that any goods tel, post code or goods contact requires a goods address.
        if (TextUtils.isEmpty(name)) {
            DialogUtils.showToast(this, "名称不能为空！");
        } else if (TextUtils.isEmpty(category.getText().toString())) {
            DialogUtils.showToast(this, "请先选择所属分类！");
        } else {
            if (BillUtils.isEmptyValue(goodsAddress.getText().toString()) && !(BillUtils.isEmptyValue(goodsTel.getText().toString()) &&
                    BillUtils.isEmptyValue(postCode.getText().toString()) && BillUtils.isEmptyValue(goodsContact.getText().toString()))) {
                DialogUtils.showToast(this, "请先填写送/收货地址！");
                return;
            }
            // Positional parameter list with no keys: inserting or reordering shifts every later
            // value. An empty price becomes 100, and the record id is -1 for a new record.
            List<Object> params = new ArrayList<>();
            params.add(73);
            params.add(no);
            params.add(name);
            params.add(type);
            params.add(categoryId);
            params.add(codeFromSpinnerIndex(inStorePriceCode));

            // A value above 10000, e.g. "12000", shows a toast and returns without submitting; the
            // partly built list is discarded.
            if (AppUtils.toInt(inStorePrice.getText().toString()) > 10000)
                DialogUtils.showToast(this, "入库比率不能超过10000");
            else {
                if (!TextUtils.isEmpty(inStorePrice.getText().toString()))
                    params.add(AppUtils.toBigDecimal(inStorePrice.getText().toString()));
                else
                    params.add(100);

                params.add(codeFromSpinnerIndex(outStorePriceCode));

                if (AppUtils.toInt(outStorePrice.getText().toString()) > 10000)
                    DialogUtils.showToast(this, "出库比率不能超过10000");
                else {
                    if (!TextUtils.isEmpty(outStorePrice.getText().toString()))
                        params.add(AppUtils.toBigDecimal(outStorePrice.getText().toString()));
                    else
                        params.add(100);

                    params.add(cont);
                    params.add(_tel);
                    params.add(_address);
                    params.add(goodsAddress.getText().toString());
                    params.add(postCode.getText().toString());
                    params.add(goodsContact.getText().toString());
                    params.add(goodsTel.getText().toString());

                    if(!isAddNew)
                        params.add(AppUtils.toInt(bundle.getString(columns[0])));
                    else
                        params.add(-1);

                    params.add(telPhone.getText().toString());
                    params.add(shTel.getText().toString());
                    // The upper-cased name is run through CharConverter and sent as an extra field
                    // after the phone numbers.
                    params.add(new CharConverter(this).convert(custName.getText().toString().toUpperCase(Locale.CHINA)));

                    // Written as "longitude,latitude", the order populateForm reads back.
                    if (latLng != null)
                        params.add(BillUtils.concatObjects(new Serializable[]{latLng.longitude, ',', latLng.latitude}));
                    else
                        params.add("");

                    params.add(BaseApplication.getUserID());
                    params.add("Android");
                    params.add(locationId);

                    DataCallback callback = new DataCallback() {
                        @Override
                        public void onDataLoaded(List res, String[] keys, boolean errors) {
                            // The reply message is in the first row under keys[1]. The screen
                            // closes with result -1 only if it contains "成功"; otherwise it stays
                            // open for correction.
                            if (!errors) {
                                Map m = (Map) res.get(0);
                                DialogUtils.showToast(AddOrEditCustomer.this, (isAddNew ? "添加" : "编辑") + m.get(keys[1]));
                                if (((String) m.get(keys[1])).contains("成功")) {
                                    Intent intent = new Intent();
                                    setResult(-1, intent);
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void onError(String err, Exception e) {
                            if (e != null)
                                e.printStackTrace();
                            DialogUtils.showToast(AddOrEditCustomer.this, err);
                        }
                    };
                    dataLoader.submit(callback, params);
                }
            }
        }
    }

    /**
     * Sets the visibility of the four out-store views from out and the four in-store views from
     * in.
     */
    private void setPriceVisibility(int in, int out) {
        outStorePrice.setVisibility(out);
        outStorePriceText.setVisibility(out);
        outStoreLabel.setVisibility(out);
        outPriceRateSpinner.setVisibility(out);

        inStorePrice.setVisibility(in);
        inStoreLabel.setVisibility(in);
        priceRateLabel.setVisibility(in);
        priceRateSpinner.setVisibility(in);
    }

    private void syncCategoryHeight() {
        category.setHeight(typeSpinner.getHeight());
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.addnewcustomer);
    }

    private void onExitConfirm(DialogInterface d, int w) {
        finish();
    }

    /**
     * Does not call super, so back never leaves directly; the screen finishes only when the user
     * confirms the dialog.
     */
    @Override
    public void onBackPressed() {
        DialogUtils.showMessageDialog(this, "信息尚未提交，是否退出当前往来编辑页面?", (d, w) -> onExitConfirm(d, w));
    }
}
