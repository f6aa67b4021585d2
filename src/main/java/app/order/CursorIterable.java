/*
 * Wraps an Android cursor as a read-only iterable that walks its rows forwards or backwards, and
 * closes the cursor on close. The constructor places the cursor on the first or last row and
 * records whether such a row exists. The iterator moves the shared cursor by position in hasNext
 * and returns that same cursor object from next. Because position is a field of the outer object,
 * every iterator shares it, so a second call to iterator() carries on from where the first one
 * stopped.
 */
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
        // For an empty cursor both moves return false, so hasCurrent is false and iteration yields
        // nothing.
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
            private boolean checked;
            private boolean found;

            @Override
            public boolean hasNext() {
                if (hasCurrent){
                    final  Cursor cursor= getCursor();
                    // hasNext moves to the next row only once until next is called, so calling it
                    // twice without next returns the same answer. next only returns the
                    // already-positioned cursor.
                    if (!checked) {
                        // Forward iteration starts at 0 and visits 0, 1, 2 and so on. Reverse
                        // iteration with a count of 3 visits 2, 1, 0 and then -1, where
                        // moveToPosition returns false and iteration ends.
                        final int current=isReverse()?position--:  position++;
                        found = cursor.moveToPosition(current);
                        checked = true;
                    }
                    return  found;
                }
                return false;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");

            }

            @Override
            public  Cursor next() {
                // next does not move the cursor, so the caller must read the row's columns before
                // calling hasNext again.
                checked = false;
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
