/*
 * Runs requests to the user API as background tasks and routes each outcome to a listener. A
 * subclass calls getHttpsURLConnection to get a configured HTTPS connection that is not yet open,
 * performs the exchange in doInBackground off the main thread and returns a ResultRequest.
 * AsyncTask then calls onPostExecute on the main thread, which picks the listener callback from
 * the HTTP code stored in that result. construirDalnonixUsuario is a helper subclasses can call to
 * turn a JSON body into a DalnonixUser.
 */
package com.dalnonix.registrousuarios.connection.tasks;

import android.os.AsyncTask;

import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.bean.DalnonixUserZone;
import com.dalnonix.registrousuarios.bean.ResultRequest;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result type is ResultRequest, so whatever doInBackground returns, including null, is exactly
 * what onPostExecute receives.
 */
public abstract class RequestTaskDalnonixApi extends AsyncTask<Object, Void, ResultRequest> {
    /**
     * Connect timeout in milliseconds: opening the socket may wait up to 15 seconds before an
     * exception is thrown.
     */
    protected static final int TIME_OUT_CONNECT = 15000;
    /**
     * Read timeout in milliseconds, applied to each blocking read of the response rather than to
     * the whole transfer.
     */
    protected static final int TIME_OUT_READ = 15000;
    /**
     * Target address, fixed at construction; getHttpsURLConnection opens it on every call.
     */
    protected String urlRequest;
    /**
     * May be null, in which case every outcome is dropped without any callback.
     */
    private ManagerDalnonixConnection.ConnectionResponseListener connectionResponseListener;

    public RequestTaskDalnonixApi(String urlRequest, ManagerDalnonixConnection.ConnectionResponseListener connectionResponseListener) {
        this.connectionResponseListener = connectionResponseListener;
        this.urlRequest = urlRequest;
    }

    /**
     * Validamos el codigo de la respuesta
     * y lo enviamos al listener
     */
    @Override
    protected void onPostExecute(ResultRequest result) {
        // A null result means doInBackground ended without building one, for example when
        // connecting threw; it is passed on as an error with no body and code -1.
        if (result == null) {
            if (connectionResponseListener != null) {
                connectionResponseListener.onResponseError(null, -1);
            }
            return;
        }
        // SI ES OK
        if (result.getCode() == HttpURLConnection.HTTP_OK || result.getCode() == HttpURLConnection.HTTP_CREATED) {
            if (connectionResponseListener != null) {
                // The object may be null when the subclass stored nothing on success.
                connectionResponseListener.onResponseOk(result.getObject());
            }

        } else {
            // ERROR
            if (connectionResponseListener != null) {
                connectionResponseListener.onResponseError(result.getObject(), result.getCode());
            }
        }

    }

