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

import org.json.JSONObject;

/**
 * Tarea que crea el usuario en el servidor con un POST de sus datos de registro en JSON,
 * autorizado con el token del cliente de la App. Devuelve el usuario creado que responde el
 * servidor.
 */
public class RegistroUsuarioTaskDalnonixApi extends RequestTaskDalnonixApi {

    private JSONObject jsonDatosRegistro;
    private String tokenAccess;

    public RegistroUsuarioTaskDalnonixApi(JSONObject jsonDatosRegistro, String tokenAccess, String urlRegister, ManagerDalnonixConnection.ConnectionResponseListener listener){
        super(urlRegister,listener);

        this.jsonDatosRegistro = jsonDatosRegistro;
        this.tokenAccess = tokenAccess;
    }

    @Override
    protected ResultRequest doInBackground(Object... params) {
        HttpsURLConnection urlConnection = null;
        InputStream responseStream = null;
        ResultRequest result = null;
        try{
            urlConnection = getHttpsURLConnection("POST",true);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset","utf-8");
            // Token del cliente de la App, obtenido justo antes con su login.
            urlConnection.setRequestProperty("Authorization","Bearer "+tokenAccess);

            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            // JSONObject escapa "/" como "\/": se envían las barras tal cual.
            writer.write(jsonDatosRegistro.toString().replace("\\/", "/"));
            writer.flush();
            writer.close();
            outputStream.close();

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            result = new ResultRequest();
            result.setCode(responseCode);

            // Solo 200 y 201 son correctos. Cualquier otro código (por ejemplo un usuario que ya
            // existe) se registra y se devuelve sin objeto.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = urlConnection.getErrorStream();
                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);

                    Log.e("DALNONIX_REGISTRO_LIB", "Register user -> " + sb.toString());
                }
            } else {
                responseStream = urlConnection.getInputStream();

                if (responseStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    while ((line = in.readLine()) != null)
                        sb.append(line);

                    // El usuario creado aún no tiene sesión: los tokens los añade el login que
                    // sigue al registro.
                    DalnonixUser userRegistrado = construirDalnonixUsuario(sb);
                    result.setObject(userRegistrado);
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
