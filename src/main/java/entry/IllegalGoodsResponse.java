/*
 * An ArrayList of IllegalGoodsResponseItem whose Object-typed lookup and removal methods check the
 * argument's type first. A non-item argument returns false or -1 without searching. An item is
 * passed to the typed overload, which calls the ArrayList method. size and removeAt likewise route
 * to getSize and super.remove(int).
 */
package entry;

import java.util.ArrayList;

public final class IllegalGoodsResponse extends ArrayList<IllegalGoodsResponseItem> {
    public boolean contains(IllegalGoodsResponseItem element) {
        // The cast to Object selects ArrayList.contains(Object), which compares with equals.
        // Calling this.contains instead would go through the Object override and loop back here.
        return super.contains((Object)element);
    }

    public int indexOf(IllegalGoodsResponseItem element) {
        return super.indexOf((Object)element);
    }

    public int lastIndexOf(IllegalGoodsResponseItem element) {
        return super.lastIndexOf((Object)element);
    }

    public final IllegalGoodsResponseItem removeItem(int index) {
        // Both removeItem and removeAt return the removed element and throw
        // IndexOutOfBoundsException for an index outside 0 to size-1.
        return this.removeAt(index);
    }

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof IllegalGoodsResponseItem)) {
            return false;
        } else {
            return this.contains((IllegalGoodsResponseItem)element);
        }
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof IllegalGoodsResponseItem)) {
            return -1;
        } else {
            return this.indexOf((IllegalGoodsResponseItem)element);
        }
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof IllegalGoodsResponseItem)) {
            return -1;
        } else {
            return this.lastIndexOf((IllegalGoodsResponseItem)element);
        }
    }

    public boolean remove(IllegalGoodsResponseItem element) {
        return super.remove((Object)element);
    }

    @Override
    public final boolean remove(Object element) {
        if (element instanceof IllegalGoodsResponseItem) {
            return this.remove((IllegalGoodsResponseItem)element);
        } else {
            return false;
        }
    }

    public int getSize() {
        return super.size();
    }

    public IllegalGoodsResponseItem removeAt(int index) {
        return (IllegalGoodsResponseItem)super.remove(index);
    }

    @Override
    public final int size() {
        // getSize calls super.size(), so this pair of methods does not recurse.
        return this.getSize();
    }
}
