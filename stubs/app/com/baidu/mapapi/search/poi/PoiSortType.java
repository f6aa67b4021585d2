package com.baidu.mapapi.search.poi;

/**
 * Stand-in for the Baidu search SDK's order of nearby results (com.baidu.mapapi.search.poi),
 * which no registry here serves.
 */
public enum PoiSortType {
    comprehensive,
    distance_from_near_to_far
}
