package image.pipeline;

import android.graphics.Rect;

import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

import decoded.DecodedImage;
import decoded.DecodedImageInfo;
import hierarchy.ImageHierarchy;
import reference.ReleasableRef;
import request.LoadRequest;
import requestlistener.CompositeRequestListener;
import supplier.ValueSupplier;
import supplier.ValueSuppliers;
import timing.TimeSource;
import tracking.TrackingControllerListener;
import tracking.TrackingOriginListener;
import tracking.TrackingRequestListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Links one controller's load lifecycle to ImageEventListeners. Internal tracking listeners fill a
 * single ImageLoadRecord, and events built from it are passed on only while attached.
 */
public class ImageLoadTracker implements LoadEventListener
{
    private final TimeSource imagePipeline;
    private final ValueSupplier<Boolean> visibilityCallback;
    private final PipelineDraweeController draweeBackend;
    private final ImageLoadRecord requestState;
    private boolean attached;
    private List<ImageEventListener> listeners;
    private TrackingControllerListener intermediateListener;
    private TrackingRequestListener bitmapListener;
    private ImageOriginListener imageOriginListener;
    private ImageIdOriginListener requestListener;
    private CompositeRequestListener pipelineListener;

    public ImageLoadTracker(
        TimeSource imagePipeline,
        PipelineDraweeController draweeBackend,
        ValueSupplier<Boolean> visibilityCallback)
    {
        this.imagePipeline = imagePipeline;
        this.draweeBackend = draweeBackend;
        this.requestState = new ImageLoadRecord();
        this.visibilityCallback = visibilityCallback;
    }

    /**
     * Each internal listener is created once and then reused. This lets setAttached register and
     * unregister the same instances. The image id is read again on every call, so the origin
     * listener reports the controller's current value.
     */
    private void ensureInternalListeners()
    {
        if (intermediateListener == null)
        {
            intermediateListener =
                new TrackingControllerListener(imagePipeline,
                    requestState,
                    this,
                    visibilityCallback, ValueSuppliers.DEFAULT);
        }
        if (bitmapListener == null)
        {
            bitmapListener = new TrackingRequestListener(imagePipeline, requestState);
        }
        if (imageOriginListener == null)
        {
            imageOriginListener =
                new TrackingOriginListener(requestState, this);
        }
        // Must come after imageOriginListener, which this listener wraps.
        if (requestListener == null)
        {
            requestListener =
                new ImageIdOriginListener(draweeBackend.v(), imageOriginListener);
        }
        else
        {
            requestListener.setImageId(draweeBackend.v());
        }
        // Created last because it combines bitmapListener and requestListener.
        if (pipelineListener == null)
        {
            pipelineListener = new CompositeRequestListener(bitmapListener, requestListener);
        }
    }

    @Override
    public void onRequestStatusChanged(ImageLoadRecord imageState, int drawableState)
    {
        // The state is recorded even when detached or when there are no listeners, so a later
        // event still carries it.
        imageState.setDrawableState(drawableState);
        if (attached && listeners != null && !listeners.isEmpty())
        {
            // For state 3 the viewport size is refreshed first, so the event carries the current
            // bounds.
            if (drawableState == 3)
            {
                updateViewportSize();
            }
            // One event is built and shared by all listeners.
            ImageLoadEvent event = imageState.build();
            for (ImageEventListener listener : listeners)
            {
                listener.onRequestStatusChanged(event, drawableState);
            }
        }
    }

    @Override
    public void onRequestCompleted(ImageLoadRecord imageState, int drawableState)
    {
        if (attached && listeners != null && !listeners.isEmpty())
        {
            ImageLoadEvent event = imageState.build();
            for (ImageEventListener listener : listeners)
            {
                listener.onRequestCompleted(event, drawableState);
            }
        }
    }

    public void addListener(ImageEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        // The list is created on first add. Copy-on-write iteration lets listeners be added or
        // cleared while an event is being sent without ConcurrentModificationException.
        if (listeners == null)
        {
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * When there is no hierarchy or top drawable, the last recorded width and height stay as they
     * are.
     */
    public void updateViewportSize()
    {
        ImageHierarchy hierarchy = draweeBackend.b();
        if (hierarchy == null)
        {
            return;
        }
        if (hierarchy.getTopDrawable() == null)
        {
            return;
        }
        Rect bounds = hierarchy.getTopDrawable().getBounds();
        requestState.setWidth(bounds.width());
        requestState.setHeight(bounds.height());
    }

    public void clearListeners()
    {
        if (listeners != null)
        {
            listeners.clear();
        }
    }

    /**
     * Detaching also unregisters the internal listeners from the controller. The record is then
     * cleared for the next request.
     */
    public void reset()
    {
        clearListeners();
        setAttached(false);
        requestState.reset();
    }

    /**
     * Register and unregister use the same cached instances. Detaching before any attach passes
     * nothing, because every listener is still null.
     */
    public void setAttached(boolean attached)
    {
        this.attached = attached;
        if (attached)
        {
            ensureInternalListeners();
            if (imageOriginListener != null)
            {
                draweeBackend.g0(imageOriginListener);
            }
            if (intermediateListener != null)
            {
                draweeBackend.k(intermediateListener);
            }
            if (pipelineListener != null)
            {
                draweeBackend.h0(pipelineListener);
            }
        }
        else
        {
            if (imageOriginListener != null)
            {
                draweeBackend.w0(imageOriginListener);
            }
            if (intermediateListener != null)
            {
                draweeBackend.Q(intermediateListener);
            }
            if (pipelineListener != null)
            {
                draweeBackend.x0(pipelineListener);
            }
        }
    }

    /**
     * The three builder values go, in order, to the record's low-res request, final request and
     * request array.
     */
    public void updateRequestInfo(
        AbstractDraweeControllerBuilder<PipelineDraweeControllerBuilder, LoadRequest, ReleasableRef<DecodedImage>, DecodedImageInfo> controller)
    {
        requestState.setImageRequests(
            controller.o(),
            controller.p(),
            controller.n());
    }
}
