package com.baidu.mapapi.search.poi;

/**
 * Stand-in for the Baidu search SDK's search listener (com.baidu.mapapi.search.poi), which no
 * registry here serves. PoiSearch calls it on the main thread.
 */
public interface OnGetPoiSearchResultListener {
    void onGetPoiResult(PoiResult result);

    void onGetPoiDetailResult(PoiDetailResult result);

    void onGetPoiDetailResult(PoiDetailSearchResult result);

    void onGetPoiIndoorResult(PoiIndoorResult result);
}
