/*
 * Holds a user's session tokens, server profile and app-local flags as plain fields, and converts
 * the profile to the server's JSON keys. The zone and role lists are ArrayLists that are never
 * null, because the initializers, the list setters and the text-based setters all fall back to an
 * empty list. The *JsonArray getters and setters turn those lists into JSON text and back so they
 * can be stored as text columns. toJSON builds the upload object from the same helpers. No call
 * order is required, since every setter simply replaces its field.
 */
package com.dalnonix.registrousuarios.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Usuario de Dalnonix: datos de sesión (tokens), perfil que guarda el servidor y estado local del
 * registro. Los valores por defecto son los de Java (null, 0, false): un género vacío o un peso o
 * una altura a 0 indican un perfil sin terminar.
 */
public class DalnonixUser {

    // Datos de sesión que devuelve el servidor de login (solo se guardan en local)
    private String tokenAccess;
    private String tokenRefresh;
    private String tokenId;
    private String sessionState;
    private String tokenType;
    // Datos del perfil del usuario (claves del JSON del servidor)
    private String id;
    private String username;
    private String firstName;
    private String surname;
    private String nickname;
    private String language;
    // Fecha de nacimiento con formato dd/MM/yyyy
    private String dateOfBirth;
    private String mobile;
    private String timeZone;
    private String region;
    private String postCode;
    private String city;
    private String country;
    private String gender;
    // Altura en cm
    private int height;
    // Peso en kg
    private int weight;
    private String level;
    private double maxHr;
    private double meanHr;
    private double minHr;
    private String preferredSport;
    private int points;
    private boolean risksAccepted;
    private String url;
    private String userOrigin;
    private String avatarUrl;
    private double ftp;
    private double virtualFtp;
    // Estado local del usuario en la App (no se envían al servidor)
    private boolean logged;
    private boolean registerEnded;

    // Zonas de pulso y de potencia, y roles. Nunca son null: sin datos quedan vacías.
    private ArrayList<DalnonixUserZone> hrZones = new ArrayList<>();
    private ArrayList<DalnonixUserZone> powerZones = new ArrayList<>();
    private ArrayList<String> roles = new ArrayList<>();

    public String getTokenAccess() {
        return tokenAccess;
    }

    public void setTokenAccess(String tokenAccess) {
        this.tokenAccess = tokenAccess;
    }

    public String getTokenRefresh() {
        return tokenRefresh;
    }

