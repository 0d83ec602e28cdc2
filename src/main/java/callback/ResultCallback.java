package callback;

import android.content.Intent;

/**
 * The result of a screen started for a result.
 */
public interface ResultCallback {
    void onResult(Intent data);

    void onCancel();
}
