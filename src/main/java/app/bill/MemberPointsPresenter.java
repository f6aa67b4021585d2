/*
 * Works out the points a member card earns for a goods list by querying a remote data source in
 * chunks of 100 lines and summing the results. setMemberCard and setGoodsList must be called
 * before submit. submit checks both, computes the bill totals, then fetches the chunks one after
 * another. It reads the 积分 value from each reply and adds them up. The sum goes to onPointsReady,
 * and any error message goes to showMessage, both supplied by subclasses.
 */
package app.bill;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.SqlDataResponse;

import flow.EnvProvider;
import flow.FlowWarp;

import app.util.AppUtils;
import app.util.BillUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlinx.coroutines.flow.Flow;

import app.network.ApiQueryParams;
import app.network.PriceSourceFactory;


import data.DataLoader;

public abstract class MemberPointsPresenter {
    private final DataLoader flowSource;
    private final EnvProvider envProvider;
    private List goodsList;
    private Map memberCard;
    /**
     * Set by submit and read by buildPointsFlow, so querying requires submit to have run first.
     */
    private Map billTotals;


    public MemberPointsPresenter(EnvProvider envProvider) {
        this.envProvider = envProvider;
        this.flowSource = PriceSourceFactory.create(envProvider,1);
    }

    /**
     * Requires startIndex < endIndex. fetchChunk meets this because submit rejects an empty list;
     * 250 goods give [0,100), [100,200) and [200,250).
     */
    private FlowWarp buildPointsFlow(int startIndex, int endIndex) {
        if (startIndex >= endIndex) {
            throw new IllegalStateException(
                    String.format(Locale.CHINA, "下标错误%d to %d", startIndex, endIndex)
            );
        }


        // The parameters are sent in this order: order type, card number, net amount, point money,
        // goods string and user id.
        List params = new ArrayList();
        params.add(memberCard.get("ordertypeid"));
        params.add(memberCard.get("memcardno"));

        // Net amount is the tax-inclusive bill total minus the card's preferential value.
        BigDecimal bigDecimal = ((BigDecimal)
                billTotals.get("incTaxmoney")).subtract(AppUtils.toBigDecimal(memberCard.get("preferential")));

        params.add(bigDecimal);
        params.add(AppUtils.toBigDecimal(memberCard.get("pointmoney")).doubleValue());


        StringBuilder builder = new StringBuilder();
        for (int i = startIndex; i < endIndex; i++) {

            MapBackedItem item = (BillItem) goodsList.get(i);

            BigDecimal qty = AppUtils.toBigDecimal(item.get("数量"));
            BigDecimal scale = AppUtils.toBigDecimal(item.get("换算率"));

            BigDecimal amount = qty.multiply(scale);

            // Skips gift lines, lines with a negative ListID, and lines whose base quantity is not
            // positive. For example, qty 2 × rate 6 gives 12, which is kept.
            if (AppUtils.toBoolean(item.get("赠品")) || AppUtils.toInt(item.get("ListID")) < 0
                    || amount.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            // Each kept line becomes id,gift,amount,special,base-qty, and lines are joined with
            // semicolons.
            builder.append(item.get("商品ID"));
            builder.append(",");
            builder.append(AppUtils.toBoolean(item.get("赠品")) ? "1" : "0");
            builder.append(",");
            builder.append(AppUtils.formatAmountScale(item.get("含税金额"), BillUtils.priceScale));
            builder.append(",");
            // The special flag is 1 when the 特价 field contains 特价; a null field counts as empty,
            // giving 0.
            builder.append(!BillUtils.nullToEmpty(item.get("特价")).contains("特价") ? "0" : "1");
            builder.append(",");
            builder.append(AppUtils.formatAmountScale(amount, BillUtils.amountScale));
            builder.append(";");
        }

        if (builder.length() > 0) {
            // Removes the trailing semicolon; if no line was kept, the goods string stays empty.
            builder.deleteCharAt(builder.length() - 1);
        }

        params.add(builder.toString());
        params.add(BaseApplication.getUserID());

        String key = BaseApplication.getUID() + "/" + BaseApplication.getBookName();
        // The cache key is uid/book name, and 303 selects the query on the data source.
        return flowSource.load(key, 303, new ApiQueryParams(params));
    }


    public void submit() {
        if (memberCard == null) {
            showMessage("会员卡为空，请先选择会员卡");
            return;
        }

        if (goodsList == null || goodsList.size() == 0) {
            showMessage("商品为空，请先选择商品");
            return;
        }

        billTotals = AppUtils.sumOrderTotals(goodsList);
        // Goods are queried in chunks of 100 and the points are summed up
        int chunks = goodsList.size() / 100 + (goodsList.size() % 100 == 0 ? 0 : 1);
        MemberPointsPresenter presenter = this;

        // concatMap runs the chunks in order, one at a time, and reduce adds their points. At
        // least one chunk always exists, so reduce has something to fold.
        FlowWarp.fromRange(0, chunks)
                .concatMap(this::fetchChunk)
                .map(response -> extractPoints((SqlDataResponse) response))
                .reduce((acc, item) -> sumPoints((Double) acc, (Double) item))
                .subscribe(
                        envProvider.getInnerLifecycle(),
                        points -> onPointsReady((Double) points),
                        error -> presenter.handleError((Throwable) error)
                );
    }

    private Flow fetchChunk(Integer chunkIndex) {
        int start = chunkIndex * 100;
        // The last chunk is clipped to the list size.
        int end = Math.min(chunkIndex * 100 + 100, goodsList.size());
        return buildPointsFlow(start, end);
    }

    private static Double extractPoints(SqlDataResponse response) {
        // Only the first row of each reply is read.
        Map data = (Map) response.toMapList().get(0);
        return AppUtils.toBigDecimal(data.get("积分")).doubleValue();
    }

    private static Double sumPoints(Double acc, Double item) {
        return acc + item;
    }

    private void handleError(Throwable error) {
        showMessage(error.getMessage());
    }

    public abstract void showMessage(String message);
    public abstract void  onPointsReady(double points);
    public void setGoodsList(List goodsList) {
        this.goodsList = goodsList;
    }
    public void setMemberCard(Map member) {
        memberCard = member;
    }

}
