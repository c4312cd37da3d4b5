/*
 * Maps a scale and a transposition position to the sound-file names of its nine keys. The
 * constructor picks one row of INTERVALS, and getNoteName adds that row's interval for a key to
 * the position. getNotesAt and getAllNotes build on getNoteName. Example: Diatonic at position 36
 * gives key 0 "n36", key 1 "n38" and key 4 "0-1". The positions, their labels and the scale names
 * are fixed tables.
 */
package app.audio;

/**
 * The 14 scales and 73 transposition positions of the player.
 * <p>
 * A position is the tonic (Ni) in semitones, 0..72; the middle one, 36, is C3. Each scale gives
 * the nine keys (Ni Pa Vou Ga Ga Di Ke Zo Zo; DO RE MI FA FA SOL LA SI SI for scales 10..13) an
 * interval in semitones above Ni, or -1 where the scale does not use the key: keys 3/4 are the
 * plain and the raised Ga, keys 7/8 the lowered and the plain Zo. A key sounds the file
 * "n" + (position + interval), so names run "n0".."n83"; an unused key has the name "0-1",
 * which the caller skips (real names hold no '-').
 */
public class ScaleSet {

	/** The name an unused key gets. */
	private static final String DISABLED_NOTE = "0-1";

	private static final int POSITION_COUNT = 73;

	private static final String[] PITCH_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G",
			"G#", "A", "A#", "B"};

	/** Intervals of keys 0..8 in semitones above Ni, -1 for an unused key; one row a scale. */
	private static final int[][] INTERVALS = {
			// Ni Pa Vou Ga Ga+ Di Ke Zo- Zo
			{0, 2, 4, 5, -1, 7, 9, -1, 11},   // 0 Diatonic
			{0, 1, 4, 5, -1, 7, 8, -1, 11},   // 1 Soft Chromatic
			{0, 2, 3, -1, 6, 7, 8, -1, 11},   // 2 Hard Chromatic
			{0, 2, 4, 5, -1, 7, 9, 10, -1},   // 3 Enharmonic
			{0, 3, 4, -1, 6, 7, 9, 10, -1},   // 4 Zygos
			{0, 2, 4, -1, 6, 7, 9, -1, 11},   // 5 Kliton
			{0, 2, 4, 5, -1, 7, 8, -1, 11},   // 6 Spathi
			{0, 1, 4, 5, -1, 7, 8, 10, -1},   // 7 Nenano
			{0, 2, 3, 5, -1, 7, 9, 10, -1},   // 8 Legetos
			{0, 2, 4, 5, -1, 7, 9, 10, 11},   // 9 Plagal Fourth (both Zo)
			{0, 2, 4, 5, -1, 7, 9, -1, 11},   // 10 Major
			{0, 2, 3, 5, -1, 7, 8, 10, -1},   // 11 Natural Minor
			{0, 2, 3, 5, -1, 7, 8, -1, 11},   // 12 Harmonic Minor
			{0, 2, 3, 5, -1, 7, 9, -1, 11},   // 13 Melodic Minor
	};

	/**
	 * Public, and in the order of INTERVALS' rows, so a name's index is the scaleIndex the
	 * constructor takes.
	 */
	public String[] scaleNames = {"Diatonic", "Soft Chromatic", "Hard Chromatic", "Enharmonic",
			"Zygos", "Kliton", "Spathi", "Nenano", "Legetos", "Plagal Fourth",
			"Major", "Natural Minor", "Harmonic Minor", "Melodic Minor"};

	private final int[] intervals;

	public ScaleSet(int scaleIndex) {
		// scaleIndex must be 0..13, or the array access throws. The row is kept by reference, not
		// copied.
		intervals = INTERVALS[scaleIndex];
	}

	/** The positions 0..72: the tonic in semitones. */
	public int[] getPositions() {
		int[] positions = new int[POSITION_COUNT];
		for (int i = 0; i < POSITION_COUNT; i++) {
			positions[i] = i;
		}
		return positions;
	}

	/** The tonic of each position as a pitch name with octave: 36 is "C3", 37 "C#3". */
	public String[] getPositionLabels() {
		String[] labels = new String[POSITION_COUNT];
		for (int i = 0; i < POSITION_COUNT; i++) {
			// Example: for 47, 47 % 12 = 11 gives "B" and 47 / 12 = 3, so the label is "B3". 0 is
			// "C0" and 72 is "C6".
			labels[i] = PITCH_NAMES[i % 12] + (i / 12);
		}
		return labels;
	}

	/** The sound file name (no extension) of key 0..8 at the position, "0-1" if unused. */
	public String getNoteName(int position, int key) {
		// key must be 0..8. position is not range-checked; it is added as given.
		if (intervals[key] < 0) {
			return DISABLED_NOTE;
		}
		return "n" + (position + intervals[key]);
	}

	/** Whether the scale of that index leaves the key unused. */
	public boolean isNoteDisabled(int scaleIndex, int key) {
		// Reads the row of the given scaleIndex, not the one this instance was built with.
		return INTERVALS[scaleIndex][key] < 0;
	}

	/** The nine names at the position, "0-1" for unused keys. */
	public String[] getNotesAt(int position) {
		String[] notes = new String[intervals.length];
		for (int key = 0; key < intervals.length; key++) {
			notes[key] = getNoteName(position, key);
		}
		return notes;
	}

	/** The distinct names this scale sounds over all positions, low to high; no "0-1". */
	public String[] getAllNotes() {
		// One flag per pitch; 85 slots cover the highest pitch, position 72 plus interval 11 = 83.
		// Marking each pitch once removes the duplicates that many positions reach, and counting
		// first lets the array be sized exactly.
		boolean[] used = new boolean[POSITION_COUNT + 12];
		int count = 0;
		for (int position = 0; position < POSITION_COUNT; position++) {
			for (int interval : intervals) {
				if (interval >= 0 && !used[position + interval]) {
					used[position + interval] = true;
					count++;
				}
			}
		}
		String[] notes = new String[count];
		int n = 0;
		// Walking the flags by index yields the names in ascending pitch order.
		for (int pitch = 0; pitch < used.length; pitch++) {
			if (used[pitch]) {
				notes[n++] = "n" + pitch;
			}
		}
		return notes;
	}
}
