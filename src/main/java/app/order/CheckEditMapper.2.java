package app.order;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

// checkEdit — references enclosing request's account id
final class CheckEditMapper extends Lambda implements Function2 {
    final OrderSubmitRequest orderSubmitRequest;

    CheckEditMapper(OrderSubmitRequest orderSubmitRequest) {
        super(2);
        this.orderSubmitRequest = orderSubmitRequest;
    }

    public final Long checkEdit(long amount, Continuation completion) {
        Intrinsics.checkNotNullParameter(completion, "<anonymous parameter 1>");
        // The account id is read when the mapper runs, not when it is built. An id of 0 forces the
        // result to 0 whatever the amount.
        if (this.orderSubmitRequest.getAccountId() == 0) {
            return 0L;
        }
        return amount;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        return checkEdit(((Number) p1).longValue(), ((Continuation) p2));
    }
}
