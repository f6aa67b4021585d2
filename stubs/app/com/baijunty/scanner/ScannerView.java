package com.baijunty.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.history.HistoryItem;
import app.history.ItemFilter;

/**
 * Stand-in for the camera barcode scanner view (com.baijunty.scanner.ScannerView), which no
 * registry here serves. There is no camera here: the view is an empty preview area that keeps the
 * listener decoded results go to, and scans only between {@link #startScanning} and the pause of
 * the lifecycle it is bound to. A frame given to {@link #decodeFrame} is decoded with zxing and its
 * code handed on to the listener, as the camera's frames would be.
 */
public class ScannerView extends FrameLayout {
    private ItemFilter resultFoundListener;
    private boolean scanning;

    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultFoundListener(ItemFilter listener) {
        this.resultFoundListener = listener;
    }

    /** Scanning starts when the lifecycle resumes and stops when it pauses. */
    public void bindToLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(LifecycleOwner owner) {
                startScanning();
            }

            @Override
            public void onPause(LifecycleOwner owner) {
                scanning = false;
            }
        });
    }

    public void startScanning() {
        scanning = true;
    }

    /**
     * Decodes one preview frame (ARGB pixels, row by row) and hands the code found to the result
     * listener. False when not scanning, without a listener, or when the frame holds no code.
     */
    public boolean decodeFrame(int[] pixels, int width, int height) {
        if (!scanning || resultFoundListener == null) return false;
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return false;
        }
        return resultFoundListener.accept(new HistoryItem(result));
    }
}
