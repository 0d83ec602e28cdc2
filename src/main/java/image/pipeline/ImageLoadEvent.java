/*
 * Immutable result of one image load, built by ImageLoadRecord.build from the record's current
 * values. Of everything passed in, it keeps the caller context and the image info in final fields.
 */
package image.pipeline;

import com.facebook.fresco.ui.common.ControllerListener2;
import com.facebook.fresco.ui.common.DimensionsInfo;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

public class ImageLoadEvent
{
    /**
     * Final fields fix the event once it is built, so the record that produced it can be reset and
     * reused without touching it.
     */
    private final Object callerContext;
    private final ImageInfo imageInfo;

    /**
     * ImageLoadRecord.build passes its fields by position. Several neighbouring parameters share a
     * type, such as seven longs in a row and two ints for width and height. A swapped order there
     * would still compile, so that call must change together with this list.
     */
    public ImageLoadEvent(

        String imageUri,
        String cacheKey,
        ImageRequest imageRequest,
        Object callerContext,
        ImageInfo imageInfo,
        ImageRequest lowResRequest,
        ImageRequest firstResRequest,
        ImageRequest[] imageRequests,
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
        DimensionsInfo commonProducerListener,
        ControllerListener2.Extras listener)
    {

        this.callerContext = callerContext;
        this.imageInfo = imageInfo;
    }

}
