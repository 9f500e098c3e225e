/*
 * Serves map tiles to an osmdroid map view from its in-memory tile cache and falls back to a
 * single CacheTileDownloader for tiles that are missing or expired. getMapTile returns whatever is
 * cached, even an expired tile or null. If no request for that tile is in flight, it records one
 * in mWorking and starts an async download. The downloader reports back through
 * mapTileRequestCompleted, mapTileRequestFailed or mapTileRequestExpiredTile. Each of these
 * removes the tile from mWorking once no provider is left, so mWorking holds the tiles still in
 * progress.
 */
package com.syvozo.gmobile.tileprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class CacheTileProvider extends MapTileProviderBase {

    protected IRegisterReceiver mRegisterReceiver = null;

    /**
     * Maps each tile with a download in flight to its request; every access synchronizes on the
     * map itself.
     */
    protected final HashMap<MapTile, MapTileRequestState> mWorking = new HashMap<MapTile, MapTileRequestState>();

    protected final CacheTileDownloader mCacheTileDownloader;

    public CacheTileProvider(ITileSource source, IRegisterReceiver registerReceiver, MapTileModuleProviderBase[] modules) {
        super(source);

        mRegisterReceiver = registerReceiver;
        // The downloader is built from the same source, and setTileSource keeps the two in step
        // afterwards.
        mCacheTileDownloader = new CacheTileDownloader(source);
    }

    protected CacheTileProvider(final ITileSource aTileSource, final IRegisterReceiver aRegisterReceiver) {
        this(aTileSource, aRegisterReceiver, new MapTileModuleProviderBase[] {});
    }

    public CacheTileProvider(final Context context, final ITileSource tileSource) {
        this(tileSource, new SimpleRegisterReceiver(context));
    }

    @Override
    public void detach() {
        // Detaches the downloader first, so its filesystem cache is released before the provider's
        // own caches are cleared.
        synchronized (mCacheTileDownloader) {
            mCacheTileDownloader.detach();
        }
        mTileCache.clear();
        synchronized (mWorking) {
            mWorking.clear();
        }
        clearTileCache();

        if (mRegisterReceiver != null) {
            mRegisterReceiver.destroy();
            mRegisterReceiver = null;
        }
        super.detach();
    }

    @Override
    public Drawable getMapTile(final MapTile pTile) {
        // Check the tile cache first
        Drawable tile = mTileCache.getMapTile(pTile);
        if (tile != null) {
            // A fresh cached tile is returned at once; an expired one is still returned below,
            // after a reload has been requested.
            if (!ExpirableBitmapDrawable.isDrawableExpired(tile)) {
                return tile;
            }
        }

        MapTileRequestState state = null;
        final boolean alreadyInProgress;
        synchronized (mWorking) {
            // Read under the lock, but the lock is released before the request is built, so the
            // check is repeated below.
            alreadyInProgress = mWorking.containsKey(pTile);
        }

        if (!alreadyInProgress) {
            synchronized (mCacheTileDownloader) {
                // The request's provider list holds only the downloader, so each request has at
                // most one provider to try.
                final MapTileModuleProviderBase[] providerArray = new MapTileModuleProviderBase[1];
                providerArray[0] = mCacheTileDownloader;

                state = new MapTileRequestState(pTile, providerArray, this);
            }

            synchronized (mWorking) {
                // Check again if the request was added.
                if (mWorking.containsKey(pTile)) {
                    // It's already in the queue, we'll do nothing.
                    return tile;
                }

                mWorking.put(pTile, state);
            }

            // Returns null when the downloader is ruled out, for example when data connections are
            // disallowed, because getUsesDataConnection returns true; the request then fails at
            // once.
            final MapTileModuleProviderBase provider = findNextAppropriateProvider(state);
            if (provider != null) {
                provider.loadMapTileAsync(state);
            } else {
                mapTileRequestFailed(state);
            }
        }
        return tile;

    }

    @Override
    public void mapTileRequestCompleted(final MapTileRequestState pState, final Drawable pDrawable) {

        // Remove the request from the working list.
        synchronized (mWorking) {
            mWorking.remove(pState.getMapTile());
            //Put the tile into the cache.
            mTileCache.putTile(pState.getMapTile(), pDrawable);
        }
        super.mapTileRequestCompleted(pState, pDrawable);
    }


    @Override
    public void mapTileRequestFailed(final MapTileRequestState pState) {

        // Tries any provider still left in the request before giving up; the downloader has
        // already been taken from the list, so none remains.
        final MapTileModuleProviderBase nextProvider = findNextAppropriateProvider(pState);
        if (nextProvider != null) {
            nextProvider.loadMapTileAsync(pState);
            return;
        }

        // Remove the request from the working list.
        synchronized (mWorking) {
            mWorking.remove(pState.getMapTile());
        }
        super.mapTileRequestFailed(pState);
    }

    @Override
    public void mapTileRequestExpiredTile(MapTileRequestState pState, Drawable pDrawable) {
        super.mapTileRequestExpiredTile(pState, pDrawable);

        // Since this is an expired tile we don't care if we can't find a provider.
        // We will use the expired tile anyway.
        final MapTileModuleProviderBase nextProvider = findNextAppropriateProvider(pState);
        if (nextProvider != null) {
            nextProvider.loadMapTileAsync(pState);
        } else {
            // Remove the request from the working list.
            synchronized (mWorking) {
                mWorking.remove(pState.getMapTile());
            }
        }
    }

    protected MapTileModuleProviderBase findNextAppropriateProvider(final MapTileRequestState aState) {
        boolean providerDoesntExist = false, providerCantGetDataOverMobile = false, providerCantServiceZoomlevel = false;
        MapTileModuleProviderBase provider = null;
        // Look for a provider that:
        //  - exists
        //  - does not need a data connection when data connections are not allowed
        //  - supports the current zoom level
        do {
            // getNextProvider hands out providers in order; a rejected provider is skipped and the
            // next one is checked.
            provider = aState.getNextProvider();
            if (provider != null) {

                // perform some checks
                providerDoesntExist = !getProviderExists(provider);
                providerCantGetDataOverMobile = !useDataConnection()
                        && provider.getUsesDataConnection();

                final int zoomLevel = aState.getMapTile().getZoomLevel();
                // Example: a zoom 20 tile with a source maximum of 19 is rejected, and with no
                // other provider the result is null.
                providerCantServiceZoomlevel = zoomLevel > provider.getMaximumZoomLevel()
                        || zoomLevel < provider.getMinimumZoomLevel();

            }
        // do it all again if we have a provider but we can't use it
        } while (provider != null && (providerDoesntExist || providerCantGetDataOverMobile || providerCantServiceZoomlevel));
        return provider;
    }

    /**
     * Tiles with a download in flight.
     */
    @Override
    public long getQueueSize() {
        synchronized (mWorking) {
            return mWorking.size();
        }
    }

    @Override
    public int getMinimumZoomLevel() {
        // Starts from the tile system's maximum and lowers it to the downloader's minimum, which
        // is 0 when no online source is set.
        int result = TileSystem.getMaximumZoomLevel();
        synchronized (mCacheTileDownloader) {
            if (mCacheTileDownloader.getMinimumZoomLevel() < result) {
                result = mCacheTileDownloader.getMinimumZoomLevel();
            }
        }
        return result;
    }

    @Override
    public int getMaximumZoomLevel() {
        synchronized (mCacheTileDownloader) {
            // A maximum of zero or less from the downloader is reported as 0.
            if (mCacheTileDownloader.getMaximumZoomLevel() > 0) {
                return mCacheTileDownloader.getMaximumZoomLevel();
            }
        }
        return 0;
    }

    @Override
    public void setTileSource(ITileSource tileSource) {
        super.setTileSource(tileSource);
        mCacheTileDownloader.setTileSource(tileSource);
        // Cached tiles came from the old source, so they are dropped.
        clearTileCache();
    }

    public boolean getProviderExists(final MapTileModuleProviderBase aProvider) {
        // Every provider is treated as existing, so this check never rejects one.
        return true;
    }

    @Override
    public IFilesystemCache getTileWriter() {
        // Callers are given no tile writer, since null is returned.
        return null;
    }
}
