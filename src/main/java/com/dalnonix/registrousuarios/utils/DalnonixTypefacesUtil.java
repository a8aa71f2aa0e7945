package com.dalnonix.registrousuarios.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Caches each Typeface by asset path in a static map, so views sharing a font reuse one instance
 * for the life of the process.
 */
public class DalnonixTypefacesUtil {

    public final static String OPENSANS_BOLD = "fonts/OpenSans-Bold.ttf";

    public final static String OPENSANS_CONDENSED = "fonts/OpenSans-Condensed.ttf";

    public final static String OPENSANS_CONDENSED_LIGHT = "fonts/OpenSans-Condensed-Light.ttf";

    public final static String OPENSANS_CONDENSED_BOLD = "fonts/OpenSans-Condensed-Bold.ttf";

    public final static String OPENSANS_LIGHT = "fonts/OpenSans-Light.ttf";

    public final static String OPENSANS_REGULAR = "fonts/OpenSans-Regular.ttf";

    private static HashMap<String, Typeface> typefaceHashMap;

    /**
     * Obtain Typeface avoiding generate a new Object when it already exist
     * @param context {@link Context}
     * @param fontPath {@link String} Path to font
     * @return {@link Typeface}
     */
    public static Typeface getDalnonixTypeFace(Context context, String fontPath){
        if(typefaceHashMap == null){
            typefaceHashMap = new HashMap<>();
        }

        // Context is only used on a miss. After clearDalnonixTypefaces the next call loads from
        // assets again.
        if(typefaceHashMap.containsKey(fontPath)){
            return typefaceHashMap.get(fontPath);
        }else{
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            typefaceHashMap.put(fontPath, typeface);
            return typeface;
        }
    }

    /**
     * Remove all elements from hashMap
     */
    public static void clearDalnonixTypefaces(){
        if(typefaceHashMap != null){
            typefaceHashMap.clear();
        }
    }
}
