/*
 * Contract for a view that plays and stops audio items, builds their parameters and renames them.
 */
package app.callback;

import com.solvavio.bean.AudioInfoBean;

import java.util.LinkedHashMap;

public interface AudioPlayerView {
	public void play(AudioInfoBean info);
	public void stop();
	public LinkedHashMap buildParams(AudioInfoBean info);
	public void applyName(AudioInfoBean info, String name);
	boolean isPlaying();
}
