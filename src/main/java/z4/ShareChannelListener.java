package z4;

import y4.ShareChannel;

/**
 * The channel picked in the share dialog (ShareChannel.NULL for cancel).
 */
public interface ShareChannelListener {
    void onChannelSelected(ShareChannel channel);
}
