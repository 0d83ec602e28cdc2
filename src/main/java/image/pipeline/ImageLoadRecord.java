/*
 * Mutable accumulator for one image load. Callers fill it through setters as the load progresses,
 * then build() copies the current values into a new ImageLoadEvent. Times and sizes start at -1,
 * meaning not yet recorded, and the origin type starts at 1. reset() restores those defaults so
 * the same record can collect the next load, but it leaves imageUri, fetchTime and
 * producerListener as they are; it calls resetTimes() for the time fields.
 */
package image.pipeline;

import com.facebook.fresco.ui.common.ControllerListener2;
import com.facebook.fresco.ui.common.DimensionsInfo;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

public class ImageLoadRecord
{
    /**
     * Every time field and resetTimes use -1 as the not-recorded marker, so consumers can tell a
     * missing time from a real timestamp.
     */
    private long requestSubmitTime = -1;
    private long fetchTime = -1;
    private long dataSourceTime = -1;
    private long firstImageTime = -1;
    private long visibleTime = -1;
    private long endTime = -1;
    private long cancelTime = -1;
    private Object callerContext;
    private String imageUri;
    private ImageInfo imageInfo;
    /**
     * Defaults to 1, and reset() restores the same value rather than 0.
     */
    private int imageOriginType = 1;
    private String sourceTag;
    private boolean fromCache;
    private int width = -1;
    private int height = -1;
    private Throwable failure;
    private String cacheKey;
    /**
     * drawableState and visibility start at -1 for unknown. setVisibility stores 1 or 2 instead of
     * a boolean, so the unset state stays distinct from both answers.
     */
    private int drawableState = -1;
    private int visibility = -1;
    private ImageRequest imageRequest;
    private ImageRequest[] imageRequests;
    private String contextTag;
    /**
     * Filled only by setImageRequests and handed to the event as its firstResRequest. It is
     * separate from imageRequest, which setImageRequest fills.
     */
    private ImageRequest finalImageRequest;
    private long cacheTime = -1;
    private ControllerListener2.Extras originListener;
    private DimensionsInfo producerListener;
    private long decodeTime = -1;
    private long elapsedTime = -1;
    private ImageRequest lowResImageRequest;

    public void setVisibility(boolean visible)
    {
        // Maps true to 1 and false to 2. A record whose caller never calls this keeps -1.
        visibility = visible ? 1 : 2;
    }

    /**
     * Each call creates a fresh event from whatever is set at that moment, so it works at any
     * stage of a load. Unset times arrive as -1 and unset references as null.
     */
    public ImageLoadEvent build()
    {
        // Positional mapping to the event: lowResImageRequest becomes lowResRequest,
        // finalImageRequest becomes firstResRequest, contextTag becomes tag, producerListener
        // becomes commonProducerListener and originListener becomes the Extras listener.
        ImageLoadEvent event = new ImageLoadEvent(
            this.imageUri,
            this.cacheKey,
            this.imageRequest,
            this.callerContext,
            this.imageInfo,
            this.lowResImageRequest,
            this.finalImageRequest,
            this.imageRequests,
            this.requestSubmitTime,
            this.fetchTime,
            this.dataSourceTime,
            this.firstImageTime,
            this.visibleTime,
            this.endTime,
            this.cancelTime,
            this.imageOriginType,
            this.sourceTag,
            this.fromCache,
            this.width,
            this.height,
            this.failure,
            this.visibility,
            this.cacheTime,
            this.decodeTime,
            this.contextTag,
            this.elapsedTime,
            this.producerListener,
            this.originListener);
        return event;
    }

    public int getDrawableState()
    {
        return drawableState;
    }

    public void reset()
    {
        cacheKey = null;
        imageRequest = null;
        callerContext = null;
        imageInfo = null;
        lowResImageRequest = null;
        finalImageRequest = null;
        imageRequests = null;
        imageOriginType = 1;
        sourceTag = null;
        fromCache = false;
        width = -1;
        height = -1;
        failure = null;
        drawableState = -1;
        visibility = -1;
        contextTag = null;
        originListener = null;
        // resetTimes runs last, so after reset every time field except fetchTime reads -1.
        resetTimes();
    }

    /** 重置各时间字段，fetchTime 除外 */
    public void resetTimes()
    {
        endTime = -1;
        cancelTime = -1;
        requestSubmitTime = -1;
        dataSourceTime = -1;
        firstImageTime = -1;
        visibleTime = -1;
        cacheTime = -1;
        decodeTime = -1;
        elapsedTime = -1;
    }

    public void setCallerContext(Object callerContext)
    {
        this.callerContext = callerContext;
    }

    public void setVisibleTime(long visibleTime)
    {
        this.visibleTime = visibleTime;
    }

    public void setFirstImageTime(long firstImageTime)
    {
        this.firstImageTime = firstImageTime;
    }

    public void setDataSourceTime(long dataSourceTime)
    {
        this.dataSourceTime = dataSourceTime;
    }

    public void setImageUri(String imageUri)
    {
        this.imageUri = imageUri;
    }

    /**
     * Sets three requests in one call: the low-res request, the final request (kept in
     * finalImageRequest) and the first-available array. The array reference is stored as given.
     */
    public void setImageRequests(ImageRequest lowResImageRequest, ImageRequest imageRequest, ImageRequest[] imageRequests)
    {
        this.lowResImageRequest = lowResImageRequest;
        this.finalImageRequest = imageRequest;
        this.imageRequests = imageRequests;
    }

    /**
     * Since neither reset path touches fetchTime, a value set here carries over into later loads
     * until it is overwritten.
     */
    public void setFetchTime(long fetchTime)
    {
        this.fetchTime = fetchTime;
    }

    public void setRequestSubmitTime(long requestSubmitTime)
    {
        this.requestSubmitTime = requestSubmitTime;
    }

    public void setFailure(Throwable failure)
    {
        this.failure = failure;
    }

    public void setOriginListener(ControllerListener2.Extras listener)
    {
        this.originListener = listener;
    }

    public void setImageInfo(ImageInfo imageInfo)
    {
        this.imageInfo = imageInfo;
    }

    public void setDrawableState(int drawableState)
    {
        this.drawableState = drawableState;
    }

    public void setImageOriginType(int imageOriginType)
    {
        this.imageOriginType = imageOriginType;
    }

    public void setImageRequest(ImageRequest imageRequest)
    {
        this.imageRequest = imageRequest;
    }

    public void setCancelTime(long cancelTime)
    {
        this.cancelTime = cancelTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setDecodeTime(long decodeTime)
    {
        this.decodeTime = decodeTime;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setFromCache(boolean fromCache)
    {
        this.fromCache = fromCache;
    }

    public void setCacheKey(String cacheKey)
    {
        this.cacheKey = cacheKey;
    }

    public void setSourceTag(String sourceTag)
    {
        this.sourceTag = sourceTag;
    }

    public void setCacheTime(long cacheTime)
    {
        this.cacheTime = cacheTime;
    }
}
