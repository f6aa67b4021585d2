package com.fensatra.t1fxzyb.activity;

/**
 * 超期应收款：销售单据已过信用天数仍未收清的列表（预警），与超期应付款同样显示
 */
public class OutTimeRec extends OutTimePay {

    /** Call 4, the overdue sales bills. */
    @Override
    protected int getCallNo() {
        return 4;
    }
}
