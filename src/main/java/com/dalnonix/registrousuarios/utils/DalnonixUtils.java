package com.dalnonix.registrousuarios.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Calendar;

public class DalnonixUtils {

    private static final String DALNONIX_REGISTRO_LIB = "DALNONIX_REGISTRO_LIB";

    /**
     * List of Fields to validate
     */
    public static final int
            FIELD_TYPE_NAME = 1,
            FIELD_TYPE_SURNAME = 2,
            FIELD_TYPE_EMAIL = 3,
            FIELD_TYPE_PASSWORD = 4,
            FIELD_TYPE_WEIGHT_KG = 5,
            FIELD_TYPE_WEIGHT_LB = 6,
            FIELD_TYPE_HEIGHT_CM = 7,
            FIELD_TYPE_HEIGHT_FT = 8,
            FIELD_TYPE_AGE = 9;

    public static final int
            NAME_LENGTH_MIN = 0,
            NAME_LENGTH_MAX = 30,
            SURNAME_LENGTH_MIN = 0,
            SURNAME_LENGTH_MAX = 80,
            PASSWORD_LENGTH_MIN = 6,
            PASSWORD_LENGTH_MAX = 30,
            WEIGHT_MIN = 30,
            WEIGHT_MAX = 150,
            HEIGHT_MIN = 120,
            HEIGHT_MAX = 220,
            AGE_MIN = 14,
            AGE_MAX = 100;

    /**
     * Encodes a number into a string using a given alphabet.
     *
     * @param num the number to encode.
     * @param alphabet the alphabet to use. This string can contain any character and the length
     *                 should be the same as the number of symbols required to encode the number.
     * @return a string representation of the alphabet encoded number.
     */
    static String encode(long num, String alphabet) {
        // Digits come out least significant first, hence the reverse. encode(10, "01") appends
        // 0,1,0,1 and returns "1010". A num of 0 returns an empty string.
        int base = alphabet.length();

        StringBuilder value = new StringBuilder();

        while (num != 0){
            value.append(alphabet.charAt((int)(num % base)));
            num /= base;
        }

        return value.reverse().toString();
    }

    /**
     * Validate field with {@link String} param
     * @return true when valid or false the field no matching with policy
     */
    public static boolean isField(Object element, int type){
        // element must be a String for every type but FIELD_TYPE_AGE, which needs a Calendar;
        // another class throws ClassCastException. Unparseable numbers become 0, which fails every
        // weight and height range. An unknown type is invalid.
        switch (type){
            case FIELD_TYPE_NAME:
                return isName((String) element);
            case FIELD_TYPE_SURNAME:
                return isSurname((String) element);
            case FIELD_TYPE_EMAIL:
                return isEmail((String) element);
            case FIELD_TYPE_PASSWORD:
                return isPassword((String) element);
            case FIELD_TYPE_WEIGHT_KG:
                return isWeight(parseDouble((String) element, 0), true);
            case FIELD_TYPE_WEIGHT_LB:
                return isWeight(parseDouble((String) element, 0), false);
            case FIELD_TYPE_HEIGHT_CM:
                return isHeight(parseDouble((String) element, 0), true);
            case FIELD_TYPE_HEIGHT_FT:
                return isHeight(parseDouble((String) element, 0), false);
            case FIELD_TYPE_AGE:
                return isAge((Calendar) element);
            default:
                return false;
        }
    }

    /**
     * Methods to validate fields
     * @return true when valid or false the field no matching with policy
     */
    public static boolean isName (String element){
        // Minimum is 0, so an empty name passes.
        return element.length() >= NAME_LENGTH_MIN
                && element.length() <= NAME_LENGTH_MAX;
    }
    public static boolean isSurname (String element){
        return element.length() >= SURNAME_LENGTH_MIN
                && element.length() <= SURNAME_LENGTH_MAX;
    }
    public static boolean isEmail (String element){
        return !element.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(element).matches();
    }
    public static boolean isPassword (String element){
        return element.length() >= PASSWORD_LENGTH_MIN
                && element.length() <= PASSWORD_LENGTH_MAX;
    }

