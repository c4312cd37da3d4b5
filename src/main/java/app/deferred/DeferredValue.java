/*
 * A single accessor, get, returns the wrapped value of type T.
 */
package app.deferred;

/**
 * A value that a {@link DeferredProvider} hands to its handlers once it is available.
 */
public interface DeferredValue<T> {

  T get();
}
