/*
 * Downloads map tiles over HTTP for the osmdroid tile pipeline, optionally saving each one to a
 * filesystem cache before turning it into a Drawable. The base module provider runs
 * TileLoader.loadTile on its worker threads. The loader reads the current online tile source,
 * fetches the tile URL, stamps the tile's expiry from the Expires header or from a seven-day
 * default, and returns the drawable. tileLoaded then drops the tile from the pending and working
 * queues and hands the result to the request's callback. The source is held in an AtomicReference
 * so that setTileSource can swap it while loaders run.
 */
package com.syvozo.gmobile.tileprovider;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import microsoft.mappoint.TileSystem;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.Counters;
import org.osmdroid.tileprovider.util.StreamUtils;

public class CacheTileDownloader extends MapTileModuleProviderBase {

    // ===========================================================
    // Constants
    // ===========================================================

    public static boolean DEBUG = false;
    /** In milliseconds. */
    public static long MAX_CACHED_TILE_AGE = 1000L * 60 * 60 * 24 * 7;

    // ===========================================================
    // Fields
    // ===========================================================

    private final IFilesystemCache mFilesystemCache;

    /**
     * May be null, in which case loadTile skips the network check and tries the download anyway.
     */
    private final INetworkAvailablityCheck mNetworkAvailablityCheck;

    /**
     * The tile source for this tile downloader.
     */
    private final AtomicReference<OnlineTileSourceBase> mTileSource = new AtomicReference<OnlineTileSourceBase>();

    // ===========================================================
    // Constructors
    // ===========================================================

    public CacheTileDownloader(final ITileSource pTileSource) {
        // Without a cache or a network check, downloaded tiles are only turned into drawables and
        // nothing is written to disk.
        this(pTileSource, null, null);
    }

    public CacheTileDownloader(final ITileSource aTileSource, final IFilesystemCache pFilesystemCache) {
        this(aTileSource, pFilesystemCache, null);
    }

    public CacheTileDownloader(final ITileSource aTileSource, final IFilesystemCache aFilesystemCache,
                          final INetworkAvailablityCheck aNetworkAvailablityCheck) {
        // Uses the thread count configured in osmdroid's Configuration and a pending queue of 40
        // requests.
        this(aTileSource, aFilesystemCache, aNetworkAvailablityCheck, Configuration.getInstance().getTileDownloadThreads(), 40);
    }

    public CacheTileDownloader(final ITileSource pTileSource,
                          final IFilesystemCache pFilesystemCache,
                          final INetworkAvailablityCheck pNetworkAvailablityCheck, final int pThreadPoolSize,
                          final int pPendingQueueSize) {
        super(pThreadPoolSize, pPendingQueueSize);

        mFilesystemCache = pFilesystemCache;
        mNetworkAvailablityCheck = pNetworkAvailablityCheck;
        // Goes through setTileSource, so a source that is not online is stored as null and
        // downloads are disabled.
        setTileSource(pTileSource);
    }

    public ITileSource getTileSource() {
        return mTileSource.get();
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader();
    }

    @Override
    public boolean getUsesDataConnection() {
        return true;
    }

    @Override
    protected String getName() {
        return "Online Tile Download Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "downloader";
    }

    @Override
    public void detach() {
        super.detach();
        if (mFilesystemCache != null) {
            mFilesystemCache.onDetach();
        }
    }

    @Override
    public int getMinimumZoomLevel() {
        final OnlineTileSourceBase online = mTileSource.get();
        if (online != null) {
            return online.getMinimumZoomLevel();
        }
        // With no online source, zero is reported as the minimum zoom.
        return 0;
    }

    @Override
    public int getMaximumZoomLevel() {
        final OnlineTileSourceBase online = mTileSource.get();
        if (online != null) {
            return online.getMaximumZoomLevel();
        }
        // Falls back to the tile system's maximum zoom when no online source is set.
        return TileSystem.getMaximumZoomLevel();
    }

    @Override
    public void setTileSource(final ITileSource tileSource) {
        // Only an OnlineTileSourceBase can build tile URLs; any other source clears the reference,
        // so loadTile returns null and the zoom getters fall back to their defaults.
        if (tileSource instanceof OnlineTileSourceBase) {
            mTileSource.set((OnlineTileSourceBase) tileSource);
        } else {
            mTileSource.set(null);
        }

    }

