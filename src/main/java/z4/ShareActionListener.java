package z4;

import com.yx.infos.ShareHelper;

/**
 * Called on the UI thread once the share (and its image copy) is prepared.
 */
public interface ShareActionListener {
    void onAction(ShareHelper shareHelper);
}
