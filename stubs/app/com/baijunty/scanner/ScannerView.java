package com.baijunty.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.history.ItemFilter;

/**
 * Stand-in for the camera barcode scanner view (com.baijunty.scanner.ScannerView), which no
 * registry here serves. There is no camera decoding here: the view is an empty preview area that
 * keeps the listener decoded results would go to, and scans only between {@link #startScanning}
 * and the pause of the lifecycle it is bound to.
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
}
