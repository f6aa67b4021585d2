/*
 * Shows one membership card's details, taken from the map carried in the launching intent under
 * "iteminfo". onCreate binds the text views and starts a BillLoader, and only its callback fills
 * them. Each line joins a label, a colon and the card map's value. The stored balance and the
 * total spend are formatted only when the loaded permission map grants amount viewing, and are
 * shown as "***" otherwise.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.MapParcelable;

import java.io.Serializable;
import java.util.Map;

public class MemberShipDetail extends BaseActivity {
    /**
     * These views are bound in onCreate before the loader starts, so showCardInfo can rely on them
     * being set.
     */
    TextView cardNoText;
    TextView cardTypeIdText;
    TextView cardTypeText;
    TextView validityText;
    TextView holderText;
    TextView discountText;
    TextView pointsText;
    TextView storedBalanceText;
    TextView shopCountText;
    TextView shopAmountText;

    /**
     * If the extra is missing or is not a MapParcelable, nothing is written and every view keeps
     * its layout text.
     */
    private void showCardInfo(BillLoader.PermissionMap permissions) {
        Parcelable parcelableExtra = getIntent().getParcelableExtra("iteminfo");
        if (parcelableExtra instanceof MapParcelable) {
            MapParcelable mapParcelable = (MapParcelable) parcelableExtra;
            Map<String, Serializable> cardMap = mapParcelable.getMap();
            cardNoText.setText(BillUtils.concatObjects(new Serializable[]{"会员卡卡号", ':', cardMap.get("卡号")}));
            cardTypeIdText.setText(BillUtils.concatObjects(new Serializable[]{"会员卡名称", ':', cardMap.get("名称")}));
            cardTypeText.setText(BillUtils.concatObjects(new Serializable[]{"会员卡类型", ':', cardMap.get("会员卡类型")}));
            validityText.setText(BillUtils.concatObjects(new Serializable[]{"有效期", ':', cardMap.get("有效期")}));
            holderText.setText(BillUtils.concatObjects(new Serializable[]{"持卡人", ':', cardMap.get("持卡人")}));
            discountText.setText(BillUtils.concatObjects(new Serializable[]{"有效折扣", ':', cardMap.get("有效折扣")}));
            pointsText.setText(BillUtils.concatObjects(new Serializable[]{"有效积分", ':', cardMap.get("有效积分")}));
            // Amounts are masked unless the user may view them
            storedBalanceText.setText(BillUtils.concatObjects(new Serializable[]{"储值余额", ':', permissions.get("查看金额权限").booleanValue() ? AppUtils.formatAmount(cardMap.get("储值余额")) : "***"}));
            shopCountText.setText(BillUtils.concatObjects(new Serializable[]{"累计消费次数", ':', cardMap.get("累计消费次数")}));
            // This uses the same permission key as the balance line, so both amounts are either
            // shown or masked together.
            shopAmountText.setText(BillUtils.concatObjects(new Serializable[]{"累计消费金额", ':', permissions.get("查看金额权限").booleanValue() ? AppUtils.formatAmount(cardMap.get("累计消费金额")) : "***"}));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.actionVisible = false;
        this.titleClickable = false;
        this.titleText = "会员卡详情";
        // These lookups need the layout from setContentLayout to be inflated already, or they
        // return null.
        cardNoText = findViewById(R.id.cardno);
        cardTypeIdText = findViewById(R.id.cardtypeid);
        cardTypeText = findViewById(R.id.cardtype);
        validityText = findViewById(R.id.time);
        holderText = findViewById(R.id.cardhost);
        discountText = findViewById(R.id.discount);
        pointsText = findViewById(R.id.point);
        storedBalanceText = findViewById(R.id.cardmoney);
        shopCountText = findViewById(R.id.shoptime);
        shopAmountText = findViewById(R.id.shopmoney);
        // The card is filled only when permissions arrive, because amount masking depends on them.
        new BillLoader(this, "ordergoods").load(permissions -> {
            showCardInfo(permissions);
        });
    }

    @Override
    protected void initToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Registering the toolbar as the action bar lets the inherited title settings show on it.
        setSupportActionBar(this.toolbar);
    }

    @Override
    protected void setContentLayout() {
        // This layout must contain every view id that onCreate and initToolbar look up.
        setContentView(R.layout.activity_membership_detail);
    }
}
