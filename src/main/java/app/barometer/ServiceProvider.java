/*
 * Lazily builds and caches one ElevationProvider wired to a PressureStore, a filtered
 * ElevationSource and an ElevationFailureListener, all held in static fields. The first getManager
 * call creates everything with its context; later calls return the cached objects and ignore their
 * context. The store's PressureConfig receives a key derived from launcher-icon pixels, a
 * time-based key provider and a validator.
 */
package app.barometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dranotia.barometersensor.R;

import elevation.ElevationProvider;
import network.ElevationService;
import sources.ElevationSource;
import sources.PressureStore;
import config.PressureConfig;
import validation.KeyProvider;
import validation.PressureReading;
import validation.ReadingValidator;
import tracking.ElevationFilter;

public class ServiceProvider {

    private static PressureStore store;
    private static ElevationSource provider;
    private static ElevationProvider manager;
    private static ElevationFailureListener elevationSource;

    private static PressureConfig createManager(Context context) {
        PressureConfig.PressureConfigBuilder builder = new PressureConfig.PressureConfigBuilder();
        builder.setKey(createKey(context));
        builder.setKeyProvider(new TimeKeyProvider());
        PressureConfig configuration = builder.build();
        configuration.setValidator(new ValidityChecker());
        return configuration;
    }

    private static PressureStore getStore(Context context) {
        if (store == null) {
            store = new PressureStore();
            store.setConfig(createManager(context));
        }
        return store;
    }

    // Builds the key from pixels of the launcher icon, sampled by the package name length
    private static byte[] createKey(Context context) {
        Bitmap resource = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launch);
        int size = (context.getApplicationContext().getPackageName()).length();
        // Only the first size entries are filled and read. The icon must be more than 10 pixels
        // wide and tall, or the modulo below divides by zero. Example: with size 20 and a 48-pixel
        // icon, i = 20 samples pixel (21, 21).
        int[] colors = new int[1 + size * 2];
        for (int i = size; i < size + size; i++) {
            colors[i - size] = resource.getPixel(i % (resource.getWidth() - 10) + 1, i % (resource.getHeight() - 10) + 1);
        }
        StringBuilder keyMaker = new StringBuilder("x");
        for (int i = 0; i < size; i++) {
            keyMaker.append(Math.abs(colors[i]));
        }
        return keyMaker.toString().getBytes();
    }

    private static ElevationSource createElevationSource(Context context) {
        if (provider == null) {
            provider = new ElevationSource(context);
            provider.setFilter(new ElevationFilter(5000L, 20.0));
        }
        return provider;
    }

    public static ElevationProvider getManager(Context context) {
        if (manager == null) {
            // The weather services' address setting is read through the first caller's context
            ElevationService.setContext(context.getApplicationContext());
            elevationSource = new ElevationFailureListener(context);
            manager = new ElevationProvider();
            manager.addPressureStore(getStore(context));
            manager.addElevationSource(createElevationSource(context));
            manager.setListener(elevationSource);
        }
        return manager;
    }
    private static class TimeKeyProvider implements KeyProvider {
        @Override
        public byte[] getKey() {
            // With a 13-digit millisecond count, the first five digits change once every
            // 100,000,000 ms, the same step ValidityChecker rounds to.
            String key = "" + System.currentTimeMillis();
            key = key.substring(0, 5);
            return key.getBytes();
        }
    }

    private static class ValidityChecker implements ReadingValidator {
        @Override
        public boolean isValid(PressureReading reading) {
            if (!(reading instanceof PressureConfig))
                return false;
            PressureConfig configuration = (PressureConfig) reading;
            long creationDate = configuration.getCreationTime();
            long currentDate = System.currentTimeMillis();
            // Rounds the creation time down to a multiple of 100,000,000 ms; the reading is valid
            // only while the current time is still inside that block. Example: a creation time of
            // 250,000,000 rounds to 200,000,000, so 299,999,999 gives 0 (valid) and 300,000,000
            // gives 1 (invalid).
            creationDate /= 100000000L;
            creationDate *= 100000000L;
            long pastDays = (currentDate - creationDate) / 100000000L;
            return pastDays <= 0;
        }
    }
}
