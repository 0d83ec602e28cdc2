package z4;

import y4.ShareChannel;

/**
 * The outcome of a share. A cancel is reported through onFailure.
 */
public interface ShareListener {
    void onSuccess(ShareChannel channel);

    void onFailure(String message);

    /**
     * The share to that channel is being handed to the other app.
     */
    void onShareStart(ShareChannel channel);
}
