/*
 * A plain value holder in the shape of a LiveData: the supplier gives the first value, setValue
 * replaces it on the calling thread and postValue replaces it on the main thread.
 */
package live.videosdk.rtc.android.lib.lv;

import java.util.function.Supplier;

import live.videosdk.rtc.android.Singleton;

public class SupplierMutableLiveData<T> {
    private volatile T value;

    public SupplierMutableLiveData(Supplier<T> supplier) {
        this.value = supplier.get();
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void postValue(T value) {
        Singleton.getMainHandler().post(() -> setValue(value));
    }
}
