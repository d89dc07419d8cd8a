package com.lanvevan.tracker.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapColorScheme;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.common.MainDeviceActivity;
import com.lanvevan.tracker.ui.customer.PoiDetialActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * The map screens, by kind, and the map type and colour settings.
 */
public class MapUtil {
    /**
     * The screen of a kind: 1 the customer and dealer home, 2 the device-account home, 6 a POI on
     * the map; null when there is none.
     */
    public static Intent buildIntentByMap(Activity activity, int type) {
        switch (type) {
            case 1:
                return new Intent(activity, MainBaiduActivity.class);
            case 6:
                return new Intent(activity, PoiDetialActivity.class);
            case 2:
                return new Intent(activity, MainDeviceActivity.class);
            default:
                return null;
        }
    }

    /**
     * The satellite button: switches between the street map (or the topographic one) and the
     * satellite view, and keeps the choice.
     */
    public static int choseGoogleMapType(ShareData shareData, int current, GoogleMap map, TileOverlay tileOverlay) {
        int base = Constants.Config.isNordicGPSMap ? Constants.GoogleMapType.NorskTopokart : Constants.GoogleMapType.STREET;
        int type = current == Constants.GoogleMapType.HYBRID ? base : Constants.GoogleMapType.HYBRID;
        SettingsUtil.setChoseGoogleMapType(shareData, type);
        showMap(type, map, tileOverlay);
        return type;
    }

    /**
     * Shows a map type; the topographic tiles lie over a map with no base layer.
     */
    public static void showMap(int type, GoogleMap map, TileOverlay tileOverlay) {
        if (map == null) {
            return;
        }
        if (type == Constants.GoogleMapType.HYBRID) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (type == Constants.GoogleMapType.TERRAIN) {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        } else if (type == Constants.GoogleMapType.NorskTopokart && tileOverlay != null) {
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        if (tileOverlay != null) {
            tileOverlay.setVisible(type == Constants.GoogleMapType.NorskTopokart);
        }
    }

    /**
     * The map theme setting: as the device, light or dark.
     */
    public static void setMapColorScheme(ShareData shareData, GoogleMap map) {
        if (map == null) {
            return;
        }
        int theme = SettingsUtil.getMapTheme(shareData);
        map.setMapColorScheme(theme == Constants.MapTheme.light ? MapColorScheme.LIGHT
                : theme == Constants.MapTheme.dark ? MapColorScheme.DARK : MapColorScheme.FOLLOW_SYSTEM);
    }

    /**
     * The Norwegian topographic map tiles.
     */
    public static TileProvider getNorskTopokartTileProvider() {
        return new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                try {
                    return new URL(String.format(Locale.US,
                            "https://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=topo4&zoom=%d&x=%d&y=%d", zoom, x, y));
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        };
    }

    /**
     * How many points a playback shows in the marker's info window before it moves the details
     * to the panel above the map.
     */
    public static int getMaxInfowindowShowNumber() {
        return 20;
    }
}
