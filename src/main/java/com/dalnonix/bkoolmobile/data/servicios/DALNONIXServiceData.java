/*
 * Exposes the session data operations of DAOSesiones by forwarding each call, with the same
 * arguments, to a DAOSesionesImpl that the constructor creates from the given context. It adds no
 * checks, caching or conversion, so results, nulls and exceptions reach the caller exactly as the
 * implementation produces them. ManagerDalnonixData keeps one lazily created instance in a static
 * field and hands that out.
 */
package com.dalnonix.bkoolmobile.data.servicios;

import android.content.Context;

import com.dalnonix.bkoolmobile.beans.BMSample;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.data.dao.impl.DAOSesionesImpl;
import com.dalnonix.bkoolmobile.data.dao.interfaces.DAOSesiones;

import java.util.ArrayList;

public class DALNONIXServiceData implements DAOSesiones {

	/**
	 * Assigned once in the constructor and never replaced, so every call on one instance goes to
	 * the same DAO object.
	 */
	private DAOSesiones daoSesiones = null;
	/**
	 * Constructor del servicio de datos
	 * @param context Contexto
	 */
	protected DALNONIXServiceData(Context context){
		super();
		// The constructor is protected, so instances come from this package or subclasses;
		// ManagerDalnonixData is the intended source. Each instance builds its own DAOSesionesImpl
		// from the given context.
		this.daoSesiones = new DAOSesionesImpl(context);
	}
	
	/**
	 * The target methods pass the session id straight through, so saving, checking, reading and
	 * deleting a target all act on the same delegate.
	 */
	@Override
	public String guardarObjetivoSesion(String idSesion, BMTarget objetivo) {
		return this.daoSesiones.guardarObjetivoSesion(idSesion, objetivo);
	}

	@Override
	public String borrarObjetivoSesion(String idSesion) {
		return this.daoSesiones.borrarObjetivoSesion(idSesion);
	}
	
	@Override
	public boolean existeObjetivoSesion(String idSesion){
		return this.daoSesiones.existeObjetivoSesion(idSesion);
	}

	@Override
	public BMTarget obtenerObjetivoSesion(String idSesion) {
		return this.daoSesiones.obtenerObjetivoSesion(idSesion);
	}

	@Override
	public String guardarSampleSesion(String idSesion, BMSample sample) {
		return this.daoSesiones.guardarSampleSesion(idSesion, sample);
	}

	@Override
	public String borrarSamplesSesion(String idSesion) {
		return this.daoSesiones.borrarSamplesSesion(idSesion);
	}

	@Override
	public int obtenerNumeroSamples(String idSesion) {
		return this.daoSesiones.obtenerNumeroSamples(idSesion);
	}
	
	/**
	 * The column name and both bounds go to the implementation unchanged, so what desde and hasta
	 * mean is decided there.
	 */
	@Override
	public int obtenerNumeroSamples(String idSesion, String campo, int desde, int hasta){
		return this.daoSesiones.obtenerNumeroSamples(idSesion, campo, desde, hasta);
	}
	
	@Override
	public long obtenerSampleMinimoValor(String idSesion, String campo){
		return this.daoSesiones.obtenerSampleMinimoValor(idSesion, campo);
	}
	
	@Override
	public long obtenerSampleMediaValor(String idSesion, String campo){
		return this.daoSesiones.obtenerSampleMediaValor(idSesion, campo);
	}
	
	@Override
	public long obtenerSampleMaximoValor(String idSesion, String campo){
		return this.daoSesiones.obtenerSampleMaximoValor(idSesion, campo);
	}

	@Override
	public BMSample obtenerSamplePrimero(String idSesion) {
		return this.daoSesiones.obtenerSamplePrimero(idSesion);
	}

	@Override
	public BMSample obtenerSampleUltimo(String idSesion) {
		return this.daoSesiones.obtenerSampleUltimo(idSesion);
	}

	/**
	 * Returns the list the implementation builds; no copy is made here.
	 */
	@Override
	public ArrayList<BMSample> obtenerSamplesSesion(String idSesion) {
		return this.daoSesiones.obtenerSamplesSesion(idSesion);
	}
	
	

}
