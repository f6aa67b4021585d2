/*
 * Collects string constants named for settings; the class cannot be instantiated and only supplies
 * these values.
 */
package entry;

public final class SettingKeys {
    private SettingKeys() {}
    /**
     * Names and values differ, e.g. ZT_NAME is "Ztcode" and GRANT_NO is "telnumber", so use the
     * constant rather than retyping its value.
     */
    public static final String DB_NAME = "Ztname";
    public static final String ZT_FILE = "DataBaseFile";
    public static final String ZT_NAME = "Ztcode";
    public static final String ZT_TEXT = "ZtNumber";
    public static final String SERVICE_ADD = "neturladd";
    public static final String USER_ID = "UserId";
    public static final String USER_NAME = "username";
    /**
     * The value is spelled "remamber", and anything matching it must use exactly that string.
     */
    public static final String REMEMBER = "remamber";
    public static final String PASSWORD = "password";
    public static final String GRANT_NO = "telnumber";
    public static final String DEMO = "demo";
    public static final String OFFLINE = "offlinemode";
    public static final String UID = "Uid";
    public static final String DEFAULT_NUMBER = "defaultnum";
    // 是否多图显示
    public static final String SHOWN_PICS = "goodspicmode";
    // 是否显示库存
    public static final String SHOWN_STOCK_NUM = "showstock";
    // 是否显示可用数量
    public static final String SHOWN_AVAIL_NUM = "isshowvail";
    // 自动合并商品
    public static final String MERGE_GOODS = "automerge";
    // 云打印
    public static final String CLOUD_PRINT = "cloud_print";
}
