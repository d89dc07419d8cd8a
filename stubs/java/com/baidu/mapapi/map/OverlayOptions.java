// Stand-in for the Baidu map SDK (not served here): what a new overlay looks like.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay newOverlay(BaiduMap map);
}
