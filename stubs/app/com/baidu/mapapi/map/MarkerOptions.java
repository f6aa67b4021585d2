package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's marker description (com.baidu.mapapi.map), which no registry
 * here serves.
 */
public final class MarkerOptions extends OverlayOptions {
    public enum MarkerAnimateType {
        jump
    }

    LatLng position;
    BitmapDescriptor icon;
    boolean draggable;
    boolean flat;
    float alpha = 1.0f;
    MarkerAnimateType animateType;
    boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions animateType(MarkerAnimateType animateType) {
        this.animateType = animateType;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Only position and icon reach the Marker; draggable, flat, alpha, animate type and visibility
     * are kept but never applied, unlike in the Baidu SDK.
     */
    @Override
    Overlay createOverlay() {
        return new Marker(this);
    }
}
