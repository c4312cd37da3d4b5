// Stand-in for androidx MutableLiveData (not served here): keeps the last posted value.
package androidx.lifecycle;

public class MutableLiveData<T> {
    private volatile T value;

    /**
     * Observers are never notified, unlike androidx.
     */
    public void postValue(T value) {
        this.value = value;
    }
}
