package image.pipeline;

import requestlistener.AbstractRequestListener;

/**
 * Turns producer-finished callbacks into image-origin events tagged with the current image id.
 */
public class ImageIdOriginListener extends AbstractRequestListener
{

    private final ImageOriginListener listener;
    private String mImageId;

    public ImageIdOriginListener(String imageId, ImageOriginListener internalOriginListener)
    {
        this.listener = internalOriginListener;
        setImageId(imageId);
    }

    @Override
    public void onProducerFinished(String id, String requestId, boolean successful)
    {
        if (listener != null)
        {
            // requestId is used both for the origin mapping and as the image URI argument.
            listener.onImageLoaded(mImageId, ImageOriginMapper.toImageOrigin(requestId), successful, requestId);
        }
    }

    /**
     * Allows an instance to be reused when the image id changes.
     */
    public void setImageId(String imageId)
    {
        this.mImageId = imageId;
    }
}
