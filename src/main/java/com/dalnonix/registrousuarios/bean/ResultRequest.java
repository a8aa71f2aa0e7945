package com.dalnonix.registrousuarios.bean;

/**
 * Resultado de una petición al servidor: el código HTTP de la respuesta y el objeto que la tarea
 * ha construido con su cuerpo (null si no hay ninguno).
 */
public class ResultRequest {

    private int code;
    private Object object;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
