/*
 * Field converter that evaluates its key as an expression against the supplied data and runs the
 * result through the inherited converter. It rounds that result half-up to the configured scale
 * and returns it as a Double after two size checks.
 */
package app.order;

import app.util.AppUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kotlin.jvm.internal.Intrinsics;

public final class ScaledDoubleField extends ObjectConvert {
    private final int scale;

    public ScaledDoubleField(String key, int scale) {
        super(key);
        Intrinsics.checkNotNullParameter(key, "key");
        this.scale = scale;
    }

    @Override
    public Double convert(DataSupply dataSupply) {
        Intrinsics.checkNotNullParameter(dataSupply, "dataSupply");
        double value = (new ExpressionParser(this.getKey(), dataSupply)).evaluate().doubleValue();
        // HALF_UP rounds a trailing 5 away from zero. For example, 2.5 at scale 0 gives 3, 2.4
        // gives 2, and 1.25 at scale 1 gives 1.3.
        BigDecimal bd = AppUtils.toBigDecimal(this.getConverter().invoke(value, dataSupply))
                .setScale(this.scale, RoundingMode.HALF_UP);
        // The digit-count check runs first, so a value that fails both checks reports the digits
        // message.
        if (AppUtils.exceedsMaxDigits(bd)) {
            throw new IllegalArgumentException(this.getKey() + " 录入数值+小数位超过系统允许最大位数");
        } else if (AppUtils.checkMaxNumber(bd, null, false)) {
            throw new IllegalArgumentException(this.getKey() + " 录入数值超过系统允许最大值");
        } else {
            return Double.valueOf(bd.doubleValue());
        }
    }
}
