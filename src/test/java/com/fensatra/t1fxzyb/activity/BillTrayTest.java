package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bill.BillData;
import app.bill.BillItem;
import app.util.PrefsHelper;

/** Trays of a stock bill (a transfer, StockBillPresenter): a row takes its goods' default tray in the warehouse (Call 113). */
@RunWith(RobolectricTestRunner.class)
public class BillTrayTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // the user's in-warehouse keeps its goods on trays (in_hw, as DefultOrderSet saves it)
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("defultset",
                "{handin:'王明',handinid:1,depart:'销售部',departid:2,outstore:'主仓库',outstoreid:1,instore:'主仓库',"
                        + "instoreid:1,phone:'',tel:'',customeradd:'',customercode:'',purchaseadd:'',purchasecode:'',"
                        + "out_hw:'false',in_hw:'true'}").commit();
    }

    @Test
    public void rowTakesTheDefaultTrayOfTheWarehouseChosenForIt() {
        BillActivity bill = BillHeaderTest.open(LoginTest.logIn(), "ywtjdb");
        BillData data = bill.getPresenter().getBillData();
        BillGoodsTest.pick(bill, 0);
        BillItem cola = (BillItem) data.getList1().get(0);
        // 门店仓 keeps 可口可乐 on A区02架 (the first tray, A区01架, is not its default)
        BillHeaderTest.choose(bill, BillHeaderTest.tapRow(bill, "入库仓库"), EDchoiceActivility.class, 1);
        assertEquals(2, data.getStoreid());
        LoginTest.await(() -> cola.get货位ID1() > 0);
        assertEquals(2, cola.get货位ID1());
        assertEquals("A区02架", cola.get货位名称1());
    }
}
