package net.taldania.fabric.features;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.taldania.bluemap.MapAddon;
import net.taldania.core.map.MapData;
import net.taldania.core.map.MapModel;
import net.taldania.core.map.MapService;

/**
 * Holds the references to the BlueMap integration layer
 * ({@code net.taldania.bluemap}) in a class of its own, so those classes are
 * resolved only when this class is used.
 */
final class BlueMapHook {

    private BlueMapHook() {
        // static-only
    }

    /**
     * Starts the BlueMap addon and returns a handle (the {@link MapAddon}).
     * While no map service is available, the feed serves empty data.
     */
    static Object start(Supplier<MapService> service, Logger log) {
        // Returned as Object so callers never name MapAddon; stop casts it back, so it accepts
        // only a value from this method.
        return MapAddon.start(new MapAddon.Feed() {
            @Override
            public MapData snapshot() {
                // Read on every call, so a service that appears or goes away later takes effect on
                // the next snapshot.
                MapService s = service.get();
                return s == null ? MapData.empty() : s.snapshot();
            }

            @Override
            public JsonObject playersJson() {
                MapService s = service.get();
                // Without a service, an empty player list stamped with the current time.
                return s == null
                        ? MapModel.playersJson("", List.of(), System.currentTimeMillis())
                        : s.playersJson();
            }
        }, log);
    }

    /** Stops the BlueMap addon (the handle from {@link #start}). */
    static void stop(Object handle) {
        ((MapAddon) handle).stop();
    }
}
