/*
 * Callback contract: whenAvailable takes a DeferredHandler, whose handle receives a DeferredValue
 * that get reads.
 */
package app.deferred;

/**
 * A dependency that may arrive later. The caller hands it in.
 */
public interface DeferredProvider<T> {

  /** Called with the value once it is available: at once if it already is. */
  interface DeferredHandler<T> {
    void handle(DeferredValue<T> value);
  }

  void whenAvailable(DeferredHandler<T> handler);
}
