package com.dalnonix.bkoolmobile.general;

import android.content.Context;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.beans.BMIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase con métodos ayudantes
 * Métodos de ayuda para la creación de objetos
 */

public class ModelUtils {

    /**
     * Built once and kept for the process, with texts resolved from the first context passed in.
     * Later resource changes are not reflected.
     */
    private static List<BMIndicator> mIndicators;

    /**
     * Método que se encarga de crear el listado de indicadores
     * @param context Contexto de la aplicación
     * @return Listado de indicadores
     */
    public static List<BMIndicator> getListIndicators(Context context) {
        if (mIndicators == null) {
            mIndicators = new ArrayList<>();

            // These ids are the values stored by the indicator preferences in UtilDalnonix, and the
            // defaults 6, 12, 2 and 3 there must exist here. The list keeps insertion order, not
            // id order, so heart rate (3) comes after cadence.
            mIndicators.add(new BMIndicator(BMIndicator.ID_DISTANCE, context.getResources().getString(R.string.DISTANCE),
                    false, context.getResources().getString(R.string.DISTANCE_UNIT_KM)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_SPEED, context.getResources().getString(R.string.CURRENT_SPEED),
                    true, context.getResources().getString(R.string.SPEED_UNIT_KMH)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_SPEED_MAX, context.getResources().getString(R.string.MAX_SPEED),
                    false, context.getResources().getString(R.string.SPEED_UNIT_KMH)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_SPEED_AVERAGE, context.getResources().getString(R.string.AVERAGE_SPEED),
                    false, context.getResources().getString(R.string.SPEED_UNIT_KMH)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_POWER, context.getResources().getString(R.string.CURRENT_POWER),
                    true, context.getResources().getString(R.string.POWER_UNIT_W)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_POWER_MAX, context.getResources().getString(R.string.MAX_POWER),
                    false, context.getResources().getString(R.string.POWER_UNIT_W)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_POWER_AVERAGE, context.getResources().getString(R.string.AVERAGE_POWER),
                    false, context.getResources().getString(R.string.POWER_UNIT_W)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_CADENCE, context.getResources().getString(R.string.CADENCE),
                    true, context.getResources().getString(R.string.CADENCE_UNIT_RPM)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_CADENCE_MAX, context.getResources().getString(R.string.CADENCE_MAX),
                    false, context.getResources().getString(R.string.CADENCE_UNIT_RPM)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_CADENCE_AVERAGE, context.getResources().getString(R.string.AVERAGE_CADENCE),
                    false, context.getResources().getString(R.string.CADENCE_UNIT_RPM)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_HEART_RATE, context.getResources().getString(R.string.HEART_RATE),
                    true, context.getResources().getString(R.string.HEART_RATE_UNIT_BPM)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_HEART_RATE_MAX, context.getResources().getString(R.string.MAX_HEART_RATE),
                    false, context.getResources().getString(R.string.HEART_RATE_UNIT_BPM)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_HEART_RATE_AVERAGE, context.getResources().getString(R.string.AVERAGE_HEART_RATE),
                    false, context.getResources().getString(R.string.HEART_RATE_UNIT_BPM)));
            mIndicators.add(new BMIndicator(BMIndicator.ID_CALORIES, context.getResources().getString(R.string.CALORIES),
                    false, context.getResources().getString(R.string.KCALORIES)));

        }
        // Callers get a new list on each call, so adding or removing items does not touch the
        // cached list. The BMIndicator objects themselves are shared.
        return new ArrayList<>(mIndicators);
    }

    /**
     * Método para obtener un indicador por su identificador
     *
     * @param id      Identificador del indicador
     * @param context Contexto de la aplicación
     * @return Indicador encontrado
     */
    public static BMIndicator getIndicatorById(int id, Context context) {
        // Linear search that copies the whole list on every lookup. An unknown id returns null.
        for (BMIndicator indicator : getListIndicators(context)) {
            if (indicator.getId() == id) {
                return indicator;
            }
        }
        return null;
    }
}
