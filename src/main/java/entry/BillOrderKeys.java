/*
 * Collects string constants named for bill and order fields in one place. The class cannot be
 * instantiated and has no behaviour. The values mix lower case, camel case and snake case and
 * include one non-ASCII value, so each must be kept exactly as written rather than normalized.
 */
package entry;

public final class BillOrderKeys {
    /**
     * The private constructor blocks instantiation; the class only supplies its constants.
     */
    private BillOrderKeys() {}
    public static final String PARTNER_ID = "partnerid";
    public static final String STAFF_ID = "staffid";
    public static final String ORDER_NO = "orderno";
    /**
     * Constant names and values often differ in spelling, e.g. RE_GET_ORDER_NO is "reGetNo", so
     * refer to a key by its constant instead of retyping its value.
     */
    public static final String RE_GET_ORDER_NO = "reGetNo";
    public static final String ORDER_DATE = "orderdate";
    public static final String ORDER_DATE_TIME = "orderdatetime";
    public static final String ORDER_TYPE_ID = "ordertypeid";
    public static final String PAY_MONEY = "paymoney";
    public static final String POINT_VALUE = "pointvalue";
    public static final String POINT_MONEY = "pointmoney";
    public static final String AGENT_ID = "agentId";
    public static final String AGENT_MONEY = "agentMoney";
    public static final String CARD_PAY_VALUE = "cardpayvalue";
    /**
     * The value is "stock", not "instock", while OUT_STOCK is "outstock"; the two are not
     * symmetric.
     */
    public static final String IN_STOCK = "stock";
    public static final String PRICE_TRACKED = "pricetracked";
    public static final String ACCOUNT = "account";
    public static final String DELIVERY_ADD = "deliveryadd";
    public static final String DELIVERY_PHONE = "deliveryPhone";
    public static final String DELIVERY_MAN = "deliveryman";
    public static final String DELIVERY_MOBILE = "deliveryMobile";
    public static final String NOTES = "notes";
    /**
     * Unlike the others, this value is not ASCII, so anything storing or sending it must handle
     * non-ASCII text.
     */
    public static final String NOTES1 = "备注1";
    public static final String ARRIVE_DATE = "arrivedate";
    public static final String ALREADY_PAY = "alreadypay";
    public static final String BUSS_TYPE = "bussType";
    public static final String ORDER_ID = "orderid";
    public static final String IN_STORE_ID = "storeid";
    public static final String OUT_STOCK = "outstock";
    /**
     * These two values keep an underscore form, unlike most keys here.
     */
    public static final String TAX_TATALMONEY = "tax_tatalmoney";
    public static final String COST_TATALMONEY = "cost_tatalmoney";
    public static final String ACCOUNT_ID = "accountid";
    public static final String COST_SETTLE = "costsettle";
    public static final String COST_SETTLE_ID = "costsettleid";
    public static final String ALREADY_PREPAY = "alreadyprepay";
    public static final String ACCOUNT_LIST = "accountList";
    public static final String ORDER_TYPE_NAME = "ordertypename";
    public static final String PARTNER = "partner";
    public static final String STAFF = "staff";
    public static final String INVOICE = "invoice";
    /**
     * The value "vipCard" differs from VIP_NO's "memcardno", even though both names start with
     * VIP.
     */
    public static final String VIP = "vipCard";
    public static final String VIP_NO = "memcardno";
    public static final String ADDITIONAL = "additional";
    public static final String AGENT = "agent";
    public static final String MANIFEST = "manifest";
    public static final String COST_ACCOUNT = "costaccount";
    public static final String COST_PAYMONEY = "costpaymoney";
    public static final String PRICE_RATE = "pricerate";
    public static final String SETTLE = "settle";
    public static final String BRANCH = "branch";
    public static final String DEPART = "depart";
    public static final String SETTLE_ID = "settleid";
    public static final String STOCK_ID = "stockid";
    public static final String OUT_STOCK_ID = "outstockid";
    public static final String BRANCH_ID = "branchid";
    public static final String DEPART_ID = "departid";
    public static final String AUDIT_ID = "auditid";
    public static final String AUDIT = "audit";
    public static final String PREFERENTAIL = "preferential";
}
