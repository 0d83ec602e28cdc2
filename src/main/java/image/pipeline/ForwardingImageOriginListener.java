/*
 * Fans one image-origin callback out to a list of listeners, so several observers receive each
 * load result. The constructor seeds the list from its varargs, addListener and removeListener
 * change it later, and onImageLoaded walks it in insertion order. All three methods synchronize on
 * the instance, so these methods cannot change the list while another thread is dispatching
 * through them.
 */
package image.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;

public class ForwardingImageOriginListener implements ImageOriginListener
{

    private final List<ImageOriginListener> mListeners;

    public ForwardingImageOriginListener(ImageOriginListener... listeners)
    {
        // The list is presized to the varargs count and keeps the order the listeners were passed
        // in.
        mListeners = new ArrayList<>(listeners.length);
        Collections.addAll(mListeners, listeners);
    }

    @Override
    public synchronized void onImageLoaded(
        String controllerId,
        int imageOrigin,
        boolean successful,
        String imageUri)
    {
        int listenerCount = mListeners.size();
        for (int i = 0; i < listenerCount; i++)
        {
            ImageOriginListener listener = mListeners.get(i);
            // Null entries can reach the list through the varargs or addListener, so they are
            // skipped here rather than called.
            if (listener != null)
            {
                // An exception from one listener is logged and swallowed, so the listeners after
                // it still receive the event.
                try
                {
                    listener.onImageLoaded(controllerId, imageOrigin, successful, imageUri);
                }
                catch (Exception e)
                {
                    FLog.e("ForwardingImageOriginListener", "InternalListener exception in onImageLoaded", e);
                }
            }
        }
    }

    public synchronized void addListener(ImageOriginListener listener)
    {
        mListeners.add(listener);
    }

    public synchronized void removeListener(ImageOriginListener listener)
    {
        mListeners.remove(listener);
    }
}
