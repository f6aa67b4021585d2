/*
 * Gives coroutine context elements a base that stores their key and forwards fold, get, minusKey
 * and plus to the Element default implementations, so a subclass only has to pass a key to the
 * constructor. The key is checked non-null at construction and returned unchanged by getKey, which
 * the default lookups compare against.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractContextElement implements Element {

    @NotNull
    private final Key key;

    public AbstractContextElement(@NotNull Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, @NotNull Function2<? super R, ? super Element, ? extends R> operation) {
        return Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public <E extends Element> E get(@NotNull Key<E> key) {
        // Returns this element cast to E when key equals getKey(), otherwise null.
        return Element.DefaultImpls.get(this, key);
    }

    @Override
    @NotNull
    public Key getKey() {
        return this.key;
    }

    @Override
    @NotNull
    public CoroutineContext minusKey(@NotNull Key key) {
        return Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    @NotNull
    public CoroutineContext plus(@NotNull CoroutineContext context) {
        return Element.DefaultImpls.plus(this, context);
    }
}
