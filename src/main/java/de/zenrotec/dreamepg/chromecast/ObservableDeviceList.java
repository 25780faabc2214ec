/*
 * LiveData whose value is always a list: getValue and getItems return the set value or, before any
 * is set, an internal empty list, never null. addItem and removeItem change that same list in
 * place and set it again so observers are notified.
 */
package de.zenrotec.dreamepg.chromecast;

import android.arch.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

public final class ObservableDeviceList<T> extends MutableLiveData {
    private final List<T> items = new ArrayList<T>();

    @Override
    public Object getValue() {
        return getItems();
    }

    public List<T> getItems() {
        List<T> items = (List<T>) super.getValue();
        return (items != null) ? items : this.items;
    }

    public void addItem(final T item) {
        List<T> items = getItems();
        items.add(item);
        setValue(items);
    }

    public void removeItem(final T item) {
        List<T> items = getItems();
        items.remove(item);
        setValue(items);
    }

}
