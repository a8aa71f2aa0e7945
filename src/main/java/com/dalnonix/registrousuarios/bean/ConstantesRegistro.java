/*
 * Constants shared across the registration library: log tags, activity types, gender values, token
 * request values, the screen mode ids used by ManagerDalnonixRegistroUsuarios.setMode, the JSON
 * keys read from the API, and the name and version of the local database. Several key strings are
 * equal on purpose, because the same field name appears in different responses.
 */
package com.dalnonix.registrousuarios.bean;

public class ConstantesRegistro {

    /**
     * Log tag used by the manager when setMode is called before start.
     */
    public static final String TAG = "DALNONIX_REGISTRO_LIB";
    public static final String TAG_TEST = "DALNONIX_REGISTRO_LIB_TEST";

    public static final String ACTIVITY_TYPE_INDOOR = "INDOOR";
    public static final String ACTIVITY_TYPE_TEST = "TEST";

    /**
     * Gender values in the form the service expects.
     */
    public static final String SERVICE_MALE = "MALE";
    public static final String SERVICE_FEMALE = "FEMALE";

    public static final String VALUE_CLIENT_ID = "CLIENT_ID_PLACEHOLDER";
    /**
     * Grant types for requesting a new token with a password or refreshing one with a refresh
     * token; offline_access is the scope that asks for a refresh token.
     */
    public static final String VALUE_GRANT_TYPE_PASSWORD = "password";
    public static final String VALUE_GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    public static final String VALUE_SCOPE = "offline_access";


    public static final String SIGNUP_USER_ORIGIN = "MOBILE";

    public static final String ADMIN_LOGIN_USER = "bkoolmobile";
    public static final String ADMIN_LOGIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";

    public static final String ACCOUNT_NAME = "Dalnonix Sport Connect";
    public static final String ACCOUNT_TYPE = "com.dalnonix";

    //MODOS
    public static final int MODE_INIT = 0;
    /**
     * The setMode switch uses these mode ids as case labels, so each one must stay a distinct
     * compile-time constant; a duplicate would not compile.
     */
    public static final int MODE_INIT_SELECCION = 1;
    public static final int MODE_LOGIN = 2;
    public static final int MODE_REGISTRO = 3;
    public static final int MODE_PERFIL_BIOMETRICO = 4;
    public static final int MODE_ACTUALIZAR_APP = 5;

    /**
     * Keys of the app info response: type, latest version, lowest supported version and a url.
     */
    public static final String API_INFO_TYPE = "type";
    public static final String API_INFO_VERSION = "version";
    public static final String API_INFO_MINIMUN_VERSION = "minimumVersion";
    public static final String API_INFO_URL = "url";

    /**
     * Keys of the user profile object, which also appear in sign-up data.
     */
    public static final String API_USER_USERNAME = "username";
    public static final String API_USER_FIRST_NAME = "firstName";
    public static final String API_USER_SURNAME = "surname";
    public static final String API_USER_DATE_BIRTH = "dateOfBirth";
    public static final String API_USER_HEIGHT = "height";
    public static final String API_USER_WEIGHT = "weight";
    public static final String API_USER_GENDER = "gender";
    public static final String API_USER_COUNTRY = "country";
    public static final String API_USER_CITY = "city";
    public static final String API_USER_REGION = "region";
    public static final String API_USER_POST_CODE = "postCode";
    public static final String API_USER_TIMEZONE = "timeZone";
    public static final String API_USER_LANGUAGE = "language";
    public static final String API_USER_MOBILE = "mobile";
    public static final String API_USER_PREFER_SPORT = "preferredSport";
    public static final String API_USER_LEVEL = "level";
    public static final String API_USER_AVATAR = "avatarUrl";
    public static final String API_USER_ORIGIN = "userOrigin";

    public static final String API_USER_ROLES = "roles";

    /**
     * Keys of the token response. API_USER_TOKEN_REFRESH has the same string as
     * VALUE_GRANT_TYPE_REFRESH_TOKEN, but one is used as a field name and the other as a grant
     * value.
     */
    public static final String API_USER_TOKEN_ACCESS = "access_token";
    public static final String API_USER_TOKEN_REFRESH = "refresh_token";
    public static final String API_USER_TOKEN_ID = "id_token";
    public static final String API_USER_TOKEN_TYPE = "token_type";
    public static final String API_USER_STATE_SESSION = "session_state";

    /**
     * Key of the user id. The activity id key, API_ACTIVITY_ACTIVITIES_ID, uses the same string
     * "id".
     */
    public static final String API_USER_ID = "id";
    public static final String API_USER_FTP = "ftp";
    public static final String API_USER_VIRTUAL_FTP = "virtualFtp";
    public static final String API_USER_POINTS = "points";

    public static final String API_USER_RISKACCEPTED = "risksAccepted";

    public static final String API_USER_NICKNAME = "nickname";

    public static final String API_USER_POWER_ZONES = "powerZones";

    public static final String API_USER_HR_ZONES = "hrZones";

    public static final String API_USER_MAX_HR = "maxHr";

    public static final String API_USER_MIN_HR = "minHr";

    public static final String API_USER_MEAN_HR = "meanHr";

    /**
     * Shares the string "url" with API_INFO_URL, and API_ACTIVITY_ACTIVITIES_TYPE shares "type"
     * with API_INFO_TYPE.
     */
    public static final String API_USER_URL = "url";

    /**
     * Keys of each entry in the activities list of a history response.
     */
    public static final String API_ACTIVITY_ACTIVITIES = "activities";
    public static final String API_ACTIVITY_ACTIVITIES_ID = "id";
    public static final String API_ACTIVITY_ACTIVITIES_NAME = "name";
    public static final String API_ACTIVITY_ACTIVITIES_DATE = "date";
    public static final String API_ACTIVITY_ACTIVITIES_TYPE = "type";
    public static final String API_ACTIVITY_ACTIVITIES_SCORE = "score";
    public static final String API_ACTIVITY_ACTIVITIES_EFFORT = "effort";
    public static final String API_ACTIVITY_ACTIVITIES_ACTIVITY = "activity";
    public static final String API_ACTIVITY_ACTIVITIES_DISTANCE = "distance";
    public static final String API_ACTIVITY_ACTIVITIES_TOTALDISTANCE = "totalDistance";
    public static final String API_ACTIVITY_ACTIVITIES_CALORIES = "calories";
    public static final String API_ACTIVITY_ACTIVITIES_TIME = "time";
    public static final String API_ACTIVITY_ACTIVITIES_TOTALTIME = "totalTime";
    public static final String API_ACTIVITY_ACTIVITIES_TOTALASCENT = "totalAscent";

    /**
     * Totals at the top of the history response. Together with API_ACTIVITY_ACTIVITIES, these keys
     * match the field names of DalnonixUserHistory. "totalTime" and "totalDistance" are also used
     * as keys inside each activity.
     */
    public static final String API_ACTIVITY_TOTALNUMBERACTIVITIES = "totalNoOfActivities";
    public static final String API_ACTIVITY_TOTALTIME = "totalTime";
    public static final String API_ACTIVITY_TOTALDISTANCE = "totalDistance";

    /**
     * Name and version number of the library's local database.
     */
    public static final String BBDD_MOVIL = "dalnonix_registro_database";
    public static final int BBDD_VERSION = 1;

}
