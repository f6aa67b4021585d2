package app.order;

import android.database.Cursor;

import java.io.Closeable;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class CursorIterable implements Closeable, Iterable, KMappedMarker {
    private int position;
    private final Cursor cursor;
    private final boolean reverse;
    private final boolean hasCurrent;

    public CursorIterable(Cursor cursor, boolean reverse) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        this.cursor = cursor;
        this.reverse = reverse;
        // For an empty cursor the move fails and hasCurrent stays false, so hasNext always returns
        // false.
        this.hasCurrent = reverse ? cursor.moveToLast() : cursor.moveToFirst();
        this.position = reverse ? cursor.getCount() - 1 : 0;
    }


    @Override
    public void close() {
       cursor.close();
    }

    @Override
    public Iterator iterator() {
        final class CursorIterator implements Iterator, KMappedMarker {
            @Override
            public boolean hasNext() {
                if (hasCurrent){
                    final  Cursor cursor= getCursor();
                    // hasNext itself moves to the next row, so calling it twice without next skips
                    // a row. next only returns the already-positioned cursor.
                    final int current=isReverse()?position--:  position++;
                    // Stepping past either end makes moveToPosition return false and ends
                    // iteration. For example, count 3 reversed visits 2, 1, 0 and stops at -1.
                    return  cursor.moveToPosition(current);
                }
                return false;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");

            }

            @Override
            public  Cursor next() {
                return getCursor();
            }
        }
        return new CursorIterator();
    }

    public final boolean isReverse() {
        return reverse;
    }

    public final Cursor getCursor() {
        return cursor;
    }
}
