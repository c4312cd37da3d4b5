/*
 * Tests that DeferredNativeBridge forwards to a NativeCrashBridge that a DeferredProvider may hand
 * over only later. LaterProvider queues handlers until arrive supplies a module. Module records
 * each openSession as "id/generator/seconds" and reports crash data only for recorded ids.
 * NativeCrashBridgeFiles gives one provider object whose identity the first test checks. The two
 * tests cover both orders: a session opened before the module arrives, and a session opened after
 * it.
 */
package app.nativecrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.deferred.DeferredProvider;
import app.session.SessionMetadata;

@RunWith(RobolectricTestRunner.class)
public class DeferredNativeBridgeTest {

	/** A caller's provider whose module arrives later. */
	static class LaterProvider implements DeferredProvider<NativeCrashBridge> {
		private final List<DeferredHandler<NativeCrashBridge>> waiting = new ArrayList<>();
		private NativeCrashBridge module;

		@Override
		public void whenAvailable(DeferredHandler<NativeCrashBridge> handler) {
			// After arrival a handler is answered at once; before it, the handler waits in the
			// list until arrive runs.
			if (module != null) handler.handle(() -> module);
			else waiting.add(handler);
		}

		void arrive(NativeCrashBridge arrived) {
			// Storing the module first means a handler registered by whenAvailable from now on is
			// answered immediately rather than queued.
			module = arrived;
			for (DeferredHandler<NativeCrashBridge> handler : waiting) handler.handle(() -> arrived);
		}
	}

	/** The native module: records opened sessions and has crash data for them. */
	static class Module implements NativeCrashBridge {
		final List<String> opened = new ArrayList<>();
		final NativeFileProvider files = new NativeCrashBridgeFiles();

		@Override
		public void openSession(String sessionId, String generator, long startedAtSeconds, SessionMetadata metadata) {
			opened.add(sessionId + "/" + generator + "/" + startedAtSeconds);
		}

		@Override
		public NativeFileProvider getFileProvider(String sessionId) {
			return files;
		}

		@Override
		public boolean hasCrashDataForSession(String sessionId) {
			// Matching on the id plus "/" keeps "s1" from matching a recorded "s10/..."; only ids
			// that reached openSession count.
			return opened.stream().anyMatch(s -> s.startsWith(sessionId + "/"));
		}

		@Override
		public boolean isAvailable() {
			return true;
		}
	}

	static class NativeCrashBridgeFiles implements NativeFileProvider {
		/**
		 * A relative File that is never created; the tests compare this provider only by identity.
		 */
		final File session = new File("session.json");
		public File getBinaryImagesFile() { return null; }
		public File getMetadataFile() { return null; }
		public File getSessionFile() { return session; }
		public File getAppFile() { return null; }
		public File getDeviceFile() { return null; }
		public File getEventsFile() { return null; }
	}

	@Test
	public void sessionOpenedBeforeTheModuleReachesItOnArrival() {
		LaterProvider provider = new LaterProvider();
		DeferredNativeBridge bridge = new DeferredNativeBridge(provider);
		bridge.openSession("s1", "gen", 42L, new SessionMetadata("app", "os", "device"));

		// Before arrival the bridge reports itself unavailable, has no crash data, and returns a
		// provider whose six files are all null.
		assertFalse(bridge.isAvailable());
		assertFalse(bridge.hasCrashDataForSession("s1"));
		NativeFileProvider none = bridge.getFileProvider("s1");
		assertNull(none.getBinaryImagesFile());
		assertNull(none.getMetadataFile());
		assertNull(none.getSessionFile());
		assertNull(none.getAppFile());
		assertNull(none.getDeviceFile());
		assertNull(none.getEventsFile());

		Module module = new Module();
		provider.arrive(module);

		// Arrival must replay the queued openSession with the same id, generator and start time;
		// the metadata is not part of the record.
		assertEquals(List.of("s1/gen/42"), module.opened);
		assertTrue(bridge.isAvailable());
		assertTrue(bridge.hasCrashDataForSession("s1"));
		// s2 was never opened, so Module answers false through the bridge.
		assertFalse(bridge.hasCrashDataForSession("s2"));
		assertSame(module.files, bridge.getFileProvider("s1"));
	}

	@Test
	public void sessionOpenedAfterArrivalGoesStraightToTheModule() {
		LaterProvider provider = new LaterProvider();
		Module module = new Module();
		provider.arrive(module);
		// The provider already holds the module, so any handler the bridge registers is answered
		// immediately.
		DeferredNativeBridge bridge = new DeferredNativeBridge(provider);

		// A null metadata is passed through; Module ignores metadata, so only the id, generator
		// and time are checked.
		bridge.openSession("s2", "gen", 7L, null);

		assertEquals(List.of("s2/gen/7"), module.opened);
		assertTrue(bridge.isAvailable());
	}
}