    /**
     * Builds a DalnonixUser from a JSON object. Text fields are set only when the key is present and
     * not JSON null, so absent fields keep the bean's defaults. Numeric fields fall back to 0 and
     * risksAccepted to false. Malformed JSON throws JSONException to the caller.
     */
    protected DalnonixUser construirDalnonixUsuario(StringBuilder strData) throws JSONException {

        JSONObject jObjData = new JSONObject(strData.toString());
        DalnonixUser dalnonixUser = new DalnonixUser();
        if (jObjData.has("avatarUrl") && !jObjData.isNull("avatarUrl")) {
            dalnonixUser.setAvatarUrl(jObjData.getString("avatarUrl"));
        }
        if (jObjData.has("dateOfBirth") && !jObjData.isNull("dateOfBirth")) {
            dalnonixUser.setDateOfBirth(jObjData.getString("dateOfBirth"));
        }
        if (jObjData.has("city") && !jObjData.isNull("city")) {
            dalnonixUser.setCity(jObjData.getString("city"));
        }
        if (jObjData.has("country") && !jObjData.isNull("country")) {
            dalnonixUser.setCountry(jObjData.getString("country"));
        }
        if (jObjData.has("firstName") && !jObjData.isNull("firstName")) {
            dalnonixUser.setFirstName(jObjData.getString("firstName"));
        }
        // optDouble also yields 0 when the value is present but not numeric, so a stored 0 cannot
        // be told apart from a missing ftp.
        dalnonixUser.setFtp(jObjData.optDouble("ftp", 0));
        if (jObjData.has("gender") && !jObjData.isNull("gender")) {
            dalnonixUser.setGender(jObjData.getString("gender"));
        }
        // optInt truncates a fractional value, so a height of 180.7 is stored as 180.
        dalnonixUser.setHeight(jObjData.optInt("height", 0));
        if (jObjData.has("id") && !jObjData.isNull("id")) {
            dalnonixUser.setId(jObjData.getString("id"));
        }
        if (jObjData.has("language") && !jObjData.isNull("language")) {
            dalnonixUser.setLanguage(jObjData.getString("language"));
        }
        if (jObjData.has("level") && !jObjData.isNull("level")) {
            dalnonixUser.setLevel(jObjData.getString("level"));
        }
        dalnonixUser.setMaxHr(jObjData.optDouble("maxHr", 0));
        dalnonixUser.setMeanHr(jObjData.optDouble("meanHr", 0));
        dalnonixUser.setMinHr(jObjData.optDouble("minHr", 0));
        if (jObjData.has("mobile") && !jObjData.isNull("mobile")) {
            dalnonixUser.setMobile(jObjData.getString("mobile"));
        }
        if (jObjData.has("nickname") && !jObjData.isNull("nickname")) {
            dalnonixUser.setNickname(jObjData.getString("nickname"));
        }
        if (jObjData.has("preferredSport") && !jObjData.isNull("preferredSport")) {
            dalnonixUser.setPreferredSport(jObjData.getString("preferredSport"));
        }
        dalnonixUser.setPoints(jObjData.optInt("points", 0));
        if (jObjData.has("postCode") && !jObjData.isNull("postCode")) {
            dalnonixUser.setPostCode(jObjData.getString("postCode"));
        }
        if (jObjData.has("region") && !jObjData.isNull("region")) {
            dalnonixUser.setRegion(jObjData.getString("region"));
        }
        dalnonixUser.setRisksAccepted(jObjData.optBoolean("risksAccepted", false));
        if (jObjData.has("surname") && !jObjData.isNull("surname")) {
            dalnonixUser.setSurname(jObjData.getString("surname"));
        }
        if (jObjData.has("timeZone") && !jObjData.isNull("timeZone")) {
            dalnonixUser.setTimeZone(jObjData.getString("timeZone"));
        }
        if (jObjData.has("url") && !jObjData.isNull("url")) {
            dalnonixUser.setUrl(jObjData.getString("url"));
        }
        if (jObjData.has("userOrigin") && !jObjData.isNull("userOrigin")) {
            dalnonixUser.setUserOrigin(jObjData.getString("userOrigin"));
        }
        if (jObjData.has("username") && !jObjData.isNull("username")) {
            dalnonixUser.setUsername(jObjData.getString("username"));
        }
        dalnonixUser.setVirtualFtp(jObjData.optDouble("virtualFtp", 0));
        dalnonixUser.setWeight(jObjData.optInt("weight", 0));

        // Only presence is checked here, unlike the text fields: a JSON null or non-array value
        // makes getJSONArray throw JSONException, and an absent key leaves the bean's lists
        // untouched.
        if (jObjData.has("hrZones")) {
            ArrayList<DalnonixUserZone> hrZones = new ArrayList<>();
            JSONArray jArrZones = jObjData.getJSONArray("hrZones");
            for (int i = 0, len = jArrZones.length(); i < len; i++) {
                // Each element must be a JSON object or getJSONObject throws, and the whole user
                // is abandoned.
                hrZones.add(new DalnonixUserZone(jArrZones.getJSONObject(i)));
            }
            dalnonixUser.setHrZones(hrZones);
        }
        if (jObjData.has("powerZones")) {
            ArrayList<DalnonixUserZone> powerZones = new ArrayList<>();
            JSONArray jArrZones = jObjData.getJSONArray("powerZones");
            for (int i = 0, len = jArrZones.length(); i < len; i++) {
                powerZones.add(new DalnonixUserZone(jArrZones.getJSONObject(i)));
            }
            dalnonixUser.setPowerZones(powerZones);
        }
        // Roles keep the server's order; an empty array still calls the setter with an empty list.
        if (jObjData.has("roles")) {
            ArrayList<String> roles = new ArrayList<>();
            JSONArray jArrStr = jObjData.getJSONArray("roles");
            for (int i = 0, len = jArrStr.length(); i < len; i++) {
                roles.add(jArrStr.getString(i));
            }
            dalnonixUser.setRoles(roles);
        }

        return dalnonixUser;
    }

    /**
     * Returns the connection unopened so callers can still add headers before connect or
     * getOutputStream. The URL must use https: for an http address openConnection returns a plain
     * HttpURLConnection and the cast throws ClassCastException. dooutput must be true for any
     * request that writes a body.
     */
    protected HttpsURLConnection getHttpsURLConnection(String method, boolean dooutput) throws IOException {

        // A malformed urlRequest throws MalformedURLException, which is an IOException, from this
        // line.
        URL url = new URL(urlRequest);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

        // Timeout conection y lectura
        urlConnection.setReadTimeout(TIME_OUT_READ);
        urlConnection.setConnectTimeout(TIME_OUT_CONNECT);

        // Tipo de request GET/POST..
        urlConnection.setRequestMethod(method);
        // Si inciamos fluje salida True
        urlConnection.setDoOutput(dooutput);

        return urlConnection;
    }

}
