/*
 * For each of the 14 scales, checks the tables ScaleSet builds and the audio assets they point to.
 * Each of the 73 positions and its label must exist, getAllNotes must list distinct names, and
 * every key at every position must either carry "0-1" exactly when isNoteDisabled says so or name
 * a note from that list. Every listed note must also open as an asset in each voice's folder.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belritia.common.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import audio.AudioItem;

@RunWith(RobolectricTestRunner.class)
public class ScaleSetTest {

	/** Per scale: 73 positions; getAllNotes distinct, no "0-1", covers every sounding key, in each voice's assets. */
	@Test
	public void notesCoverEverySoundingKeyAndUnusedKeysAreDisabled() throws Exception {
		for (int s = 0; s < 14; s++) {
			ScaleSet set = new ScaleSet(s);
			assertEquals(73, set.getPositions().length);
			assertEquals(73, set.getPositionLabels().length);
			List<String> all = Arrays.asList(set.getAllNotes());
			assertEquals(all.size(), new HashSet<>(all).size());
			assertFalse(all.contains("0-1"));
			for (int pos = 0; pos < 73; pos++) {
				for (int k = 0; k < 9; k++) {
					String n = set.getNoteName(pos, k);
					// A key is disabled exactly when its name contains "0-1", so the two sources
					// of disabled keys cannot drift apart.
					assertEquals(set.isNoteDisabled(s, k), n.contains("0-1"));
					assertTrue(n.contains("0-1") || all.contains(n));
				}
			}
			for (AudioItem voice : AppState.voices) {
				for (String n : all) {
					// Opening and closing the stream is the whole check: a missing asset makes
					// open throw, which fails the test.
					RuntimeEnvironment.getApplication().getAssets().open("soundfiles/" + voice.folder + "/" + n + ".sec").close();
				}
			}
		}
	}
}
