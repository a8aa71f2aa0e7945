/*
 * Posts one session as JSON with the user's bearer token and reports the HTTP status through the
 * inherited onPostExecute. The body is written before the status is read. On 200 or 201 the reply
 * is only logged and nothing is parsed, so the listener's success callback receives no parsed
 * object.
 */
package com.dalnonix.registrousuarios.connection.tasks.activities;

import android.util.Log;

import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.bean.ResultRequest;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.connection.tasks.RequestTaskDalnonixApi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class UploadTaskDalnonixApi extends RequestTaskDalnonixApi {

    private DalnonixUser dalnonixUser;
    /**
     * Sent as the request body; its string form is built when doInBackground runs, not at
     * construction.
     */
    private JSONObject session;

    public UploadTaskDalnonixApi(DalnonixUser dalnonixUser, JSONObject session, String urlRequest, ManagerDalnonixConnection.ConnectionResponseListener connectionResponseListener) {
        super(urlRequest, connectionResponseListener);
        this.dalnonixUser = dalnonixUser;
        this.session = session;
    }

    /**
     * Subimos la sesion del usuario
     */
    @Override
    protected ResultRequest doInBackground(Object... params) {

        InputStream iStream = null;
        HttpsURLConnection urlConnection = null;
        ResultRequest resultRequest = null;

        try {
            // POST with output enabled, which getOutputStream below requires.
            urlConnection = getHttpsURLConnection("POST", true);

            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestProperty("Authorization", "Bearer " + dalnonixUser.getTokenAccess());

            //send data
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            // org.json escapes each "/" as "\/" in toString; the replace undoes that, so a value
            // written as a\/b is sent as a/b, encoded as UTF-8 by the writer.
            writer.write(session.toString().replace("\\/", "/"));
            writer.flush();
            writer.close();
            // getOutputStream has already opened the connection, so the connect call that follows
            // is ignored, and getResponseCode then completes the exchange.
            outputStream.close();

            // Iniciamos coneccion
            urlConnection.connect();

            // Respuesta HTTP
            int responseCode = urlConnection.getResponseCode();

            // Nos aseguramos de recibir la respuesta del Servidor
            resultRequest = new ResultRequest();
            String line;
            // The status is stored before the body is read; a read failure afterwards still
            // returns this result with the code.
            resultRequest.setCode(responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                iStream = urlConnection.getInputStream();
                if (iStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    // The success body is read in full but only logged; no object is set on the
                    // result.
                    Log.v("DALNONIX_REGISTRO_LIB", sb.toString());

                }
            }else{
                // The error body, if any, is logged only; the listener gets the status code and no
                // object is set.
                iStream = urlConnection.getErrorStream();
                if (iStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    Log.e("DALNONIX_REGISTRO_LIB", sb.toString());
                }
            }

            return resultRequest;


        } catch (Exception ex) {
            // Any failure before the result exists, including writing the body or a timeout,
            // leaves resultRequest null, which onPostExecute reports as code -1.
            ex.printStackTrace();
        } finally {
            // Cierro la coneccion
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (Exception ex) {
                    // NADA
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return resultRequest;
    }
}
