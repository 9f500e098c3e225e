/*
 * osmdroid tile source that builds each tile URL by appending "x_y_zoom" and the file ending to
 * the base URL.
 */
package com.syvozo.gmobile.util;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class WialonTilesSource extends OnlineTileSourceBase {


    public WialonTilesSource(String aName, int aZoomMinLevel, int aZoomMaxLevel,
                             int aTileSizePixels, String aImageFilenameEnding,
                             String[] aBaseUrl){
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
                aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString(MapTile pTile) {
        int mappedZoom = 17 - pTile.getZoomLevel();
        // With zoom inverted from 17, tile x=3, y=7 at level 10 with ending ".png" gives the base
        // URL plus "3_7_7.png".
        return getBaseUrl() + pTile.getX() + "_" + pTile.getY() + "_" + mappedZoom + mImageFilenameEnding;
    }
}
