package image.pipeline;

import decoded.DecodedImageInfo;
import loadinfo.LoadCallbacks;
import loadinfo.ProducerInfo;
import request.LoadRequest;

/**
 * Snapshot built from an ImageLoadRecord. Only the caller context and the decoded image info are
 * kept from the arguments.
 */
public class ImageLoadEvent
{
    private final Object callerContext;
    private final DecodedImageInfo imageInfo;

    /**
     * ImageLoadRecord.build passes every field by position, so the order of these parameters must
     * match that call exactly.
     */
    public ImageLoadEvent(

        String imageUri,
        String cacheKey,
        LoadRequest imageRequest,
        Object callerContext,
        DecodedImageInfo imageInfo,
        LoadRequest lowResRequest,
        LoadRequest firstResRequest,
        LoadRequest[] imageRequests,
        // time
        long requestSubmitTime,
        long fetchTime,
        long dataSourceTime,
        long firstImageTime,
        long visibleTime,
        long endTime,
        long cancelTime,
        // info
        int imageOriginType,
        String sourceTag,
        boolean fromCache,
        int viewWidth,
        int viewHeight,
        // error info
        Throwable exception,
        int visibilityType,
        // cache time
        long cacheTime,
        // decode time
        long decodeTime,
        String tag,
        long elapsedTime,
        ProducerInfo commonProducerListener,
        LoadCallbacks.Extras listener)
    {

        this.callerContext = callerContext;
        this.imageInfo = imageInfo;
    }

}
