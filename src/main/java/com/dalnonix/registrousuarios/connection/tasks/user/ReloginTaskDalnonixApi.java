package com.dalnonix.registrousuarios.connection.tasks.user;

import android.net.Uri;

import com.dalnonix.registrousuarios.bean.ConstantesRegistro;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;

/**
 * Tarea que renueva la sesión con el token de refresco (grant refresh_token de OAuth2). Es el
 * login con otro formulario: devuelve un DalnonixUser nuevo con los tokens renovados, que quien
 * la pide copia en el usuario guardado.
 */
public class ReloginTaskDalnonixApi extends LoginTaskDalnonixApi {

    private String tokenRefresh;

    public ReloginTaskDalnonixApi(String tokenRefresh, String urlBase, ManagerDalnonixConnection.ConnectionResponseListener listener){
        super(null, null, urlBase, listener);

        this.tokenRefresh = tokenRefresh;
    }

    @Override
    protected Uri.Builder getParametros(){
        return new Uri.Builder()
                .appendQueryParameter("grant_type", ConstantesRegistro.VALUE_GRANT_TYPE_REFRESH_TOKEN)
                .appendQueryParameter("client_id", "dalnonix-mobile")
                .appendQueryParameter("refresh_token", tokenRefresh)
                .appendQueryParameter("scope", ConstantesRegistro.VALUE_SCOPE);
    }
}
