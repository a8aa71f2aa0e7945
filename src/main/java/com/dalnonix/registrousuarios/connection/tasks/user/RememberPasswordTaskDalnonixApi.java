package com.dalnonix.registrousuarios.connection.tasks.user;

import android.util.Log;

import com.dalnonix.registrousuarios.bean.ResultRequest;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.connection.tasks.RequestTaskDalnonixApi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Tarea que pide al servidor que envíe al usuario el recordatorio de su contraseña. El e-mail va
 * ya codificado en la URL y la petición se autoriza con el token del cliente de la App. Solo
 * importa el código de la respuesta.
 */
public class RememberPasswordTaskDalnonixApi extends RequestTaskDalnonixApi {

    private String tokenAccess;

    public RememberPasswordTaskDalnonixApi(String tokenAccess, String urlRemember, ManagerDalnonixConnection.ConnectionResponseListener listener){
        super(urlRemember,listener);

        this.tokenAccess = tokenAccess;
    }

    @Override
    protected ResultRequest doInBackground(Object... params) {
        HttpsURLConnection urlConnection = null;
        InputStream responseStream = null;
        ResultRequest result = null;
        try{
            // POST sin cuerpo: todos los datos van en la URL.
            urlConnection = getHttpsURLConnection("POST",false);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Authorization","Bearer "+tokenAccess);
            //realizamos la peticion
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            result = new ResultRequest();
            result.setCode(responseCode);

            // El cuerpo de la respuesta solo se registra, tanto si es un error como si no.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = urlConnection.getErrorStream();
            } else {
                responseStream = urlConnection.getInputStream();
            }
            if (responseStream != null) {
                StringBuilder sb = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                String line;
                while ((line = in.readLine()) != null)
                    sb.append(line);
                Log.v("DALNONIX_REGISTRO_LIB","Remember password -> "+responseCode+" "+sb.toString());
            }
        }
        catch (Exception ex) {
            // Los fallos se tragan. Un resultado null indica que no se obtuvo código de respuesta.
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
