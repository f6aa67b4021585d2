/*
 * Glide target that takes the loaded bitmap at full size, scales it to a given size and writes it
 * to a file on the IO dispatcher. It then either shows the result in the ImageView or hands it to
 * a refresh callback. Which of the two happens is fixed when the target is built, by whether the
 * output file already existed. Glide's start, stop and destroy callbacks are forwarded to the
 * target's own lifecycle registry, and that registry is passed to the scaling subscription. Load
 * failures from Glide and errors during scaling both end in the optional onFailed.
 */
package app.report;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import flow.FlowConsume;
import flow.FlowConsumers;
import flow.FlowWarp;

import java.io.File;

import kotlin.jvm.functions.Function1;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;

import app.order.ViewUtilsKt;

import com.bumptech.glide.request.transition.Transition;

import kotlinx.coroutines.Dispatchers;

public final class BitmapImageTarget extends BitmapImageViewTarget implements LifecycleOwner {

    /**
     * Receives the scaled bitmap in place of the ImageView when the file was missing; it is
     * invoked without a null check, so it must be given in that case.
     */
    private final Function1 onRefresh;

    private final File outFile;

    private final Runnable onFailed;

    private final Point size;
    private final LifecycleRegistry lifecycleRegistry;

    /**
     * Taken once from outFile.exists() at construction; a file that appears later does not change
     * it.
     */
    private final boolean needsLoad;

    // Default-argument form: leaves the failure callback out
    public BitmapImageTarget(ImageView view, File outFile, Point size, Function1 onRefresh) {
        this(view, outFile, size, onRefresh, null);
    }

    public BitmapImageTarget(ImageView view, File outFile, Point size, Function1 onRefresh, Runnable onFailed) {
        super(view);
        this.outFile = outFile;
        this.size = size;
        this.onRefresh = onRefresh;
        this.onFailed = onFailed;
        this.needsLoad = !outFile.exists();
        lifecycleRegistry = new LifecycleRegistry(this);
        // Created at once: a target that is destroyed without ever being started would otherwise
        // make the registry throw (no event down from INITIALIZED).
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    public void onDestroy() {
        super.onDestroy();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    public void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    public void onStop() {
        super.onStop();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        Runnable runnable = this.onFailed;
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so the request is told to decode at
        // full size before super measures the view; resizing to size happens afterwards in
        // showBitmap.
        cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        super.getSize(cb);
    }

    @Override
    public void onResourceReady(Bitmap model, Transition<? super Bitmap> transition) {
        // Nothing is drawn here: showBitmap holds back display until the scaled copy exists.
        showBitmap((Bitmap) model, transition);
    }

    public void showBitmap(Bitmap resource, Transition<? super Bitmap> target) {
        // The map step ignores its argument and scales the captured resource, passing a fresh
        // Point so the callee gets its own copy of size.
        FlowWarp warp = FlowWarp.Companion.just(resource).map(bitmap -> {
            return ViewUtilsKt.saveScaledBitmap(resource, outFile, new Point(size.x, size.y), 0);
        }).observeOn(Dispatchers.getIO());
        Lifecycle lifecycle = getLifecycle();
        FlowConsume consume = (FlowConsume<Bitmap>) bitmap -> {
            // Scaling runs on the IO dispatcher, the consumer on the main thread. It receives the
            // mapped value, not the original resource.
            if (needsLoad) {
                Function1 listener = onRefresh;
                listener.invoke(bitmap);
            } else {
                super.onResourceReady(bitmap, target);
            }
        };
        // Errors from scaling are passed to onFailed, when one was given.
        FlowConsume consume1 = (FlowConsume<Object>) error -> {
            Runnable runnable = onFailed;
            if (runnable != null) {
                runnable.run();
            }
        };
        warp.subscribe(lifecycle, consume, consume1);
    }
}
