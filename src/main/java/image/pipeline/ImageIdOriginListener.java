/*
 * Adapts image-pipeline request events into image-origin callbacks. When the ultimate producer is
 * reached, it reports to the wrapped origin listener under a stored image id instead of the
 * request's own id.
 */
package image.pipeline;

import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.backends.pipeline.info.ImageOriginUtils;
import com.facebook.imagepipeline.listener.BaseRequestListener;

public class ImageIdOriginListener extends BaseRequestListener
{

    private final ImageOriginListener listener;
    /**
     * Not final, because ImageLoadTracker reuses one instance across attaches and re-points it
     * with setImageId.
     */
    private String mImageId;

    public ImageIdOriginListener(String imageId, ImageOriginListener internalOriginListener)
    {
        this.listener = internalOriginListener;
        setImageId(imageId);
    }

    @Override
    public void onUltimateProducerReached(String id, String requestId, boolean successful)
    {
        // With no wrapped listener this callback does nothing.
        if (listener != null)
        {
            listener.onImageLoaded(mImageId, ImageOriginUtils.mapProducerNameToImageOrigin(requestId), successful, requestId);
        }
    }

    public void setImageId(String imageId)
    {
        this.mImageId = imageId;
    }
}
