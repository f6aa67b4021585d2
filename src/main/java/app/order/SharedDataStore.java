package app.order;

import android.os.Bundle;

import app.bill.BillData;

import java.util.ArrayList;
import java.util.List;

/**
 * The account block of a payload (D_Data2): one row per account line of the bill, built from the
 * first row template. Lines with a negative ListID are sent too, so that the server drops them.
 */
public final class SharedDataStore extends ReportTable {
    public SharedDataStore(String name, Bundle dataBundle) {
        super(name, dataBundle);
    }

    @Override
    public void buildRows() {
        BillData bill = new BillData(getDataBundle());
        List accounts = bill.containsKey("accountList") ? bill.getAccountList() : new ArrayList();
        if (!getRowList().isEmpty()) {
            fillValues(getJsonRows(), accounts, (JsonArrayElement) getRowList().get(0));
        }
    }
}
