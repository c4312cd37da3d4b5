/*
 * Stands in for the native crash component until a deferred provider supplies the real one. The
 * constructor registers a callback that stores the delivered implementation in an atomic
 * reference. Query methods read that reference and answer false, or a no-op file provider, while
 * it is null. Opening a session is instead registered with the provider itself, so it is not
 * dropped before the implementation arrives.
 */
package app.nativecrash;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.deferred.DeferredProvider;
import app.deferred.DeferredValue;
import app.session.SessionMetadata;

public final class DeferredNativeBridge implements NativeCrashBridge {

  /**
   * Shared provider whose getters all return null, handed out while no delegate is set.
   */
  private static final NativeFileProvider noOpFiles = new NoOpNativeFiles();

  /**
   * A reference to an actual implementation of {@link NativeCrashBridge} is kept here once the
   * deferred dependency is available.
   */
  private final AtomicReference<NativeCrashBridge> delegate = new AtomicReference<>(null);

  /** A deferred (possibly unavailable) module to implement runtime functions. */
  private final DeferredProvider<NativeCrashBridge> deferredBridge;

  /**
   * Registers {@link #onNativeAvailable(DeferredValue)} on the deferred provider, to be called
   * once a valid instance is available.
   */
  public DeferredNativeBridge(DeferredProvider<NativeCrashBridge> deferred) {
    deferredBridge = deferred;
    deferredBridge.whenAvailable(this::onNativeAvailable);
  }

  private void onNativeAvailable(DeferredValue<NativeCrashBridge> deferredBridge) {
    CrashLogger.getLogger().log("Crashlytics native component now available.");
    // set replaces any earlier value, and AtomicReference makes it visible to threads calling the
    // query methods.
    delegate.set(deferredBridge.get());
  }

  @Override
  public void openSession(
      String sessionId,
      String generator,
      long startedAtSeconds,
      SessionMetadata metadata) {

    CrashLogger.getLogger().info("Deferring native open session: " + sessionId);
    // Unlike the queries, this call is queued on the provider and runs against the instance it
    // delivers.
    deferredBridge.whenAvailable(
        (deferredBridge) ->
            deferredBridge
                .get()
                .openSession(sessionId, generator, startedAtSeconds, metadata));
  }

  @Override
  public NativeFileProvider getFileProvider(String sessionId) {
    final NativeCrashBridge delegate = this.delegate.get();
    return delegate == null ? noOpFiles : delegate.getFileProvider(sessionId);
  }

  @Override
  public boolean hasCrashDataForSession(String sessionId) {
    NativeCrashBridge n = delegate.get();
    // False until a delegate exists, then whatever the delegate reports.
    return n != null && n.hasCrashDataForSession(sessionId);
  }

  @Override
  public boolean isAvailable() {
    NativeCrashBridge n = delegate.get();
    return n != null && n.isAvailable();
  }

  private static final class NoOpNativeFiles implements NativeFileProvider {

    @Override
    public File getBinaryImagesFile() {
      return null;
    }

    @Override
    public File getMetadataFile() {
      return null;
    }

    @Override
    public File getSessionFile() {
      return null;
    }

    @Override
    public File getAppFile() {
      return null;
    }

    @Override
    public File getDeviceFile() {
      return null;
    }

    @Override
    public File getEventsFile() {
      return null;
    }
  }
}
