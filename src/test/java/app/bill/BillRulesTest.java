package app.bill;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import app.order.ExpressionParser;

/** The rules the bill pages rest on: the two formula engines and the price chain of a goods row. */
@RunWith(RobolectricTestRunner.class)
public class BillRulesTest {

    /** Reads formula variables from a map. */
    private static SettingsProvider values(Map<String, Object> map) {
        return new SettingsProvider() {
            @Override
            public Object getValue(String key, int defaultValue) {
                return map.get(key);
            }

            @Override
            public kotlin.Pair getSetting(String key, int defaultValue) {
                return SettingsProvider.Defaults.getSettingDefault(this, key, defaultValue);
            }
        };
    }

    private static Object eval(String formula, Map<String, Object> map) {
        return new FormulaParser(formula, values(map)).evaluate();
    }

    @Test
    public void columnFormulasComputeCompareBranchAndSolveBackwards() {
        Map<String, Object> row = new HashMap<>();
        row.put("单价", 2.5);
        row.put("数量", 4);
        row.put("税率", 13);
        row.put("invoice", 1);
        assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) eval("[单价]*[数量]", row)));
        assertEquals(0, new BigDecimal("2.825").compareTo((BigDecimal) eval("[单价]*(100+【税率】)/100", row)));
        assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) eval("1+2*3", row)));
        assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) eval("7-2-1", row)));
        assertEquals(10L, eval("if([invoice]==1) 10 else 20", row));
        assertEquals(20L, eval("if([invoice]!=1) 10 else 20", row));
        assertEquals(true, eval("[数量]>3 && [单价]<3", row));
        assertEquals(false, eval("[数量]>=5 || 'a'!='a'", row));
        // the amount 20 asks for a quantity of 8 at this price
        assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) new FormulaParser("[单价]*[数量]", values(row)).reverse(20, "数量")));
        // a formula that cannot be worked out gives the column's default
        assertEquals("-", new FormulaCalDelegate("[单价]*", "金额", new BillItem(new HashMap<>()), values(row), "-").calculate());
    }

    @Test
    public void payloadExpressionsKeepPrecedenceBracketsAndFallBacks() {
        Map<String, Object> row = new HashMap<>();
        row.put("数量", "3");
        row.put("换算率", "12");
        row.put("金额", "100");
        row.put("折后金额", "85.5");
        assertEquals(0, new BigDecimal(36).compareTo((BigDecimal) new ExpressionParser("数量*换算率", row::get).evaluate()));
        assertEquals(0, new BigDecimal("14.5").compareTo((BigDecimal) new ExpressionParser("金额-折后金额", row::get).evaluate()));
        assertEquals(0, new BigDecimal(9).compareTo((BigDecimal) new ExpressionParser("(1+2)*3", row::get).evaluate()));
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) new ExpressionParser("7-(2-1)", row::get).evaluate()));
        assertEquals(new BigDecimal("0.66666667"), new ExpressionParser("2/3", row::get).evaluate());
        // "a?:b" takes a when the row has it, else b
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) new ExpressionParser("数量?:换算率", row::get).evaluate()));
        assertEquals(0, new BigDecimal(12).compareTo((BigDecimal) new ExpressionParser("赠品数量?:换算率", row::get).evaluate()));
    }

    /** Types text into a number field bound to the row's key and leaves the field, as on the goods page. */
    private static void type(BillItem item, String key, String text) {
        android.widget.EditText field = new android.widget.EditText(RuntimeEnvironment.getApplication());
        field.setInputType(8194);
        item.bindTextView(key, field, (view, k, value) -> ((android.widget.TextView) view).setText(String.valueOf(value)), null, null, null);
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /** A sales bill row bound to the price chain, as the presenter binds a new row. */
    private static BillItem boundRow(Map<String, Object> permissions) {
        Bundle bundle = new Bundle();
        bundle.putInt("ordertypeid", 1);
        BillData bill = BillData.factory.create(bundle);
        Map<String, Object> map = new HashMap<>();
        map.put("商品ID", 1);
        map.put("名称", "可口可乐");
        map.put("换算率", 1.0);
        BillItem item = new BillItem(map);
        // the row's messages (a refused discount) show on the screen of the bill
        androidx.appcompat.app.AppCompatActivity screen = org.robolectric.Robolectric.buildActivity(
                androidx.appcompat.app.AppCompatActivity.class).get();
        screen.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        item.bindCalculations(screen, 100.0, bill, permissions);
        return item;
    }

    @Test
    public void aRowWorksOutAmountsDiscountAndTaxAndSolvesThePriceFromAnAmount() {
        BillItem item = boundRow(new HashMap<>());
        item.writeValue(null, "数量", "4");
        item.writeValue(null, "单价", "25");
        item.writeValue(null, "折扣", "90");
        item.writeValue(null, "税率", "10");
        assertEquals(100.0, item.get金额(), 1e-9);
        assertEquals(22.5, item.get折后单价(), 1e-9);
        assertEquals(90.0, item.get折后金额(), 1e-9);
        assertEquals(24.75, item.get含税单价(), 1e-9);
        assertEquals(99.0, item.get含税金额(), 1e-9);
        // typing the amount solves the price back: 120 over 4 is 30
        type(item, "金额", "120");
        assertEquals(30.0, item.get单价(), 1e-9);
        assertEquals(108.0, item.get折后金额(), 1e-9);
        // a discount above the bill's limit is refused and the old one stays
        item.writeValue(null, "折扣", "120");
        assertEquals(90.0, item.get折扣(), 1e-9);
    }

    @Test
    public void withReverseDiscountTheDiscountedAmountSolvesTheDiscount() {
        Map<String, Object> permissions = new HashMap<>();
        permissions.put("录入单据时，折后金额改变后自动反算折扣（不勾选此项，则自动反算单价）", true);
        BillItem item = boundRow(permissions);
        item.writeValue(null, "数量", "2");
        item.writeValue(null, "单价", "50");
        item.writeValue(null, "折扣", "100");
        type(item, "折后金额", "80");
        assertEquals(80.0, item.get折扣(), 1e-9);
        assertEquals(50.0, item.get单价(), 1e-9);
        assertEquals(40.0, item.get折后单价(), 1e-9);
    }
}
