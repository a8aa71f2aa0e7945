package com.dalnonix.registrousuarios.bean;

/**
 * Información de la última versión disponible (de la App o del firmware) que devuelve el
 * servidor, junto con la versión instalada y si hay que actualizar.
 */
public class DalnonixInfo {

    private String versionActual;
    private String type;
    private String version;
    private String minimunVersion;
    private String url;
    private boolean actualizar;

    public void setVersionActual(String versionActual) {
        this.versionActual = versionActual;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMinimunVersion(String minimunVersion) {
        this.minimunVersion = minimunVersion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * True si la versión del servidor es más nueva que la instalada.
     */
    public boolean isActualizar() {
        return actualizar;
    }

    public void setActualizar(boolean actualizar) {
        this.actualizar = actualizar;
    }
}
