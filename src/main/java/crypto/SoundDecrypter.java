// .sec format: the audio file (a WAV) with every byte XORed with the one-byte KEY below.
package crypto;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a voice's .sec asset into the playable file in the cache.
 */
public class SoundDecrypter {

	/**
	 * XOR with a fixed byte is its own inverse, so the same loop both encodes and decodes, each
	 * byte independently of its position.
	 */
	private static final int KEY = 0x1F;

	private final Context context;

	public SoundDecrypter(Context context) {
		this.context = context;
	}

	/**
	 * Decodes the asset at assetPath (e.g. soundfiles/tenor/n36.sec) into outPath (e.g.
	 * cache/Parse/n36.dac, a folder the caller makes), replacing any file there.
	 */
	public void decrypt(String assetPath, String outPath) throws IOException {
		byte[] buffer = new byte[8192];
		// Both streams close even when a read or write throws. FileOutputStream truncates any
		// existing file at outPath.
		try (InputStream in = context.getAssets().open(assetPath);
				OutputStream out = new FileOutputStream(outPath)) {
			int n;
			while ((n = in.read(buffer)) != -1) {
				// Only the first n bytes of the buffer are fresh; the rest may hold an earlier
				// chunk.
				for (int i = 0; i < n; i++) {
					buffer[i] ^= KEY;
				}
				out.write(buffer, 0, n);
			}
		}
	}
}
