package com.garribex.satellite;

import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.garribex.types.tools.Profiling;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The satellite tiles that cover a survey's surroundings: for each zoom level from MIN_LEVEL to
 * MAX_LEVEL, the tiles within EXTENT meters of the first start location (at most
 * MAX_TILE_RADIUS tiles on each side of the centre tile). Tiles are loaded on demand; the
 * downloaded ones are kept in the tile cache under ARIANE_ROOT_DIR/Cache.
 */
public class SatelliteImageSet {

    public static final int MIN_LEVEL = 5;
    public static final int MAX_LEVEL = 19;
    /** Half side of the covered square around the start location, in meters. */
    static final double EXTENT = 2500;
    static final int MAX_TILE_RADIUS = 12;
    private static final double BYTES_PER_MO = 1024.0 * 1024.0;

    private final List<SatelliteImage> items;
    private final int satelliteSetHash;

    public SatelliteImageSet(Location location, SatelliteImageProvider provider, String unit, String caveName) {
        if (Constant.PROFILING_MAPTILE) {
            Profiling.startClock("SatelliteImageSet");
        }
        satelliteSetHash = getSatelliteSetHash(caveName, provider, location, unit);
        items = location == null ? List.of() : Collections.unmodifiableList(buildItems(location, provider, unit));
        if (Constant.PROFILING_MAPTILE) {
            Profiling.getClock("SatelliteImageSet", items.size() + " tiles");
        }
    }

    private static List<SatelliteImage> buildItems(Location location, SatelliteImageProvider provider, String unit) {
        List<SatelliteImage> list = new ArrayList<>();
        for (int level = MIN_LEVEL; level <= MAX_LEVEL; level++) {
            int n = 1 << level;
            double tileMeters = SatelliteImage.metersPerPixel(location.getLatitude(), level) * SatelliteImage.TILE_SIZE;
            int radius = Math.min(Math.min((int) Math.ceil(EXTENT / tileMeters), MAX_TILE_RADIUS), (n - 1) / 2);
            int cx = (int) Math.floor(SatelliteImage.tileX(location.getLongitude(), level));
            int cy = (int) Math.floor(SatelliteImage.tileY(location.getLatitude(), level));
            for (int y = Math.max(0, cy - radius); y <= Math.min(n - 1, cy + radius); y++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    list.add(new SatelliteImage(provider, Math.floorMod(cx + dx, n), y, level, unit));
                }
            }
        }
        return list;
    }

    public List<SatelliteImage> getItems() {
        return items;
    }

    public int getSatelliteSetHash() {
        return satelliteSetHash;
    }

    /** The hash of what a set depends on: a set is rebuilt when any of these changes. */
    public static int getSatelliteSetHash(String caveName, SatelliteImageProvider provider, Location location, String unit) {
        return Objects.hash(caveName, provider == null ? null : provider.name(),
                location == null ? null : location.getLatitude(),
                location == null ? null : location.getLongitude(), unit);
    }

    static File getCacheDirectory() {
        return new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache");
    }

    /** Deletes every file of the tile cache. */
    public static void clearCache() {
        File[] files = getCacheDirectory().listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** The size of the tile cache in Mo (1024 x 1024 bytes). */
    public static double getCacheSize() {
        File[] files = getCacheDirectory().listFiles(File::isFile);
        long bytes = 0;
        if (files != null) {
            for (File file : files) {
                bytes += file.length();
            }
        }
        return bytes / BYTES_PER_MO;
    }
}
