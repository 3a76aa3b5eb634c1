/*
 * Caches typefaces by asset path in a static map, so each path is read from the assets once for
 * the life of the process.
 */
package helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets (e.g. "fonts/Sansation_Regular.ttf"), each loaded once.
 */
public class FontLoader {

    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Synchronized so two callers cannot both miss and load the same path.
     */
    public static synchronized Typeface load(String path, Context context) {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            cache.put(path, typeface);
        }
        return typeface;
    }
}
