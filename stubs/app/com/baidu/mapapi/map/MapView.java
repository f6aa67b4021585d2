package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's map view (com.baidu.mapapi.map), which no registry here serves.
 * There are no map tiles: it draws the markers and the own-position dot of its BaiduMap on a plain
 * background, and passes taps to the map.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFEDEAE2);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** Nothing to resume or pause: the stand-in loads no tiles and runs no animation. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(Color.RED);
        for (Overlay overlay : map.overlays()) {
            if (overlay instanceof Marker && ((Marker) overlay).getPosition() != null) {
                Marker marker = (Marker) overlay;
                float[] at = map.toScreen(marker.getPosition());
                if (marker.icon != null) {
                    canvas.drawBitmap(marker.icon.bitmap, cx + at[0] - marker.icon.bitmap.getWidth() / 2f,
                            cy + at[1] - marker.icon.bitmap.getHeight(), null);
                } else {
                    canvas.drawCircle(cx + at[0], cy + at[1], 12f, paint);
                }
            }
        }
        // The own position is drawn as a plain dot, with its accuracy and direction left out,
        // unlike the Baidu SDK, which draws an accuracy circle around it.
        MyLocationData me = map.myLocation();
        if (me != null) {
            float[] at = map.toScreen(new LatLng(me.latitude, me.longitude));
            paint.setColor(Color.BLUE);
            canvas.drawCircle(cx + at[0], cy + at[1], 14f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled: a down and up within the touch slop reach the map as a tap, and
        // dragging or pinching never moves the camera, unlike the Baidu SDK map view, which pans
        // and zooms.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    map.onTap(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
