/*
 * Extends Fresco's ImagePerfMonitor to track image-load performance for one
 * PipelineDraweeController and forward snapshots to registered ImagePerfDataListeners.
 * setAttached(true) lazily builds the internal controller, request and image-origin listeners,
 * which all write into one shared ImagePerfState, and registers them on the controller;
 * setAttached(false) unregisters the same instances. The controller and origin listeners receive
 * this object as their notifier, and its notify methods record status and pass snapshots on only
 * while attached with at least one listener. reset() clears the external listeners, detaches and
 * clears the state.
 */
package image.pipeline;

import android.graphics.Rect;

import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.drawee.interfaces.DraweeHierarchy;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.listener.ForwardingRequestListener;
import com.facebook.common.internal.Supplier;
import com.facebook.common.internal.Suppliers;
import com.facebook.common.time.MonotonicClock;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.backends.pipeline.info.ImagePerfData;
import com.facebook.drawee.backends.pipeline.info.ImagePerfDataListener;
import com.facebook.drawee.backends.pipeline.info.ImagePerfMonitor;
import com.facebook.drawee.backends.pipeline.info.ImagePerfState;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfControllerListener2;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfImageOriginListener;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfRequestListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImageLoadTracker extends ImagePerfMonitor
{
    /**
     * The clock passed to the superclass and to the controller and request perf listeners for
     * their timestamps.
     */
    private final MonotonicClock imagePipeline;
    private final Supplier<Boolean> visibilityCallback;
    private final PipelineDraweeController draweeBackend;
    /**
     * One state object shared by every internal listener built in ensureInternalListeners, so they
     * all write into the same record that snapshots are taken from.
     */
    private final ImagePerfState requestState;
    /**
     * Gates delivery. While false, status changes are still stored in the state, but no
     * ImagePerfDataListener is called.
     */
    private boolean attached;
    /**
     * Created on the first addListener. Its copy-on-write iteration lets the notify loops run even
     * if a listener is added or cleared during dispatch.
     */
    private List<ImagePerfDataListener> listeners;
    private ImagePerfControllerListener2 intermediateListener;
    private ImagePerfRequestListener bitmapListener;
    private ImageOriginListener imageOriginListener;
    private ImageIdOriginListener requestListener;
    private ForwardingRequestListener pipelineListener;

    public ImageLoadTracker(
        MonotonicClock imagePipeline,
        PipelineDraweeController draweeBackend,
        Supplier<Boolean> visibilityCallback)
    {
        super(imagePipeline, draweeBackend, visibilityCallback);
        this.imagePipeline = imagePipeline;
        this.draweeBackend = draweeBackend;
        this.requestState = new ImagePerfState();
        this.visibilityCallback = visibilityCallback;
    }

    /**
     * Creates each internal listener once and reuses it across attach cycles, so detaching removes
     * exactly the instances that were added. Creation order matters, because requestListener wraps
     * imageOriginListener and pipelineListener wraps bitmapListener and requestListener.
     */
    private void ensureInternalListeners()
    {
        if (intermediateListener == null)
        {
            intermediateListener =
                new ImagePerfControllerListener2(imagePipeline,
                    requestState,
                    this,
                    visibilityCallback, Suppliers.BOOLEAN_FALSE);
        }
        if (bitmapListener == null)
        {
            bitmapListener = new ImagePerfRequestListener(imagePipeline, requestState);
        }
        if (imageOriginListener == null)
        {
            imageOriginListener =
                new ImagePerfImageOriginListener(requestState, this);
        }
        // The controller id is read again on every attach, so the reused requestListener reports
        // under the controller's current id rather than the one it was created with.
        if (requestListener == null)
        {
            requestListener =
                new ImageIdOriginListener(draweeBackend.getId(), imageOriginListener);
        }
        else
        {
            requestListener.setImageId(draweeBackend.getId());
        }
        if (pipelineListener == null)
        {
            // Routes every request event to both the perf request listener and the id-stamping
            // origin adapter through a single registration.
            pipelineListener = new ForwardingRequestListener(bitmapListener, requestListener);
        }
    }

    @Override
    public void notifyStatusUpdated(ImagePerfState imageState, int drawableState)
    {
        // The status is stored even when detached or without listeners, so a later snapshot still
        // carries the latest value.
        imageState.setImageLoadStatus(drawableState);
        if (attached && listeners != null && !listeners.isEmpty())
        {
            // For status 3, the on-screen size is refreshed from the drawable bounds before the
            // snapshot is taken, so this snapshot already contains it.
            if (drawableState == 3)
            {
                updateViewportSize();
            }
            // One snapshot is taken per update and shared by all listeners.
            ImagePerfData event = imageState.snapshot();
            for (ImagePerfDataListener listener : listeners)
            {
                listener.onImageLoadStatusUpdated(event, drawableState);
            }
        }
    }

    @Override
    public void notifyListenersOfVisibilityStateUpdate(ImagePerfState imageState, int drawableState)
    {
        if (attached && listeners != null && !listeners.isEmpty())
        {
            // Takes the snapshot from the state the caller passes in and, unlike the status path,
            // sets nothing on it first.
            ImagePerfData event = imageState.snapshot();
            for (ImagePerfDataListener listener : listeners)
            {
                listener.onImageVisibilityUpdated(event, drawableState);
            }
        }
    }

    /**
     * Null is ignored. Adding a listener does not attach the tracker; setAttached(true) is still
     * needed before any event is delivered.
     */
    public void addListener(ImagePerfDataListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (listeners == null)
        {
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Copies the top-level drawable's bounds into the state, for example a 1080 by 720 rect gives
     * width 1080 and height 720. Without a hierarchy or drawable, the state is left unchanged.
     */
    public void updateViewportSize()
    {
        DraweeHierarchy hierarchy = draweeBackend.getHierarchy();
        if (hierarchy == null)
        {
            return;
        }
        if (hierarchy.getTopLevelDrawable() == null)
        {
            return;
        }
        Rect bounds = hierarchy.getTopLevelDrawable().getBounds();
        requestState.setOnScreenWidth(bounds.width());
        requestState.setOnScreenHeight(bounds.height());
    }

    public void clearListeners()
    {
        if (listeners != null)
        {
            listeners.clear();
        }
    }

    public void reset()
    {
        // The external listeners are dropped before detaching and before the state is cleared, so
        // nothing is handed a snapshot of a half-reset state.
        clearListeners();
        setAttached(false);
        requestState.reset();
    }

    /**
     * The same three instances are added on true and removed on false. Detaching before any attach
     * changes only the flag, because the null checks skip the removals.
     */
    public void setAttached(boolean attached)
    {
        this.attached = attached;
        if (attached)
        {
            ensureInternalListeners();
            if (imageOriginListener != null)
            {
                draweeBackend.addImageOriginListener(imageOriginListener);
            }
            if (intermediateListener != null)
            {
                draweeBackend.addControllerListener2(intermediateListener);
            }
            if (pipelineListener != null)
            {
                draweeBackend.addRequestListener(pipelineListener);
            }
        }
        else
        {
            if (imageOriginListener != null)
            {
                draweeBackend.removeImageOriginListener(imageOriginListener);
            }
            if (intermediateListener != null)
            {
                draweeBackend.removeControllerListener2(intermediateListener);
            }
            if (pipelineListener != null)
            {
                draweeBackend.removeRequestListener(pipelineListener);
            }
        }
    }

    /**
     * Copies the builder's final, low-res and first-available requests into the shared state, so
     * later snapshots show which requests the controller was built with.
     */
    public void updateRequestInfo(
        AbstractDraweeControllerBuilder<PipelineDraweeControllerBuilder, ImageRequest, CloseableReference<CloseableImage>, ImageInfo> controller)
    {
        requestState.setControllerImageRequests(
            controller.getImageRequest(),
            controller.getLowResImageRequest(),
            controller.getFirstAvailableImageRequests());
    }
}
