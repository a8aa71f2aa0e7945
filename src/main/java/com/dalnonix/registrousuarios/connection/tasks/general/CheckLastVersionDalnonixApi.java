package com.dalnonix.registrousuarios.connection.tasks.general;

import android.util.Log;

import com.dalnonix.registrousuarios.bean.DalnonixInfo;
import com.dalnonix.registrousuarios.bean.ResultRequest;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.connection.tasks.RequestTaskDalnonixApi;
import com.dalnonix.registrousuarios.utils.DalnonixUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Task that GETs the latest version info and compares it with the version passed as the first
 * argument.
 */
public class CheckLastVersionDalnonixApi extends RequestTaskDalnonixApi{

    public CheckLastVersionDalnonixApi(String urlBase, ManagerDalnonixConnection.ConnectionResponseListener listener){
        super(urlBase,listener);
    }

    /**
     * Expects objects[0] to be the current version String. Result is null without a response code.
     * A DalnonixInfo is attached only for 200 or 201 with a valid JSON body.
     */
    @Override
    protected ResultRequest doInBackground(Object... objects) {
        HttpURLConnection urlConnection = null;
        InputStream responseStream = null;
        ResultRequest result = null;
        try{
            urlConnection = getHttpsURLConnection("GET",false);
            //realizamos la peticion
            urlConnection.connect();
            //Obtenemos el resultado del codigo de respuesta de la llamada como por ejemplo 200 (OK), 404 (NOT FOUND), 401 (UNAUTHORIDED)
            int responseCode = urlConnection.getResponseCode();
            // Built only after getResponseCode succeeds, so callers can tell "no response" (null)
            // from an HTTP error (code set, no object).
            result = new ResultRequest();
            result.setCode(responseCode);
            //preguntamos si es distinto de OK
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                //Leemos el inputstream porque contiene la señal de error que nos extrae el que no sea OK
                responseStream = urlConnection.getErrorStream();

                // The error body can be absent, and then nothing is logged.
                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);

                    Log.e("DALNONIX_REGISTRO_LIB",sb.toString());
                }
            } else {//si es un OK como respuesta extraemos la informacion
                responseStream = urlConnection.getInputStream();

                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);
                    //parseamos el JSON
                    JSONObject json = new JSONObject(sb.toString());

                    DalnonixInfo info = new DalnonixInfo();
                    // Cast and index happen only on success. A wrong or missing argument is caught
                    // below and leaves the object unset.
                    String versionActual = (String) objects[0];
                    info.setVersionActual(versionActual);
                    // Fields that are missing or JSON null stay unset instead of becoming the
                    // string "null".
                    if(json.has("type") && !json.isNull("type"))
                        info.setType(json.getString("type"));

                    if(json.has("version") && !json.isNull("version"))
                        info.setVersion(json.getString("version"));

                    if(json.has("minimumVersion") && !json.isNull("minimumVersion"))
                        info.setMinimunVersion(json.getString("minimumVersion"));

                    if(json.has("url") && !json.isNull("url"))
                        info.setUrl(json.getString("url"));
                    // The version may still be null here if the server omitted it.
                    info.setActualizar(DalnonixUtils.checkVersionUpdate(info.getVersion(),versionActual));
                    result.setObject(info);
                }
            }
        }
        catch (Exception ex) {
            // Exceptions are swallowed, so the outcome is only visible through the returned
            // result.
            ex.printStackTrace();
        }
        finally {
            // Close errors are ignored so that disconnect always runs.
            try {
                if (responseStream != null)
                    responseStream.close();
            }
            catch (Exception ex) {}

            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }
}
