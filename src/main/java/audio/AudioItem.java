/*
 * Immutable voice record that MyApplication.onCreate builds from each entry of the voices string
 * array.
 */
package audio;

/**
 * A voice: the asset folder of its sound files, its title and whether it has single steps.
 */
public class AudioItem {

	public final String folder;
	public final String title;
	public final boolean hasSingleSteps;

	public AudioItem(String folder, String title, boolean hasSingleSteps) {
		this.folder = folder;
		this.title = title;
		this.hasSingleSteps = hasSingleSteps;
	}
}
