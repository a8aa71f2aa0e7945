/*
 * Forwards each DAOUsuarios call unchanged to a DAOUsuariosImpl built from the Context passed to
 * the constructor, and returns its result as is. Callers work only with the interface, while the
 * choice of storage implementation is made here.
 */
package com.dalnonix.registrousuarios.data.servicios;

import android.content.Context;

import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.data.dao.impl.DAOUsuariosImpl;
import com.dalnonix.registrousuarios.data.dao.intefaces.DAOUsuarios;

/**
 * Clase fachada donde se exponen los metodos propios de la base de datos para gestionar los datos de
 * los Usuarios
 *
 */
public class DALNONIXServiceUserData implements DAOUsuarios {

    /**
     * Set once in the constructor and never reassigned, so every method below delegates to the
     * same DAO instance.
     */
    private DAOUsuarios daoUsuarios;

    public DALNONIXServiceUserData(Context context){
        this.daoUsuarios = new DAOUsuariosImpl(context);
    }

    @Override
    public String guardarUsuario(DalnonixUser usuario) {
        return daoUsuarios.guardarUsuario(usuario);
    }

    @Override
    public String borrarUsuario(String idUsuario) {
        return daoUsuarios.borrarUsuario(idUsuario);
    }

    @Override
    public String borrarUsuarios() {
        return daoUsuarios.borrarUsuarios();
    }


    @Override
    public boolean existeUsuario(String username) {
        return daoUsuarios.existeUsuario(username);
    }

    @Override
    public DalnonixUser obtenerUsuario(String username) {
        return daoUsuarios.obtenerUsuario(username);
    }

    @Override
    public DalnonixUser obtenerUsuarioLogado() {
        return daoUsuarios.obtenerUsuarioLogado();
    }

    @Override
    public DalnonixUser obtenerUsuarioSinFinRegistro() {
        return daoUsuarios.obtenerUsuarioSinFinRegistro();
    }
}
