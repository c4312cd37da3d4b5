/*
 * Read-only access to six per-session crash files, each fetched by its own getter with no
 * arguments.
 */
package app.nativecrash;

import java.io.File;

/**
 * The files the native crash component writes for one session. Any of them may be null.
 */
public interface NativeFileProvider {

  File getBinaryImagesFile();

  File getMetadataFile();

  File getSessionFile();

  File getAppFile();

  File getDeviceFile();

  File getEventsFile();
}
