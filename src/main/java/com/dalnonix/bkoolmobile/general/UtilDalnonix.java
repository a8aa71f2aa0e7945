package com.dalnonix.bkoolmobile.general;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.beans.BMIndicator;

/**
 * Everything is read from and written to the private preferences file "preferencias_dalnonix", and
 * all keys below share it.
 */
public class UtilDalnonix {

    /**
     * Changing any key string below makes values stored under the old key unreadable.
     */
    public static final String PREFERENCIA_KEY_BETA_FEATURES_ENABLES = "preferencia_key_beta_features_enables";

    // Preferences
    private static final String PREF_TRAINER_ADDRESS = "pref_trainer_address";
    private static final String PREF_CSC_ADDRESS = "pref_csc_address";
    private static final String PREF_HRS_ADDRESS = "pref_hrs_address";
    /**
     * The indicator keys store indicator ids from ModelUtils, one per screen position.
     */
    private static final String PREF_INDICADOR_TOP = "pref_indicador_top";
    private static final String PREF_INDICADOR_LEFT = "pref_indicador_left";
    private static final String PREF_INDICADOR_RIGHT = "pref_indicador_right";
    private static final String PREF_INDICADOR_BOTTOM = "pref_indicador_bottom";


    /**
     * Metodo para abrir una url en un navegador interno o en su defecto en un navegador externo
     *
     * @param activity contexto donde ejecutar la tarea
     * @param url      url
     */
    public static void openURL(Context activity, String url) {
        // Shows the page in a Custom Tab with the gray toolbar color and a white secondary toolbar
        // color.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(ActivityCompat.getColor(activity, R.color.grayActionbar))
                .setSecondaryToolbarColor(ActivityCompat.getColor(activity, R.color.white))
                .build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    /**
     * Metodo para compartir la aplicación (pop-up)
     *
     * @param context contexto donde ejecutar la tarea
     */
    public static void shareApp(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String subject = context.getString(R.string.SHARE_APPLICATION_TEXT);
        // Replaces every "@1" in the share text with the package name. E.g. "id=@1" becomes
        // "id=com.dalnonix.bkoolmobile" when that is the package.
        subject = subject.replace("@1", context.getPackageName());
        // The subject is the app name and the body is the substituted text.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, subject);

        // A chooser is always shown, even when only one app can handle the share.
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.SHARE_APPLICATION)));
    }

    /**
     * Método para comprobar si las características Beta están habilitadas en la aplicación
     *
     * @param context contexto donde ejecutar la tarea
     * @return true si estan activadas las características Beta
     */
    public static boolean isBetaFeaturesEnable(Context context) {
        // A null context reports true, while a readable file without the key reports false.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean(PREFERENCIA_KEY_BETA_FEATURES_ENABLES, false);
            }
        }

        return true;
    }

    /**
     * Método para establecer si las características Beta están activadas en la aplicación
     *
     * @param context contexto donde ejecutar la tarea
     * @param enable  (boolean) Si las características beta están activadas o no
     */
    public static void setBetaFeaturesEnable(Context context, boolean enable) {
        // A null context silently does nothing. apply() writes to disk in the background, but
        // reads in this process see the new value at once.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putBoolean(PREFERENCIA_KEY_BETA_FEATURES_ENABLES, enable);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Método para obtener la dirección del rodillo Bluetooth guardada en memoria
     *
     * @param context contexto donde ejecutar la tarea
     * @return dirección del rodillo Bluetooth
     */
    public static String getTrainerAddress(Context context) {
        // Unlike the beta methods, these accessors require a non-null context. Each address getter
        // returns null when nothing is stored for its key.
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        return sp.getString(PREF_TRAINER_ADDRESS, null);
    }

    /**
     * Método para obtener la dirección de los sensores de cadencia Bluetooth guardada en memoria
     *
     * @param context contexto donde ejecutar la tarea
     * @return dirección del sensor Bluetooth
     */
    public static String getCscAddress(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        return sp.getString(PREF_CSC_ADDRESS, null);
    }

    /**
     * Método para obtener la dirección del sensor de ritmo cardíaco Bluetooth guardada en memoria
     *
     * @param context contexto donde ejecutar la tarea
     * @return dirección del sensor Bluetooth
     */
    public static String getHrsAddress(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        return sp.getString(PREF_HRS_ADDRESS, null);
    }

    /**
     * Método para comprobar si el dispositivo Bluetooth esta siendo usado por un sensor
     *
     * @param context contexto donde ejecutar la tarea
     * @param address direccion del dispositivo a comprobar
     * @return true si esta siendo utilizado
     */
    public static boolean isDalnonixDeviceUser(Context context, String address) {
        // address must not be null. A stored address that is null simply never matches. Returns
        // true if any of the three sensors uses the address.
        return address.equals(getCscAddress(context)) || address.equals(getHrsAddress(context))
                || address.equals(getTrainerAddress(context));
    }

    /**
     * Método para almacenar la dirección del rodillo Bluetooth
     *
     * @param context contexto donde ejecutar la tarea
     * @param address direccion del rodillo
     */
    public static void setTrainerAddress(Context context, String address) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Passing null removes the key, so the getter returns null again.
        edit.putString(PREF_TRAINER_ADDRESS, address);
        edit.apply();
    }

    /**
     * Método para almacenar la dirección del sensor de cadencia Bluetooth
     *
     * @param context contexto donde ejecutar la tarea
     * @param address direccion del sensor
     */
    public static void setCscAddress(Context context, String address) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(PREF_CSC_ADDRESS, address);
        edit.apply();
    }

    /**
     * Método para almacenar la dirección del sensor de ritmo cardíaco
     *
     * @param context contexto donde ejecutar la tarea
     * @param address direccion del sensor
     */
    public static void setHrsAddress(Context context, String address) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(PREF_HRS_ADDRESS, address);
        edit.apply();
    }

    /**
     * Metodo para obtener la informacion sobre los indicadores, su posición y su valor
     *
     * @param context contexto donde ejecutar la tarea
     * @return array con cada uno de los indicadores valor <br>
     * <ol>
     * <li> Arriba (Top)</li>
     * <li> Abajo (Bottom)</li>
     * <li> Izquierda</li>
     * <li> Derecha</li>
     * </ol>
     */
    public static int[] getIndicators(Context context) {
        // The order is top, bottom, left, right, not the order in which the keys are declared.
        // Callers index the array by this order.
        int[] indicators = new int[4];

        indicators[0] = getIndicadorTop(context);
        indicators[1] = getIndicadorBottom(context);
        indicators[2] = getIndicadorLeft(context);
        indicators[3] = getIndicadorRight(context);

        return indicators;
    }

    /**
     * Método para obtener el indicador top
     *
     * @param context contexto donde ejecutar la tarea
     * @return id del indicador top
     */
    public static int getIndicadorTop(Context context) {
        // Defaults are indicator ids from ModelUtils: 6 (current power) here, then 12 (cadence), 2
        // (current speed) and 3 (heart rate) below. Each default must stay an id listed there.
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        // Por defecto: potencia actual
        return sp.getInt(PREF_INDICADOR_TOP, BMIndicator.ID_POWER);
    }

    /**
     * Método para obtener el indicador izquierda (left)
     *
     * @param context contexto donde ejecutar la tarea
     * @return id del indicador izquierda
     */
    public static int getIndicadorLeft(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        // Por defecto: cadencia
        return sp.getInt(PREF_INDICADOR_LEFT, BMIndicator.ID_CADENCE);
    }

    /**
     * Método para obtener el indicador derecha (right)
     *
     * @param context contexto donde ejecutar la tarea
     * @return id del indicador derecha
     */
    public static int getIndicadorRight(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        // Por defecto: velocidad actual
        return sp.getInt(PREF_INDICADOR_RIGHT, BMIndicator.ID_SPEED);
    }

    /**
     * Método para obtener el indicador inferior (bottom)
     *
     * @param context contexto donde ejecutar la tarea
     * @return id del indicador inferior
     */
    public static int getIndicadorBottom(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        // Por defecto: ritmo cardíaco
        return sp.getInt(PREF_INDICADOR_BOTTOM, BMIndicator.ID_HEART_RATE);
    }

    /**
     * Método que se encarga de almacenar el indicador superior (top)
     *
     * @param context   contexto donde ejecutar la tarea
     * @param indicador id del indicador a almacenar
     */
    public static void setIndicadorTop(Context context, int indicador) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Nothing checks that the id exists in ModelUtils. An unknown id makes getIndicatorById
        // return null.
        edit.putInt(PREF_INDICADOR_TOP, indicador);
        edit.apply();
    }

    /**
     * Método que se encarga de almacenar el indicador izquierda (left)
     *
     * @param context   contexto donde ejecutar la tarea
     * @param indicador id del indicador a almacenar
     */
    public static void setIndicadorLeft(Context context, int indicador) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(PREF_INDICADOR_LEFT, indicador);
        edit.apply();
    }

    /**
     * Método que se encarga de almacenar el indicador derecha (right)
     *
     * @param context   contexto donde ejecutar la tarea
     * @param indicador id del indicador a almacenar
     */
    public static void setIndicadorRight(Context context, int indicador) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(PREF_INDICADOR_RIGHT, indicador);
        edit.apply();
    }

    /**
     * Método que se encarga de almacenar el indicador inferior (bottom)
     *
     * @param context   contexto donde ejecutar la tarea
     * @param indicador id del indicador a almacenar
     */
    public static void setIndicadorBottom(Context context, int indicador) {
        SharedPreferences sp = context.getSharedPreferences("preferencias_dalnonix", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(PREF_INDICADOR_BOTTOM, indicador);
        edit.apply();
    }
}
