/*
 * Operations of a native crash component: opening a session with its metadata, finding its files,
 * and reporting stored crash data and availability.
 */
package app.nativecrash;

import app.session.SessionMetadata;

public interface NativeCrashBridge {

  void openSession(
      String sessionId,
      String generator,
      long startedAtSeconds,
      SessionMetadata metadata);

  NativeFileProvider getFileProvider(String sessionId);

  boolean hasCrashDataForSession(String sessionId);

  boolean isAvailable();
}
