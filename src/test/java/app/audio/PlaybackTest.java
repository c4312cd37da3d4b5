/*
 * Robolectric tests that tap a note key on the opened player and follow the two FadingPlayers of
 * slot 1's DualPlayerWrapper through their fade states. They also check the shadow states of the
 * two MediaPlayers. Each test first empties SoundPlayer's static slots through reflection, so no
 * wrapper from an earlier test is picked up. at() advances the simulated clock, then polls with
 * real sleeps because the fades run on fader threads.
 */
package app.audio;

import static app.audio.FadingPlayer.PlayerState.*;
import static com.belritia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.media.MediaPlayer;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private View key;
	private DualPlayerWrapper w;

	/** Demo player, key 1 tapped: slot 1's wrapper, its fade-in started at the tap's time. */
	@Before
	public void setUp() throws Exception {
		reset();
		Field f = SoundPlayer.class.getDeclaredField("slots");
		f.setAccessible(true);
		DualPlayerWrapper[] slots = (DualPlayerWrapper[]) f.get(null);
		Arrays.fill(slots, null);
		key = openPlayer().findViewById(1);
		key.performClick();
		w = slots[0];
		// With the clock held at 0, this only waits until the tap's fade-in has begun on A.
		at(0, () -> a().getState() == FADE_IN);
	}

	/** Advances the clock by ms (0: holds it), then gives the fader threads real time until c holds. */
	private static void at(long ms, BooleanSupplier c) throws InterruptedException {
		if (ms > 0) idle(ms);
		// Gives up after about 1000 polls of 10 ms, roughly 10 s. With ms > 0, every 100th poll
		// adds 20 ms of clock to move the fader along.
		for (int i = 1; !c.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1000);
			Thread.sleep(10);
			if (ms > 0 && i % 100 == 0) idle(20);
		}
	}

	/** Advances the clock until p's MediaPlayer is at pos ms, then waits until c holds. */
	private static void at(FadingPlayer p, int pos, BooleanSupplier c) throws InterruptedException {
		// Example: a target of 800 while p is at 420 advances 380 ms. At or past the target the
		// difference is 0 or less, and the clock is held.
		at(pos - p.getCurrentPosition(), c);
	}

	private FadingPlayer a() {
		return w.getPlayerA();
	}

	private FadingPlayer b() {
		return w.getPlayerB();
	}

	/** A fades in; 800 ms in, B fades in and A out, then back to a rewound A; a second tap fades both out, then releases them. */
	@Test
	public void tappedNoteLoopsWithCrossfadesAndStops() throws Exception {
		MediaPlayer mpA = w.primaryPlayer;
		assertEquals(STARTED, shadowOf(mpA).getState());
		at(400, () -> a().getState() == PLAYING && b() != null && b().getState() == PAUSED);
		MediaPlayer mpB = w.secondaryPlayer;
		at(a(), 800, () -> a().getState() == FADE_OUT && b().getState() == FADE_IN);
		assertEquals(STARTED, shadowOf(mpB).getState());
		at(b(), 520, () -> a().getState() == PAUSED && b().getState() == PLAYING);
		at(b(), 800, () -> a().getState() == FADE_IN && b().getState() == FADE_OUT);
		assertEquals(STARTED, shadowOf(mpA).getState());
		// A position under 200 ms shows that A was rewound by its fade-out before this fade-in.
		assertTrue(a().getCurrentPosition() < 200);

		key.performClick();
		// The slot turns inactive at the tap, before any fade-out.
		assertFalse(SoundPlayer.isPlayer1Active());
		at(0, () -> a().getState() == FADE_OUT);
		at(700, () -> a().getState() == PAUSED && b().getState() == PAUSED);
		at(500, () -> a().getState() == RELEASED && b().getState() == RELEASED
				&& shadowOf(mpA).getState() == END && shadowOf(mpB).getState() == END);
	}

	/** An error on either MediaPlayer marks its player ERROR; a stop still releases both. */
	@Test
	public void errorMarksPlayerError() throws Exception {
		at(400, () -> b() != null && a().getState() == PLAYING);
		MediaPlayer mpA = w.primaryPlayer, mpB = w.secondaryPlayer;
		shadowOf(mpA).invokeErrorListener(1, 0);
		// Checked at once: the error listener marks ERROR without waiting for the clock.
		assertEquals(ERROR, a().getState());
		shadowOf(mpB).invokeErrorListener(1, 0);
		assertEquals(ERROR, b().getState());
		key.performClick();
		at(1300, () -> shadowOf(mpA).getState() == END && shadowOf(mpB).getState() == END);
	}
}
