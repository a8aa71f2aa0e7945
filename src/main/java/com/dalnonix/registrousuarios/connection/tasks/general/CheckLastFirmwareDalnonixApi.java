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
 * Task that fetches the latest published version info with a GET and reports whether the version
 * passed in needs an update.
 */
public class CheckLastFirmwareDalnonixApi extends RequestTaskDalnonixApi{

    public CheckLastFirmwareDalnonixApi(String urlBase, ManagerDalnonixConnection.ConnectionResponseListener listener){
        super(urlBase,listener);
    }

    /**
     * objects[0] must be the installed version as a String. Returns null if no response code was
     * obtained. Otherwise it returns a result with the code, and a DalnonixInfo only on 200 or 201
     * with a parseable body.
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
            // Created only after a response code exists, so a null result always means the request
            // never got that far.
            result = new ResultRequest();
            result.setCode(responseCode);
            //preguntamos si es distinto de OK
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                //Leemos el inputstream porque contiene la señal de error que nos extrae el que no sea OK
                responseStream = urlConnection.getErrorStream();

                // getErrorStream returns null when the server sent no error body, and then only
                // the code is reported.
                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    // readLine strips line breaks, so lines are joined without separators. This is
                    // harmless for JSON.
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
                    // Read only on success. If the argument is missing, this throws, and the catch
                    // leaves the result with its code but no object.
                    String versionActual = (String) objects[0];
                    info.setVersionActual(versionActual);
                    // The isNull check keeps an explicit JSON null from being stored as the text
                    // "null" by getString.
                    if(json.has("type") && !json.isNull("type"))
                        info.setType(json.getString("type"));

                    if(json.has("version") && !json.isNull("version"))
                        info.setVersion(json.getString("version"));

                    if(json.has("minimumVersion") && !json.isNull("minimumVersion"))
                        info.setMinimunVersion(json.getString("minimumVersion"));

                    if(json.has("url") && !json.isNull("url"))
                            info.setUrl(json.getString("url"));
                    // Receives whatever was parsed, which is null when "version" was absent or
                    // null.
                    info.setActualizar(DalnonixUtils.checkVersionUpdate(info.getVersion(),versionActual));
                    result.setObject(info);
                }
            }
        }
        catch (Exception ex) {
            // Every failure ends here, including I/O, malformed JSON and a missing argument. The
            // caller sees either null or a result without an object.
            ex.printStackTrace();
        }
        finally {
            // Closing is best effort, so a close failure cannot skip the disconnect below.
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
