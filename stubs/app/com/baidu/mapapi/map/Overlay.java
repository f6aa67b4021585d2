package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's overlay (com.baidu.mapapi.map), which no registry here serves:
 * something drawn on the map.
 */
public abstract class Overlay {
}
