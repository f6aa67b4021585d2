/*
 * Gives each display kind its own single-bit long flag, none of which overlaps a ClickType bit, so
 * Flag can hold both kinds in one mask. For example, MONEY | TAX = 16 | 128 = 144.
 */
package entry;

public enum ShowType {
    NORMAL_TEXT(8L),
    MONEY(16L),
    DISCOUNT(32L),
    NUMBER(64L),
    // 单价显示
    PRICE(1048576L),
    // 时间格式
    DATA(8388608L),
    // 成本价显示
    COST_PRICE(268435456L),
    TAX(128L),
    INT(256L)
    ;

    private final long flag;

    ShowType(long flag) {
        this.flag = flag;
    }

    public final long getFlag() {
        return flag;
    }
}
