/*
 * Immutable record of three strings, set once in the constructor and read through public final
 * fields.
 */
package app.session;

/**
 * What a crash session records of the app, the operating system and the device when it opens.
 */
public final class SessionMetadata {

  public final String app;
  public final String os;
  public final String device;

  public SessionMetadata(String app, String os, String device) {
    this.app = app;
    this.os = os;
    this.device = device;
  }
}
