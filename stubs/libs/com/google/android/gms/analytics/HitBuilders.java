/*
 * Sustituto de com.google.android.gms.analytics.HitBuilders (Google Analytics, servicio que no se
 * puede alcanzar desde aquí). Construye los valores de un hit como un mapa de texto.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Constructores de hits para Tracker.send.
 */
public class HitBuilders {

    static final String KEY_HIT_TYPE = "hitType";

    /** Hit de pantalla vista. */
    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(KEY_HIT_TYPE, "screenview");
            return hit;
        }
    }

    /** Hit de evento: categoría, acción, etiqueta y valor. */
    public static class EventBuilder {

        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder() {
            mHit.put(KEY_HIT_TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mHit.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
