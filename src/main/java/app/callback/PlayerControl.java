/*
 * Lets a player control ask whether playback is possible, read the position and seek.
 */
package app.callback;

// 播放器控件回调
public interface PlayerControl {
	public boolean isPlayable();
	public int getPosition();
	public void seekTo(int pos);
}