    /**
     * Limits are in kg, so pounds are converted first: 30–150 kg accepts about 66.2–330.7 lb.
     */
    public static boolean isWeight(double weight, boolean kgMeter){
        if(!kgMeter){
            weight = convertLbToKg(weight);
        }

        return weight >= WEIGHT_MIN && weight <= WEIGHT_MAX;
    }

    /**
     * Limits are in cm and feet are decimal: 5.5 ft is 167.64 cm, and 120–220 cm accepts about
     * 3.94–7.22 ft.
     */
    public static boolean isHeight(double height, boolean cmMeter){
        if(!cmMeter){
            height = convertFtToCm(height);
        }

        return height >= HEIGHT_MIN && height <= HEIGHT_MAX;
    }

    /**
     * Both bounds are exclusive and are measured from the current date and time. The birth date
     * must fall between 100 and 14 years before now.
     */
    public static boolean isAge(Calendar calendarBirthDay){
        Calendar max = Calendar.getInstance();
        max.add(Calendar.YEAR, -AGE_MIN);

        Calendar min = Calendar.getInstance();
        min.add(Calendar.YEAR, -AGE_MAX);

        return calendarBirthDay.before(max)
                && calendarBirthDay.after(min);
    }

    public static void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Convenience method for getting int value from String
     * @return int value of String, defaultValue when parsing throw an Exception
     */
    public static int parseInt(String input, int defaultValue) {
        // Catching Exception also covers null input, so null returns defaultValue here and in
        // parseDouble.
        int value = defaultValue;

        try{
            value = Integer.parseInt(input);
        } catch (Exception e){
            Log.e(DALNONIX_REGISTRO_LIB, "Exception parsing int: "+e.toString());
        }

        return value;
    }

    /**
     * Convenience method for getting double value from String
     * @return double value of String, defaultValue when parsing throw an Exception
     */
    public static double parseDouble(String input, double defaultValue) {
        double value = defaultValue;

        try{
            value = Double.parseDouble(input);
        } catch (Exception e){
            Log.e(DALNONIX_REGISTRO_LIB, "Exception parsing double: "+e.toString());
        }

        return value;
    }

    public static double calculateSlope(double power, double speed, int masaUsuario){
        // User mass plus 8 kg
        double masaTotal = masaUsuario + 8.0;
        // A speed of 0 gives Infinity or NaN, not an exception. Example: power 200, speed 10, mass
        // 70 gives (20 - 6.121 - 15.27) / 765.18 ≈ -0.0018.
        return (power/speed - 0.008 * masaTotal * 9.81 - 0.1527*speed*speed) / (masaTotal * 9.81);
    }

    public static int getStatusBarHeight(Context context){
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");

        // getIdentifier returns 0 when the resource is missing. That case and versions before
        // Lollipop both return 0.
        if (resourceId > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    /**
     * @return true si hay actualizacion o false
     */
    public static boolean checkVersionUpdate(String newVersion, String actualVersion){
        Log.v(DALNONIX_REGISTRO_LIB, "Version: "+ newVersion);
        Log.v(DALNONIX_REGISTRO_LIB, "Version Actual: "+ actualVersion);

        boolean update = false;
        try {
            String[] serverVersion = newVersion.split("\\.");
            String[] localVersion = actualVersion.split("\\.");

            // Only the first two parts are compared, so "1.2.5" against "1.2.3" is no update.
            // Parts compare as integers, so "1.10" is newer than "1.9". Differing part counts, a
            // single part, non-numeric parts or null all return false.
            if(serverVersion.length == localVersion.length && serverVersion.length > 1){
                if(Integer.parseInt(localVersion[0]) < Integer.parseInt(serverVersion[0])
                        || (Integer.parseInt(localVersion[0]) == Integer.parseInt(serverVersion[0]) && Integer.parseInt(localVersion[1]) < Integer.parseInt(serverVersion[1]))){
                    update = true;
                }
            }else{
                Log.e(DALNONIX_REGISTRO_LIB, "Las versiones no tienen el mismo formato...");
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return update;
    }

    public static double convertFtToCm (double ft){
        return ft*30.48;
    }

    public static double convertLbToKg (double lb){
        return lb*0.453592;
    }
}