    public void setTokenRefresh(String tokenRefresh) {
        this.tokenRefresh = tokenRefresh;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getSessionState() {
        return sessionState;
    }

    public void setSessionState(String sessionState) {
        this.sessionState = sessionState;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public double getMaxHr() {
        return maxHr;
    }

    public void setMaxHr(double maxHr) {
        this.maxHr = maxHr;
    }

    public double getMeanHr() {
        return meanHr;
    }

    public void setMeanHr(double meanHr) {
        this.meanHr = meanHr;
    }

    public double getMinHr() {
        return minHr;
    }

    public void setMinHr(double minHr) {
        this.minHr = minHr;
    }

    public String getPreferredSport() {
        return preferredSport;
    }

    public void setPreferredSport(String preferredSport) {
        this.preferredSport = preferredSport;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public boolean isRisksAccepted() {
        return risksAccepted;
    }

    public void setRisksAccepted(boolean risksAccepted) {
        this.risksAccepted = risksAccepted;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserOrigin() {
        return userOrigin;
    }

    public void setUserOrigin(String userOrigin) {
        this.userOrigin = userOrigin;
    }

    public double getFtp() {
        return ftp;
    }

    public void setFtp(double ftp) {
        this.ftp = ftp;
    }

    public double getVirtualFtp() {
        return virtualFtp;
    }

    public void setVirtualFtp(double virtualFtp) {
        this.virtualFtp = virtualFtp;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public boolean isRegisterEnded() {
        return registerEnded;
    }

    public void setRegisterEnded(boolean registerEnded) {
        this.registerEnded = registerEnded;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Stores the caller's list object itself, not a copy, so later changes to that list show up
     * here, and null becomes a new empty list. Heart-rate zones have no list getter and are read
     * back only as JSON text through getHrZonesJsonArray.
     */
    public void setHrZones(ArrayList<DalnonixUserZone> hrZones) {
        this.hrZones = (hrZones != null) ? hrZones : new ArrayList<DalnonixUserZone>();
    }

    /**
     * Zonas de potencia del usuario. Nunca devuelve null (lista vacía si no hay zonas).
     */
    public ArrayList<DalnonixUserZone> getPowerZones() {
        return powerZones;
    }

    public void setPowerZones(ArrayList<DalnonixUserZone> powerZones) {
        // Same null rule as setHrZones: a null argument gives an empty list instead of leaving the
        // field null.
        this.powerZones = (powerZones != null) ? powerZones : new ArrayList<DalnonixUserZone>();
    }

    public void setRoles(ArrayList<String> roles) {
        // Roles follow the same rule. getRolesJsonArray and toJSON build their arrays straight
        // from this field.
        this.roles = (roles != null) ? roles : new ArrayList<String>();
    }

    //region Conversión de zonas y roles a texto JSON (columnas de la base de datos)

    public String getHrZonesJsonArray() {
        // This text is used both for storage and, parsed again, inside toJSON. Only name,
        // lowerLimit and upperLimit are written, so numSamples is lost on a round trip: a zone
        // with 120 samples comes back with 0.
        return zonasToJsonArray(hrZones);
    }

    public void setHrZonesJsonArray(String hrZonesJsonArray) {
        // Replaces the whole list. Text that does not parse, or an element missing one of the
        // three keys, leaves the heart-rate zones empty rather than keeping the previous ones.
        this.hrZones = jsonArrayToZonas(hrZonesJsonArray);
    }

    public String getPowerZonesJsonArray() {
        return zonasToJsonArray(powerZones);
    }

    public void setPowerZonesJsonArray(String powerZonesJsonArray) {
        // Same replace-on-load rule as setHrZonesJsonArray, applied to the power zones.
        this.powerZones = jsonArrayToZonas(powerZonesJsonArray);
    }

    public String getRolesJsonArray() {
        // Each role string becomes one array element, so roles a and b give ["a","b"] and an empty
        // list gives [].
        return new JSONArray(roles).toString();
    }

    /**
     * Un texto null, vacío o mal formado deja la lista de roles vacía.
     */
    public void setRolesJsonArray(String rolesJsonArray) {
        // Built in a local list and assigned only at the end, so the field is replaced with an
        // empty list even when the text is null or empty.
        ArrayList<String> listaRoles = new ArrayList<>();
        if (rolesJsonArray != null && !rolesJsonArray.isEmpty()) {
            try {
                JSONArray jArrRoles = new JSONArray(rolesJsonArray);
                for (int i = 0, len = jArrRoles.length(); i < len; i++) {
                    // Unlike jsonArrayToZonas, a JSONException inside this loop does not clear the
                    // list, so roles read before the failing element are kept.
                    listaRoles.add(jArrRoles.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.roles = listaRoles;
    }

    private static String zonasToJsonArray(ArrayList<DalnonixUserZone> zonas) {
        JSONArray jArrZonas = new JSONArray();
        try {
            // Zones are written in list order. An exception from one zone's toJSON ends the loop,
            // so the text then holds only the zones before it, and an empty list gives [].
            for (DalnonixUserZone zona : zonas) {
                jArrZonas.put(zona.toJSON());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArrZonas.toString();
    }

    /**
     * Un texto null, vacío o mal formado da una lista vacía.
     */
    private static ArrayList<DalnonixUserZone> jsonArrayToZonas(String jsonArray) {
        ArrayList<DalnonixUserZone> zonas = new ArrayList<>();
        if (jsonArray != null && !jsonArray.isEmpty()) {
            try {
                JSONArray jArrZonas = new JSONArray(jsonArray);
                for (int i = 0, len = jArrZonas.length(); i < len; i++) {
                    zonas.add(new DalnonixUserZone(jArrZonas.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Clearing drops the zones parsed before the failing element. For a complete Z1
                // followed by a Z2 without name, the result is empty rather than a one-zone list,
                // so a zone list is either fully loaded or empty.
                zonas.clear();
            }
        }
        return zonas;
    }

    //endregion

    /**
     * JSON del perfil del usuario con las claves del servidor, para la actualización del perfil.
     * No lleva los tokens ni el estado local. Los campos a null no se envían.
     */
    public JSONObject toJSON() {
        // All keys are written inside one try in a fixed order. A JSONException stops the
        // remaining puts, and the object returned then holds only the keys written before the
        // failure.
        JSONObject json = new JSONObject();
        try {
            json.put(ConstantesRegistro.API_USER_ID, id);
            json.put(ConstantesRegistro.API_USER_USERNAME, username);
            json.put(ConstantesRegistro.API_USER_FIRST_NAME, firstName);
            json.put(ConstantesRegistro.API_USER_SURNAME, surname);
            json.put(ConstantesRegistro.API_USER_NICKNAME, nickname);
            json.put(ConstantesRegistro.API_USER_DATE_BIRTH, dateOfBirth);
            json.put(ConstantesRegistro.API_USER_GENDER, gender);
            // Primitive fields are always present, so an unset height or weight goes out as 0 and
            // an unset flag as false, rather than being left out like null Strings.
            json.put(ConstantesRegistro.API_USER_HEIGHT, height);
            json.put(ConstantesRegistro.API_USER_WEIGHT, weight);
            json.put(ConstantesRegistro.API_USER_COUNTRY, country);
            json.put(ConstantesRegistro.API_USER_CITY, city);
            json.put(ConstantesRegistro.API_USER_REGION, region);
            json.put(ConstantesRegistro.API_USER_POST_CODE, postCode);
            json.put(ConstantesRegistro.API_USER_TIMEZONE, timeZone);
            json.put(ConstantesRegistro.API_USER_LANGUAGE, language);
            json.put(ConstantesRegistro.API_USER_MOBILE, mobile);
            json.put(ConstantesRegistro.API_USER_PREFER_SPORT, preferredSport);
            json.put(ConstantesRegistro.API_USER_LEVEL, level);
            json.put(ConstantesRegistro.API_USER_AVATAR, avatarUrl);
            json.put(ConstantesRegistro.API_USER_ORIGIN, userOrigin);
            json.put(ConstantesRegistro.API_USER_URL, url);
            // org.json rejects NaN and infinite doubles with a JSONException, so a non-finite ftp,
            // virtualFtp or heart-rate value ends the object at that key.
            json.put(ConstantesRegistro.API_USER_FTP, ftp);
            json.put(ConstantesRegistro.API_USER_VIRTUAL_FTP, virtualFtp);
            json.put(ConstantesRegistro.API_USER_POINTS, points);
            json.put(ConstantesRegistro.API_USER_RISKACCEPTED, risksAccepted);
            json.put(ConstantesRegistro.API_USER_MAX_HR, maxHr);
            json.put(ConstantesRegistro.API_USER_MEAN_HR, meanHr);
            json.put(ConstantesRegistro.API_USER_MIN_HR, minHr);
            // Zones go through their text form and are parsed back into a JSONArray, so the upload
            // carries exactly what is stored as text, without numSamples.
            json.put(ConstantesRegistro.API_USER_HR_ZONES, new JSONArray(getHrZonesJsonArray()));
            json.put(ConstantesRegistro.API_USER_POWER_ZONES, new JSONArray(getPowerZonesJsonArray()));
            // Roles are copied directly from the list, giving an array of strings.
            json.put(ConstantesRegistro.API_USER_ROLES, new JSONArray(roles));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a failure the partly filled object is still returned, so callers never receive
        // null.
        return json;
    }
}