    private void removeTileFromQueues(final MapTile tile) {
        // mPending and mWorking are the base class queues shared with its worker threads, so both
        // removals happen under its queue lock.
        synchronized (mQueueLockObject) {
            mPending.remove(tile);
            mWorking.remove(tile);
        }
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    protected class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        public Drawable loadTile(MapTileRequestState state) throws CantContinueException {

            // Read once, so a concurrent setTileSource cannot change the source in the middle of
            // one download.
            final OnlineTileSourceBase tileSource = mTileSource.get();

            if (tileSource == null) {
                return null;
            }

            final MapTile tile = state.getMapTile();

            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection urlConn = null;
            try {
                // skip the download when no network is available
                if (mNetworkAvailablityCheck != null
                        && !mNetworkAvailablityCheck.getNetworkAvailable()) {
                    return null;
                }

                final String url = tileSource.getTileURLString(tile);

                if (TextUtils.isEmpty(url)) {
                    return null;
                }

                urlConn = (HttpURLConnection) new URL(url).openConnection();
                urlConn.setUseCaches(true);
                urlConn.setRequestProperty(Configuration.getInstance().getUserAgentHttpHeader(),
                        OpenStreetMapTileProviderConstants.getUserAgentValue());

                urlConn.connect();

                // Only HTTP_OK is accepted. A redirect or any other code yields null, so this tile is
                // not drawn.
                if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any non-OK response counts as a download error.
                    Counters.tileDownloadErrors++;
                    return null;
                }

                in = urlConn.getInputStream();

                // The whole body is buffered in memory because the bytes are read twice: once by
                // the filesystem cache and once to build the drawable.
                final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
                // The default expiry is now plus MAX_CACHED_TILE_AGE, which is 1000*60*60*24*7 =
                // 604,800,000 ms, or seven days.
                Date expirationDate = new Date(System.currentTimeMillis() + MAX_CACHED_TILE_AGE);

                // default to MAX_CACHED_TILE_AGE if the Expires header is missing or un-parsable
                final String expiresHeader = urlConn.getHeaderField(OpenStreetMapTileProviderConstants.HTTP_EXPIRES_HEADER);
                if (expiresHeader != null && expiresHeader.length() > 0) {
                    try {
                        // A parse failure is swallowed and the seven-day default stays in place.
                        expirationDate = Configuration.getInstance().getHttpHeaderDateTimeFormat().parse(expiresHeader);
                    } catch (final Exception ex) {
                    }
                }
                tile.setExpires(expirationDate);

                StreamUtils.copy(in, out);
                out.flush();
                final byte[] bytes = dataStream.toByteArray();
                final ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                if (mFilesystemCache != null) {
                    mFilesystemCache.saveFile(tileSource, tile, byteStream);
                    // saveFile reads the stream to its end; reset moves it back to the start so
                    // that getDrawable sees the full tile.
                    byteStream.reset();
                }
                // getDrawable may throw LowMemoryException, which the catch below turns into
                // CantContinueException.
                return tileSource.getDrawable(byteStream);
            } catch (final UnknownHostException e) {
                // no network connection so empty the queue
                Counters.tileDownloadErrors++;
                // Rethrowing as CantContinueException lets the base class stop working through its
                // queue, since an unreachable host would fail for every remaining tile.
                throw new CantContinueException(e);
            } catch (final BitmapTileSourceBase.LowMemoryException e) {
                // low memory so empty the queue
                Counters.countOOM++;
                throw new CantContinueException(e);
            } catch (final FileNotFoundException e) {
                // Tile does not exist on the server.
                Counters.tileDownloadErrors++;
                // Counted as an error and returns null, like the other per-tile failures.
                return null;
            } catch (final IOException e) {
                Counters.tileDownloadErrors++;
                return null;
            } catch (final Throwable e) {
                Counters.tileDownloadErrors++;
                // Any other failure, including runtime errors, is counted and yields no tile
                // instead of ending the worker.
                return null;
            } finally {
                // Each resource is closed only if it was opened before the point of failure.
                if (in != null) {
                    StreamUtils.closeStream(in);
                }
                if (out != null) {
                    StreamUtils.closeStream(out);
                }
                if (urlConn != null) {
                    try{
                        urlConn.disconnect();
                    }
                    catch (final Exception ignore){}
                }
            }
        }

        @Override
        protected void tileLoaded(MapTileRequestState pState, Drawable pDrawable) {
            // The tile is removed before the callback runs, so it is no longer queued when the
            // provider reacts to the result.
            removeTileFromQueues(pState.getMapTile());
            pState.getCallback().mapTileRequestCompleted(pState, pDrawable);
        }
    }
}
