package com.dalnonix.bkoolmobile.data.dao.interfaces;

import com.dalnonix.bkoolmobile.beans.BMSample;
import com.dalnonix.bkoolmobile.beans.BMTarget;

import java.util.ArrayList;

/**
 * Queries and updates on the samples and target of one session, keyed by its string id. The
 * statistic methods take the column name in campo and return a long, so a mean cannot carry a
 * fractional part. The overload of obtenerNumeroSamples counts only samples whose campo lies
 * between desde and hasta. DALNONIXServiceData implements this interface by delegation, so a new
 * method here also needs a forward there.
 */
public interface DAOSesiones {

	/**
	 * Obtiene el último sample de una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @return Último sample.
	 */
	public BMSample obtenerSampleUltimo(String idSesion);
	
	/**
	 * Obtiene el primero sample de una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @return Primer sample.
	 */
	public BMSample obtenerSamplePrimero(String idSesion);
	
	/**
	 * Obtiene el valor máximo de un campo en las samples de una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @param campo Nombre del campo.
	 * @return Valor máximo.
	 */
	public long obtenerSampleMaximoValor(String idSesion, String campo);
	
	/**
	 * Obtiene la media de un campo en las samples de una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @param campo Nombre del campo.
	 * @return valor medio.
	 */
	public long obtenerSampleMediaValor(String idSesion, String campo);
	
	/**
	 * Obtiene el valor mínimo de un campo en las samples de una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @param campo Nombre del campo.
	 * @return Valor míinimo
	 */
	public long obtenerSampleMinimoValor(String idSesion, String campo);
	
	/**
	 * Guarda un objetivo para una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @param objetivo Objetivo a guardar.
	 * @return Identificador del objetivo guardado.
	 */
	public String guardarObjetivoSesion(String idSesion, BMTarget objetivo);
	
	/**
	 * Borra el objetivo de una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @return Identificador del objetivo borrado.
	 */
	public String borrarObjetivoSesion(String idSesion);
	
	/**
	 * Obtiene el objetivo de una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @return Objetivo de la sesión.
	 */
	public BMTarget obtenerObjetivoSesion(String idSesion);
	
	/**
	 * Obtiene si existe o no un objetivo de sesión.
	 * @param idSesion Identificador de la sesión.
	 * @return True si hay objetivo, false en otro caso.
	 */
	public boolean existeObjetivoSesion(String idSesion);
	
	/**
	 * Obtiene todas las samples de una sesión.
	 * @param idSesion Identficador de la sesión.
	 * @return Samples de la sesión.
	 */
	public ArrayList<BMSample> obtenerSamplesSesion(String idSesion);
	
	/**
	 * Guarda una sample para una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @param sample Sample a guardar.
	 * @return Identificador de la sample guardada.
	 */
	public String guardarSampleSesion(String idSesion, BMSample sample);
	
	/**
	 * Borra todas las samples de una sesión.
	 * @param idSesion Identificador de la sesión.
	 * @return Identificador de la sesión.
	 */
	public String borrarSamplesSesion(String idSesion);
	
	/**
	 * Obtiene el número de samples de una sesión.
	 * @param idSesion Identicador de la sesión.
	 * @return Número de samples.
	 */
	public int obtenerNumeroSamples(String idSesion);
	
	/**
	 * Obtiene el número de samples de una sesión desde un instante hasta otro.
	 * @param idSesion Identificador de la sesión.
	 * @param campo Nombre del campo por el que filtar.
	 * @param desde Límite inferior.
	 * @param hasta Límite superior.
	 * @return Número de samples.
	 */
	public int obtenerNumeroSamples(String idSesion, String campo, int desde, int hasta);
	
}
