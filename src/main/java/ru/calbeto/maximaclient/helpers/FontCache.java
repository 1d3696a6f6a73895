/*
 * Loads font files from the assets "fonts" folder and keeps each loaded Typeface in one shared
 * map, so a font is read from disk only once. getInstance must run before loadTypeface, because
 * getInstance is what creates the map.
 */
package ru.calbeto.maximaclient.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

import ru.calbeto.utils.logging.LogHelper;

public class FontCache {

    private static FontCache instance;
    /**
     * Keyed by the lowercased font name, so "Roboto" and "roboto" share one entry.
     */
    private static HashMap<String, Typeface> typefaces;

    public FontCache() {
    }

    /**
     * Creates the instance and the font map together on the first call, inside the class lock.
     */
    public static FontCache getInstance() {
        synchronized (FontCache.class) {
            if (instance == null) {
                instance = new FontCache();
                typefaces = new HashMap<>();
            }
            return instance;
        }
    }

    /**
     * The path is built from the lowercased name, so "Roboto" resolves to "fonts/roboto.ttf". Any
     * failure is logged and returns null, including a call made before getInstance has created the
     * map. A failed load is not cached, so the next call tries again.
     */
    public Typeface loadTypeface(Context context, String fontName) {
        try {
            String fn = fontName.toLowerCase();
            // Holds the same class lock as getInstance, so the check and the insert happen as one
            // step and two threads cannot both load the same font.
            synchronized (FontCache.class) {
                if (typefaces.containsKey(fn)) {
                    Typeface tf = typefaces.get(fn);
                    return tf;
                }
                Typeface loaded = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/" + fn + ".ttf");
                typefaces.put(fn, loaded);
                return loaded;
            }
        } catch (Exception e) {
            LogHelper.logException(e);
            return null;
        }
    }
}
