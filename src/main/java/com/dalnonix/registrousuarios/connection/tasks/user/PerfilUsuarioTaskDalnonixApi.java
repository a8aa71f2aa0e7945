/*
 * Fetches the profile of a logged-in user with a bearer-authorized GET and, on 200 or 201, returns
 * a ResultRequest with the code and a DalnonixUser built from the reply body. The built user is
 * flagged as registered and logged in and receives the tokens and session state of the request
 * user, so the caller gets one object that holds both the profile and the session. Without a
 * response code the task returns null. With a non-success code, the error body is only logged.
 */
package com.dalnonix.registrousuarios.connection.tasks.user;

import android.util.Log;

import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.bean.ResultRequest;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.connection.tasks.RequestTaskDalnonixApi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class PerfilUsuarioTaskDalnonixApi extends RequestTaskDalnonixApi{

    /**
     * Supplies the bearer token for the request and the session values copied onto the returned
     * user. It is read here and never modified.
     */
    private DalnonixUser dalnonixUserRequest;

    public PerfilUsuarioTaskDalnonixApi(DalnonixUser dalnonixUser, String urlBase, ManagerDalnonixConnection.ConnectionResponseListener listener){
        super(urlBase,listener);
        this.dalnonixUserRequest = dalnonixUser;
    }

    @Override
    protected ResultRequest doInBackground(Object... objects) {
        HttpsURLConnection urlConnection = null;
        InputStream responseStream = null;
        ResultRequest result = null;
        try{
            urlConnection = getHttpsURLConnection("GET",false);
            urlConnection.setRequestProperty("Accept", "application/json");
            // Headers must be set before connect, because HttpURLConnection rejects request
            // properties once it is connected.
            urlConnection.setRequestProperty("Authorization","Bearer "+dalnonixUserRequest.getTokenAccess());
            //realizamos la peticion
            urlConnection.connect();
            //Obtenemos el resultado del codigo de respuesta de la llamada como por ejemplo 200 (OK), 404 (NOT FOUND), 401 (UNAUTHORIDED)
            int responseCode = urlConnection.getResponseCode();
            result = new ResultRequest();
            result.setCode(responseCode);

            // Codes other than 200 and 201 leave the result without a user. For example, a 401
            // gives a result whose code is 401 and whose object is unset.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = urlConnection.getErrorStream();
                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);
                    Log.e("DALNONIX_REGISTRO_LIB","GetUser -> "+sb.toString());
                }
            }
            else {
                responseStream = urlConnection.getInputStream();
                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);
                    DalnonixUser dalnonixUser = construirDalnonixUsuario(sb);
                    dalnonixUser.setRegisterEnded(true);
                    dalnonixUser.setLogged(true);
                    //rellenamos los datos de sesion del usuario
                    dalnonixUser.setTokenRefresh(dalnonixUserRequest.getTokenRefresh());
                    dalnonixUser.setTokenAccess(dalnonixUserRequest.getTokenAccess());
                    dalnonixUser.setTokenType(dalnonixUserRequest.getTokenType());
                    dalnonixUser.setTokenId(dalnonixUserRequest.getTokenId());
                    dalnonixUser.setSessionState(dalnonixUserRequest.getSessionState());
                    result.setObject(dalnonixUser);
                }
            }
        }
        catch (Exception ex) {
            // Exceptions are swallowed here, including errors while building the user, so a null
            // result or a missing object is the only sign of failure.
            ex.printStackTrace();
        }
        finally {
            try {
                if (responseStream != null)
                    responseStream.close();
            }
            catch (Exception ex) {}

            // Disconnect runs even after a failure so the connection is released. The stream is
            // closed first in its own try, so an error while closing it does not stop the
            // disconnect.
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }


}
