// Stand-in for androidx MutableLiveData (not served here): keeps the last posted value.
package androidx.lifecycle;

public class d_2<T> {
    private volatile T value;

    public void f(T value) {
        this.value = value;
    }
}
