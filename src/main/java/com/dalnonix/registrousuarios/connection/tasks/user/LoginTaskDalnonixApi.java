/*
 * Posts the login form built by getParametros and reads the token reply as JSON. It returns a
 * ResultRequest with the HTTP code and, on 200 or 201, a DalnonixUser holding the submitted
 * username and whichever of the access, refresh, id, session state and token type values the reply
 * includes. A subclass can override getParametros to send a different grant through the same
 * request and parsing path. A failure before the response code is read yields null, and a failure
 * while reading or parsing the body leaves a result with the code but no user.
 */
package com.dalnonix.registrousuarios.connection.tasks.user;

import android.net.Uri;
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

/**
 * Task that exchanges username and password for tokens through a form-encoded POST using the
 * OAuth2 password grant. It returns a DalnonixUser holding those tokens.
 */
public class LoginTaskDalnonixApi extends RequestTaskDalnonixApi {

    /**
     * These are the credentials given at construction. userName is also copied onto the returned
     * user, since it is not read from the token reply.
     */
    private String userName;
    private String password;

    public LoginTaskDalnonixApi(String userName,String password,String urlBase, ManagerDalnonixConnection.ConnectionResponseListener listener){
        super(urlBase,listener);

        this.userName = userName;
        this.password = password;
    }

    /**
     * Parámetros del formulario: grant de contraseña. ReloginTaskDalnonixApi pide el de refresco.
     */
    protected Uri.Builder getParametros(){
        // Uri.Builder percent-encodes every key and value, so a password such as "a&b=c" is sent
        // as one field, "a%26b%3Dc", and does not split the form.
        return new Uri.Builder()
                    .appendQueryParameter("grant_type", "password")
                    .appendQueryParameter("client_id", "dalnonix-mobile")
                    .appendQueryParameter("username", userName)
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("scope", "offline_access");
    }

    @Override
    protected ResultRequest doInBackground(Object... params) {
        HttpsURLConnection urlConnection = null;
        InputStream responseStream = null;
        ResultRequest result = null;
        try{
            urlConnection = getHttpsURLConnection("POST",true);

            Uri.Builder builder = getParametros();
            // getEncodedQuery gives the form body without a leading "?", for example
            // "grant_type=password&client_id=dalnonix-mobile&username=u1&...".
            String parametrosEncode = builder.build().getEncodedQuery();
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(parametrosEncode);
            writer.flush();
            writer.close();
            outputStream.close();
            // getOutputStream has already opened the connection, so this call does not connect
            // again.
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            result = new ResultRequest();
            result.setCode(responseCode);
            // Only 200 and 201 count as success. For example, rejected credentials that return 401
            // give a result whose code is 401 and that holds no user.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = urlConnection.getErrorStream();
                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));
                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);
                    Log.e("DALNONIX_REGISTRO_LIB","Login -> "+sb.toString());
                }
            }
            else{
                responseStream = urlConnection.getInputStream();
                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));
                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);
                    JSONObject json = new JSONObject(sb.toString());
                    DalnonixUser dalnonixUser = new DalnonixUser();
                    dalnonixUser.setUsername(userName);
                    // Each token key is optional. A missing key leaves the matching field unset on
                    // the user and does not make the login fail.
                    if(json.has("access_token")){
                        dalnonixUser.setTokenAccess(json.getString("access_token"));
                    }

                    if(json.has("refresh_token")){
                        dalnonixUser.setTokenRefresh(json.getString("refresh_token"));
                    }

                    if(json.has("id_token")){
                        dalnonixUser.setTokenId(json.getString("id_token"));
                    }

                    if(json.has("session_state")){
                        dalnonixUser.setSessionState(json.getString("session_state"));
                    }
                    if(json.has("token_type")){
                        dalnonixUser.setTokenType(json.getString("token_type"));
                    }
                    // The user is attached only when the success body was read and parsed. A body
                    // that is not valid JSON throws before this line.
                    result.setObject(dalnonixUser);
                }
            }
        }
        catch (Exception ex) {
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
