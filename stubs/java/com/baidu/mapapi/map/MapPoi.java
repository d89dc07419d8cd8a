// Stand-in for the Baidu map SDK (not served here): a point of interest tapped on the map; the stand-in draws none.
package com.baidu.mapapi.map;

public final class MapPoi {
    MapPoi() {
    }
}
