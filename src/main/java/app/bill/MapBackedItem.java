/*
 * Wraps a bill row's backing Map. The map goes both to the BillRow constructor and into a field
 * that getMap returns. Every RangeChecker check is forwarded to the static method of the same name
 * in RangeChecker.Helpers, with this item as the first argument, so the behaviour of those checks
 * lives in the helpers.
 */
package app.bill;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public abstract class MapBackedItem extends BillRow implements RangeChecker {
    private final Map map;

    public MapBackedItem(Map map) {
        super(map);
        // The null check runs only after super(map), so a null map reaches BillRow before it is
        // rejected here.
        Intrinsics.checkNotNullParameter(map, "map");
        this.map = map;
    }

    public final Map getMap() {
        return this.map;
    }

    @Override
    public boolean isEnabled(int i) {
        return RangeChecker.Helpers.isEnabled(this, i);
    }

    public boolean checkRangeOne(int i, int i2) {
        return RangeChecker.Helpers.checkRangeOne(this, i, i2);
    }

    public boolean checkRangeTwo(int i) {
        return RangeChecker.Helpers.checkRangeTwo(this, i);
    }

    public boolean checkRangeThree(int i, int i2) {
        return RangeChecker.Helpers.checkRangeThree(this, i, i2);
    }

    public boolean checkRangeFour(int i) {
        return RangeChecker.Helpers.checkRangeFour(this, i);
    }

    public boolean checkRangeFive(int i, int i2, boolean z, int i3) {
        return RangeChecker.Helpers.checkRangeFive(this, i, i2, z, i3);
    }

    public boolean checkFlag(BillData billData, int i) {
        return RangeChecker.Helpers.checkFlag(this, billData, i);
    }
}
