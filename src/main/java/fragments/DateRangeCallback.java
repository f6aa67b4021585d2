/*
 * Handles a date range chosen in the partner cost popup by storing the start and end dates on the
 * list, closing the popup, clearing the loaded rows, resetting to page 1 and reloading. invoke is
 * the Kotlin Function3 entry point; it casts its three arguments and always returns Unit.
 */
package fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import app.ui.PopupHelper;

final class DateRangeCallback extends Lambda implements Function3 {

    final PartnerCostList partnerCostList;
    final PopupHelper popupHelper;

    DateRangeCallback(
            PartnerCostList partnerCostList,
            PopupHelper popupHelper
    ) {
        super(3);
        this.partnerCostList = partnerCostList;
        this.popupHelper = popupHelper;
    }

    @Override
    public Object invoke(Object s, Object s2, Object integer) {
        this.onDateChosen((String) s, (String) s2, (Integer) integer);
        return Unit.INSTANCE;
    }

    /**
     * The Integer argument is not used; the order matters because the list must be emptied and the
     * page reset before the reload is requested.
     */
    public final void onDateChosen(String s, String s2, Integer integer) {
        partnerCostList.setStartDate(s);
        partnerCostList.setEndDate(s2);
        popupHelper.dismiss();
        partnerCostList.getAdapter().clearItems();
        partnerCostList.setPage(1);
        PartnerCostList.reloadOf(partnerCostList);
    }

}
