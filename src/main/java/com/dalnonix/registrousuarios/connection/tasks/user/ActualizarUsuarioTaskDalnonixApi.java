/*
 * Sends the given user's data as JSON in a bearer-authorized PUT and, on a 200 or 201 reply,
 * returns a ResultRequest holding the response code and a new DalnonixUser built from the reply
 * body. The new user is marked as registered and logged in, and it receives the tokens and session
 * state of the user that was sent, copied over from that user rather than read from the reply.
 * When an exception occurs, the result is whatever existed at that moment: null if no code had
 * been read, or a code with no object if the body could not be handled.
 */
package com.dalnonix.registrousuarios.connection.tasks.user;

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

public class ActualizarUsuarioTaskDalnonixApi extends RequestTaskDalnonixApi{

    /**
     * Holds the data that is sent, and its tokens and session state are reused for the updated
     * user. If it is null, the first dereference throws inside the try and the task returns null.
     */
    private DalnonixUser dalnonixUser;

    public ActualizarUsuarioTaskDalnonixApi(DalnonixUser dalnonixUser, String urlBase, ManagerDalnonixConnection.ConnectionResponseListener listener){
        super(urlBase,listener);

        this.dalnonixUser = dalnonixUser;
    }

    @Override
    protected ResultRequest doInBackground(Object... params) {
        HttpsURLConnection urlConnection = null;
        InputStream responseStream = null;
        ResultRequest result = null;
        try{
            urlConnection = getHttpsURLConnection("PUT",true);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset","utf-8");
            urlConnection.setRequestProperty("Authorization","Bearer "+dalnonixUser.getTokenAccess());

            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            String jsonEncode = dalnonixUser.toJSON().toString();
            jsonEncode = jsonEncode.replace("\\/", "/");
            writer.write(jsonEncode);
            writer.flush();
            writer.close();
            outputStream.close();

            // Writing the body through getOutputStream has already opened the connection, so this
            // call does not connect again.
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            result = new ResultRequest();
            result.setCode(responseCode);

            // Only 200 and 201 count as success. Any other code gives a result that holds only the
            // code, and the error body, if there is one, goes only to the log.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = urlConnection.getErrorStream();
                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);

                    Log.e("DALNONIX_REGISTRO_LIB", "Update user -> " + sb.toString());
                }
            } else {
                responseStream = urlConnection.getInputStream();

                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);

                    DalnonixUser userActualizado = construirDalnonixUsuario(sb);
                    // These flags are set here and override whatever values
                    // construirDalnonixUsuario produced.
                    userActualizado.setRegisterEnded(true);
                    userActualizado.setLogged(true);
                    //rellenamos los datos de sesion del usuario
                    userActualizado.setTokenRefresh(dalnonixUser.getTokenRefresh());
                    userActualizado.setTokenAccess(dalnonixUser.getTokenAccess());
                    userActualizado.setTokenType(dalnonixUser.getTokenType());
                    userActualizado.setTokenId(dalnonixUser.getTokenId());
                    userActualizado.setSessionState(dalnonixUser.getSessionState());
                    result.setObject(userActualizado);
                }
            }
        }
        catch (Exception ex) {
            // Exceptions end here, so callers must treat a null result, or a result with no
            // object, as a failed update.
            ex.printStackTrace();
        }
        finally {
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
