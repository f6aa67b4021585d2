/*
 * Presenter that ties a bill's master view and one goods list to itself and reacts when the order
 * date changes. The constructor first passes the goods list to the parent as a one-element marker
 * array. It then registers this presenter on both views, after the Kotlin null checks have passed.
 * onFieldChanged always runs the inherited handling first. Only for the key orderdate does it then
 * register a callback on the bill data that calls updateDueDate.
 */
package app.bill;

import com.fensatra.t1fxzyb.activity.BillActivity;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class BillEventBinder extends BillPresenter5 {



    public BillEventBinder(BillActivity activity, BillData billData, BillActionListener2 masterView, BaseMarker goodsList) {
        super(activity, billData, masterView, new BaseMarker[]{goodsList});
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(billData, "billData");
        Intrinsics.checkNotNullParameter(masterView, "masterView");
        Intrinsics.checkNotNullParameter(goodsList, "goodsList");
        masterView.setPresenterView(this);
        goodsList.setPresenterView(this);
    }



    @Override
    public void onFieldChanged(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        super.onFieldChanged(key);
        if (Intrinsics.areEqual(key, "orderdate")) {

            // Refreshes the bill once the order date has been written back
            final class DateChangeCallback extends Lambda implements Function2 {
                DateChangeCallback() {
                    super(2);
                }

                public final void onDateChanged(String changedKey, String value) {
                    // Only the second argument is null-checked, and neither argument is used; the
                    // callback reacts to the event, not to the new value.
                    Intrinsics.checkNotNullParameter(value, "<anonymous parameter 1>");
                    updateDueDate();
                }

                @Override
                public Object invoke(Object first, Object second) {
                    // This is the Function2 entry point that the bill data calls. The casts
                    // require both arguments to be strings, and Unit is returned to satisfy the
                    // Kotlin function type.
                    onDateChanged((String)first, (String)second);
                    return Unit.INSTANCE;
                }
            }

            // A fresh callback is registered on every orderdate change, under the same key that
            // triggered it.
            this.getBillData().after("orderdate", new DateChangeCallback());
        }
    }
}
