package com.dalnonix.registrousuarios.connection.tasks.user;

import android.net.Uri;
import android.util.Log;

import com.dalnonix.registrousuarios.bean.ConstantesRegistro;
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
 * Tarea que renueva la sesión con el token de refresco (grant refresh_token de OAuth2) mediante
 * un POST de formulario. Devuelve un DalnonixUser nuevo con los tokens renovados.
 */
public class ReloginTaskDalnonixApi extends RequestTaskDalnonixApi {

    private String tokenRefresh;

    public ReloginTaskDalnonixApi(String tokenRefresh, String urlBase, ManagerDalnonixConnection.ConnectionResponseListener listener){
        super(urlBase,listener);

        this.tokenRefresh = tokenRefresh;
    }

    @Override
    protected ResultRequest doInBackground(Object... params) {
        HttpsURLConnection urlConnection = null;
        InputStream responseStream = null;
        ResultRequest result = null;
        try{
            urlConnection = getHttpsURLConnection("POST",true);

            // Parámetros del formulario codificados, igual que en el login con contraseña.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("grant_type", ConstantesRegistro.VALUE_GRANT_TYPE_REFRESH_TOKEN)
                    .appendQueryParameter("client_id", "dalnonix-mobile")
                    .appendQueryParameter("refresh_token", tokenRefresh)
                    .appendQueryParameter("scope", ConstantesRegistro.VALUE_SCOPE);
            String parametrosEncode = builder.build().getEncodedQuery();
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(parametrosEncode);
            writer.flush();
            writer.close();
            outputStream.close();

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            result = new ResultRequest();
            result.setCode(responseCode);
            // Un token de refresco rechazado devuelve el código sin objeto. El cuerpo del error
            // solo se registra.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = urlConnection.getErrorStream();
                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));
                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);
                    Log.e("DALNONIX_REGISTRO_LIB","Relogin -> "+sb.toString());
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
                    // Solo lleva los datos de sesión: quien la pide copia los tokens en el
                    // usuario guardado.
                    DalnonixUser dalnonixUser = new DalnonixUser();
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
                    result.setObject(dalnonixUser);
                }
            }
        }
        catch (Exception ex) {
            // Cualquier excepción deja el resultado a null, o con código pero sin objeto.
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
