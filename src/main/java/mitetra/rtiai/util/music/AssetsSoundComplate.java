/*
 * Callback that AssetsSound invokes with itself when a non-looping playback finishes.
 */
package mitetra.rtiai.util.music;

public interface AssetsSoundComplate
{
	void onComplate(AssetsSound sender);
}
