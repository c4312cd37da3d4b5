/*
 * A single shared instance routes messages to Logger under the fixed tag "NativeCrash". log writes
 * at debug level and info at info level.
 */
package app.nativecrash;

import com.belritia.common.util.Logger;

/**
 * The native crash component's log, over the app's Logger.
 */
public final class CrashLogger {

  private static final CrashLogger LOGGER = new CrashLogger("NativeCrash");

  private final String tag;

  private CrashLogger(String tag) {
    this.tag = tag;
  }

  public static CrashLogger getLogger() {
    return LOGGER;
  }

  public void log(String msg) {
    Logger.debug(tag, msg);
  }

  public void info(String msg) {
    Logger.info(tag, msg);
  }
}
