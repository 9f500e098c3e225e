/*
 * osmdroid tile source whose base URL is a format string, filled with the tile's x, y and inverted
 * zoom.
 */
package com.syvozo.gmobile.util;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class WialonTileSourceTrack extends OnlineTileSourceBase {
    public WialonTileSourceTrack(String aName, int aZoomMinLevel, int aZoomMaxLevel,
                                 int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        // Zoom is counted down from 17, so osmdroid level 5 requests level 12.
        int mappedZoom = 17 - aTile.getZoomLevel();
        return String.format(getBaseUrl(), aTile.getX(), aTile.getY(), mappedZoom) + mImageFilenameEnding;
    }


}
