package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's overlay description (com.baidu.mapapi.map), which no registry
 * here serves: what BaiduMap.addOverlay turns into an overlay on the map.
 */
public abstract class OverlayOptions {
    abstract Overlay createOverlay();
}
