package com.dalnonix.registrousuarios.data.dao.intefaces;

import com.dalnonix.registrousuarios.bean.DalnonixUser;

/**
 * Interfaz donde se definen los métodos básicos de DAOs para objeto "User"
 *
 */
public interface DAOUsuarios {

    public String guardarUsuario(DalnonixUser usuario);

    public String borrarUsuario (String idUsuario);

    /**
     * Removes every stored user rather than one; InitFragment calls it to discard a rejected
     * session.
     */
    public String borrarUsuarios ();

    public boolean existeUsuario(String username);

    public DalnonixUser obtenerUsuario(String username);

    public DalnonixUser obtenerUsuarioLogado();

    public DalnonixUser obtenerUsuarioSinFinRegistro();
}
