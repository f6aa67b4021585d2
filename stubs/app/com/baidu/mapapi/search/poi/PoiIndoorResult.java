package com.baidu.mapapi.search.poi;

/**
 * Stand-in for the Baidu search SDK's PoiIndoorResult (com.baidu.mapapi.search.poi), which no registry here
 * serves. The stand-in runs no detail or indoor searches, so it never makes one.
 */
public class PoiIndoorResult {
}
