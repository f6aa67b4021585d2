/*
 * Gives each click kind its own single-bit long flag, so kinds combine by OR into one mask. For
 * example, PARTNER | STAFF = 512 | 1024 = 1536. None of these bits overlaps a ShowType bit, so
 * Flag can hold both kinds together.
 */
package entry;

public enum ClickType {
    PARTNER(512L),
    STAFF(1024L),
    STOCK(2048L),
    ACCOUNT(4096L),
    DATE(8192L),
    PRICE(16384L),

    VIP(32768L),
    ADDRESS(65536L),
    TRAY(131072L),

    UNIT(262144L),
    DEPART(524288L),
    ORGANIZED(134217728L),

    // 商品规格
    GOODS(4194304L),
    // 商品串号
    SERIAL(2097152L),
    // 自定义
    CUSTOM(67108864L)
    ;
    private final long flag;

    ClickType(long flag) {
        this.flag = flag;
    }

    public final long getFlag() {
        return flag;
    }
}
