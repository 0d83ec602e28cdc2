/*
 * Contract for a view that plays material cut items for a fragment and stops them.
 */
package app.callback;

import com.solvavio.bean.MyMaterialsCutContent;
import com.solvavio.fragment.MaterialsThirdFragment;

public interface MaterialsPlayerView {
	public void play(MyMaterialsCutContent info, MaterialsThirdFragment parent);
	public void stop();
	boolean isPlaying();
}
