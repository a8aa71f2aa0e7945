/*
 * A single shared manager for the user registration flow, which swaps fragments inside a container
 * of the host activity. getInstance creates the manager or rebinds it to the latest activity,
 * whose fragment manager and context it keeps. start must be called with the container id before
 * setMode does anything; until then setMode only logs an error. start opens either the biometric
 * profile screen or the init screen, depending on stored user data. Login and logout are reported
 * through OnRegisterUsuarioListener, and stored users are read and deleted through the data
 * manager singleton.
 */
package com.dalnonix.registrousuarios;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.dalnonix.registrousuarios.bean.ConstantesRegistro;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;
import com.dalnonix.registrousuarios.fragments.BiometricProfileFragment;
import com.dalnonix.registrousuarios.fragments.InitFragment;
import com.dalnonix.registrousuarios.fragments.InitSeleccionFragment;
import com.dalnonix.registrousuarios.fragments.LoginFragment;
import com.dalnonix.registrousuarios.fragments.RegisterFragment;
import com.dalnonix.registrousuarios.fragments.UpdateFragment;

public class ManagerDalnonixRegistroUsuarios {

    /**
     * One instance per process, holding the activity from the most recent getInstance call as its
     * context.
     */
    private static ManagerDalnonixRegistroUsuarios instance;

    private Context context;
    private FragmentManager fragmentManager;
    private int idFrameLayout = View.NO_ID;

    private OnRegisterUsuarioListener onRegisterUsuarioListener;

    private ManagerDalnonixRegistroUsuarios(AppCompatActivity activity) {
        updateInstance(activity);
    }

    /**
     * Each call rebinds to the activity passed in, so call it again after the activity is
     * recreated. The activity must be an AppCompatActivity or the cast throws a
     * ClassCastException. A null activity keeps the previous binding.
     */
    public static ManagerDalnonixRegistroUsuarios getInstance(Activity activity) {
        if (instance == null) {
            instance = new ManagerDalnonixRegistroUsuarios((AppCompatActivity) activity);
        } else {
            instance.updateInstance((AppCompatActivity) activity);
        }
        return instance;
    }

    /**
     * After this, the next getInstance builds a new manager with no container id and no listener,
     * so start and setOnRegisterUsuarioListener must be called again.
     */
    public static void destroyInstance() {
        instance = null;
    }

    private void updateInstance(AppCompatActivity activity) {
        if (activity != null) {
            this.context = activity;
            this.fragmentManager = activity.getSupportFragmentManager();
        }
    }

    /**
     * Must run before setMode. A stored user whose registration is unfinished resumes at the
     * biometric profile screen; otherwise the flow starts at the init screen.
     */
    public void start(int idFrameLayout) {
        this.idFrameLayout = idFrameLayout;

        if (ManagerDalnonixDataRegistro.getInstance(context).obtenerUsuarioSinFinRegistro() != null) {
            setMode(ConstantesRegistro.MODE_PERFIL_BIOMETRICO);
        } else {
            setMode(ConstantesRegistro.MODE_INIT);
        }
    }

    /**
     * Stored users are deleted only when a logged-in user exists. The listener is told, and it
     * hands the screen back to the init screen.
     */
    public void cerrarSesion() {
        if (ManagerDalnonixDataRegistro.getInstance(context).obtenerUsuarioLogado() != null) {
            ManagerDalnonixDataRegistro.getInstance(context).borrarUsuarios();
        }

        // The listener is told even when no logged-in user was found and nothing was deleted.
        if (onRegisterUsuarioListener != null) {
            onRegisterUsuarioListener.onUserLogout();
        }
    }

    public void setMode(int mode) {
        setMode(mode, null);
    }

    /**
     * data is only used by MODE_LOGIN. An unknown mode does nothing. If the fragment manager or
     * the container id is missing, nothing is shown and an error is logged.
     */
    public void setMode(int mode, Bundle data) {
        try {

            if (this.fragmentManager != null && this.idFrameLayout != View.NO_ID) {
                switch (mode) {
                    case ConstantesRegistro.MODE_INIT:
                        // The init, update and biometric screens clear the back stack first, so
                        // Back cannot return to earlier screens. The login and register screens
                        // are pushed onto the back stack, so Back returns to the screen before
                        // them.
                        clearFragmentStack();
                        fragmentManager.beginTransaction()
                                .replace(this.idFrameLayout, InitFragment.getInstance(), "InitFragment")
                                .commitAllowingStateLoss();
                        break;

                    case ConstantesRegistro.MODE_INIT_SELECCION:
                        fragmentManager.beginTransaction()
                                .replace(this.idFrameLayout, InitSeleccionFragment.getInstance(), "InitSeleccionFragment")
                                .commitAllowingStateLoss();
                        break;

                    case ConstantesRegistro.MODE_ACTUALIZAR_APP:
                        clearFragmentStack();
                        fragmentManager.beginTransaction()
                                .replace(this.idFrameLayout, UpdateFragment.getInstance(), "UpdateFragment")
                                .commitAllowingStateLoss();
                        break;

                    case ConstantesRegistro.MODE_LOGIN:
                        // LoginFragment gets the data bundle. It has no fragment tag and is found
                        // by its back-stack name.
                        fragmentManager.beginTransaction()
                                .replace(this.idFrameLayout, LoginFragment.getInstance(data))
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .addToBackStack("LoginFragment")
                                .commitAllowingStateLoss();
                        break;

                    case ConstantesRegistro.MODE_PERFIL_BIOMETRICO:
                        clearFragmentStack();
                        fragmentManager.beginTransaction()
                                .replace(this.idFrameLayout, BiometricProfileFragment.getInstance(), "BiometricProfileFragment")
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commitAllowingStateLoss();
                        break;

                    case ConstantesRegistro.MODE_REGISTRO:
                        fragmentManager.beginTransaction()
                                .replace(this.idFrameLayout, RegisterFragment.getInstance())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .addToBackStack("RegisterFragment")
                                .commitAllowingStateLoss();
                        break;

                }
            } else {
                Log.e(ConstantesRegistro.TAG, "Comprueba que se ha inicialiado correctamente el Manager");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * popBackStack is asynchronous, so the count does not drop while the loop runs. The loop
     * queues one pop for each entry, and the pops run before any transaction committed after them.
     */
    private void clearFragmentStack() {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }

    public OnRegisterUsuarioListener getOnRegisterUsuarioListener() {
        return onRegisterUsuarioListener;
    }

    public void setOnRegisterUsuarioListener(OnRegisterUsuarioListener onRegisterUsuarioListener) {
        this.onRegisterUsuarioListener = onRegisterUsuarioListener;
    }

    /**
     * Passes the flag straight to the connection singleton; this class keeps no copy of it.
     */
    public void setEntornoDesarrollo(boolean entornoDesarrollo) {
        ManagerDalnonixConnection.getInstance(context).setEntornoDesarrollo(entornoDesarrollo);
    }

    /**
     * The back stack is cleared before the listener is notified.
     */
    public void onUserLogin() {
        clearFragmentStack();
        if (this.onRegisterUsuarioListener != null) {
            this.onRegisterUsuarioListener.onUserLogin();
        }
    }

    /**
     * Implemented by the host. onUserLogout is fired from cerrarSesion and onUserLogin from the
     * onUserLogin method above.
     */
    public interface OnRegisterUsuarioListener {
        void onUserLogin();

        void onUserLogout();
    }

}
