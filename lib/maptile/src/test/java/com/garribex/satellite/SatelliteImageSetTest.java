/*
 * Checks which tiles a set covers at each zoom level, how a tile is fetched from a local tile
 * server and then from the cache, how the cache is measured and cleared, and how a view shows a
 * tile loaded in the background. The server starts once for the class, and its URL template goes
 * in the tile URL property, which getTileUrl reads at each call. The cache is emptied before each
 * test, so every test starts with no cached tile.
 */
package com.garribex.satellite;

import static org.junit.jupiter.api.Assertions.*;

import com.garribex.tileserver.TileServer;
import com.garribex.types.Location;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tile set of a survey, tiles fetched from the stand-in tile server, and the tile cache. */
class SatelliteImageSetTest {

    private static final Location START = new Location(45.0, 5.0);
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};
    private static TileServer server;
    private static String url;

    @BeforeAll
    static void startStandIn() throws IOException {
        server = TileServer.start(0);
        // The template is built from the port the server reports, so tile requests reach this
        // server.
        url = "http://127.0.0.1:" + server.getPort() + "/{provider}/{z}/{x}/{y}.png";
        System.setProperty(SatelliteImageProvider.TILES_URL_PROPERTY, url);
    }

    @AfterAll
    static void stopStandIn() {
        server.close();
        // Clearing the property brings tile URLs back to DEFAULT_TILES_URL for later test classes.
        System.clearProperty(SatelliteImageProvider.TILES_URL_PROPERTY);
    }

    @BeforeEach
    void emptyCache() {
        // Set again because the cache test points the property at an unreachable port; clearing
        // the cache keeps a tile fetched by one test from being served from the cache in another.
        System.setProperty(SatelliteImageProvider.TILES_URL_PROPERTY, url);
        SatelliteImageSet.clearCache();
    }

    private static List<SatelliteImage> level(SatelliteImageSet set, int level) {
        return set.getItems().stream().filter(s -> s.getLevel() == level).collect(Collectors.toList());
    }

    @Test
    void coversTheStartSurroundingsAtEachLevel() {
        SatelliteImageSet set = new SatelliteImageSet(START, SatelliteImageProvider.GOOGLEMAPS, "m", "Cave");
        for (int l = SatelliteImageSet.MIN_LEVEL; l <= SatelliteImageSet.MAX_LEVEL; l++) {
            final int lv = l;
            // One tile holds the start, and the tiles reach at least EXTENT meters (or the cap).
            assertEquals(1, level(set, l).stream().filter(s ->
                    Math.floor(SatelliteImage.tileX(s.getCenter().getLongitude(), lv)) == Math.floor(SatelliteImage.tileX(5.0, lv))
                    && Math.floor(SatelliteImage.tileY(s.getCenter().getLatitude(), lv)) == Math.floor(SatelliteImage.tileY(45.0, lv))).count());
            // The farthest tile centre from the start longitude, turned from degrees into meters
            // along the 45 degree parallel with the 6378137 m equatorial radius.
            double reach = level(set, l).stream().mapToDouble(s -> Math.abs(s.getCenter().getLongitude() - 5.0)).max().orElse(0)
                    * Math.PI / 180 * 6378137 * Math.cos(Math.toRadians(45));
            // An edge tile's centre can sit up to one 256 pixel tile short of EXTENT, hence the
            // allowance; a level capped at MAX_TILE_RADIUS, 25 by 25 tiles, passes anyway.
            assertTrue(reach >= SatelliteImageSet.EXTENT - 256 * SatelliteImage.metersPerPixel(45, l)
                    || level(set, l).size() == 25 * 25, "level " + l);
        }
        // At level 5 a tile is wider than 2500 m, so ceil(EXTENT / tile width) is 1 and the block
        // is 3 by 3; at level 19 the radius is capped at 12, giving 25 rows of 25.
        assertEquals(9, level(set, 5).size());
        assertEquals(25 * 25, level(set, 19).size());
        // Ground size of a level 15 pixel at 45 degrees: 3.378 m, that is 11.08 ft.
        assertEquals(3.378, SatelliteImage.getScaleFactor(START, 15, "m").getX(), 0.001);
        assertEquals(11.083, SatelliteImage.getScaleFactor(START, 15, "ft").getY(), 0.001);
        SatelliteImage tile = level(set, 15).get(0);
        // A tile's scale is taken at its own centre latitude, not at the start's.
        assertEquals(SatelliteImage.metersPerPixel(tile.getCenter().getLatitude(), 15), tile.getScaleFactorX(), 1e-9);
        assertEquals(tile.getScaleFactorX(), tile.getScaleFactorY(), 1e-4);
        // The hash uses the coordinate values, so a new Location with equal coordinates gives the
        // same hash, while a change of unit changes it.
        assertEquals(set.getSatelliteSetHash(),
                SatelliteImageSet.getSatelliteSetHash("Cave", SatelliteImageProvider.GOOGLEMAPS, new Location(45.0, 5.0), "m"));
        assertNotEquals(set.getSatelliteSetHash(),
                SatelliteImageSet.getSatelliteSetHash("Cave", SatelliteImageProvider.GOOGLEMAPS, START, "ft"));
        // No location gives an empty set rather than an exception.
        assertTrue(new SatelliteImageSet(null, SatelliteImageProvider.GOOGLEMAPS, "m", "Cave").getItems().isEmpty());
    }

    @Test
    void fetchesATileFromTheServerThenFromTheCache() throws IOException {
        // The first item is a level 5 tile, since levels are built from MIN_LEVEL up, and it is
        // the top-left one of the 3 by 3 block.
        SatelliteImage tile = new SatelliteImageSet(START, SatelliteImageProvider.GOOGLEMAPS, "m", "Cave").getItems().get(0);
        byte[] downloaded = tile.fetch();
        assertTrue(tile.isDownloaded());
        assertFalse(tile.isFromCache());
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(downloaded, 4));
        assertTrue(Files.isRegularFile(tile.cacheFile()));

        // With the server unreachable, the same tile still comes, from the cache.
        System.setProperty(SatelliteImageProvider.TILES_URL_PROPERTY, "http://127.0.0.1:1/{z}/{x}/{y}.png");
        SatelliteImage again = new SatelliteImageSet(START, SatelliteImageProvider.GOOGLEMAPS, "m", "Cave").getItems().get(0);
        assertArrayEquals(downloaded, again.fetch());
        assertTrue(again.isFromCache());
        assertFalse(again.isDownloaded());
        // No TOPOMAP tile was cached, so with the server unreachable its fetch fails with
        // IOException: the cache tells providers apart.
        SatelliteImage other = new SatelliteImageSet(START, SatelliteImageProvider.TOPOMAP, "m", "Cave").getItems().get(0);
        assertThrows(IOException.class, other::fetch);
    }

    @Test
    void measuresAndClearsTheCache() throws IOException {
        List<SatelliteImage> items = new SatelliteImageSet(START, SatelliteImageProvider.GOOGLEMAPS, "m", "Cave").getItems();
        items.get(0).fetch();
        items.get(1).fetch();
        // The cache was emptied before the test, so it holds only the two fetched tiles; items 0
        // and 1 are neighbouring tiles and get separate files.
        File[] files = SatelliteImageSet.getCacheDirectory().listFiles();
        assertEquals(2, files.length);
        long bytes = Arrays.stream(files).mapToLong(File::length).sum();
        // getCacheSize reports in units of 1024 x 1024 bytes.
        assertEquals(bytes / (1024.0 * 1024.0), SatelliteImageSet.getCacheSize(), 1e-12);

        SatelliteImageSet.clearCache();
        assertEquals(0.0, SatelliteImageSet.getCacheSize());
        assertEquals(0, SatelliteImageSet.getCacheDirectory().listFiles().length);
    }

    @Test
    void loadsTheImageInTheBackgroundIntoItsView() throws Exception {
        // Decoding needs the JavaFX toolkit (under xvfb-run in CI).
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        SatelliteImage tile = new SatelliteImageSet(START, SatelliteImageProvider.GOOGLEMAPS, "m", "Cave").getItems().get(0);
        SimpleBooleanProperty trigger = new SimpleBooleanProperty();
        CountDownLatch updated = new CountDownLatch(1);
        // The trigger starts false, so the view's first setValue(true) fires this listener once.
        trigger.addListener((o, oldValue, newValue) -> updated.countDown());
        // The variable keeps the view reachable until the end of the test, and with it the
        // listener that the tile holds only weakly.
        SatelliteImageView view = new SatelliteImageView(tile, trigger);

        tile.loadImageInBackground();
        // Waits at most 20 seconds for the loaded image to reach the view.
        assertTrue(updated.await(20, TimeUnit.SECONDS));
        assertTrue(tile.isDownloaded());
        assertFalse(tile.isNotLoaded());
        assertEquals(256, view.getImage().getWidth());
        // No image is still loading once this one has arrived.
        assertEquals(0, SatelliteImage.getLoadingImages());
    }
}
