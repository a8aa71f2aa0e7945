/*
 * Shows the start screen when there is no session. onCreateView inflates the layout and keeps its
 * two buttons, and onViewCreated, which runs after it, attaches their click listeners. Each click
 * only hands a mode constant to the ManagerDalnonixRegistroUsuarios singleton and leaves the rest
 * to it, and the fragment keeps no other state.
 */
package com.dalnonix.registrousuarios.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalnonix.registrousuarios.ManagerDalnonixRegistroUsuarios;
import com.dalnonix.registrousuarios.R;
import com.dalnonix.registrousuarios.bean.ConstantesRegistro;

/**
 * Pantalla de inicio cuando no hay sesión: ofrece iniciar sesión o crear una cuenta nueva.
 */
public class InitSeleccionFragment extends Fragment {

    public static final String TAG = "InitSeleccionFragment";

    private Button btnInitLogin;
    private Button btnInitRegistro;

    /**
     * Returns a new fragment on every call, with no arguments bundle, so there is nothing to
     * restore.
     */
    public static InitSeleccionFragment getInstance(){
        return new InitSeleccionFragment();
    }

    public InitSeleccionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_init_seleccion, container, false);
        // The buttons are kept in fields because their listeners are attached later in
        // onViewCreated. Both ids must exist in fragment_init_seleccion, or findViewById returns
        // null and setting the listener fails.
        btnInitLogin = (Button) rootView.findViewById(R.id.btnInitLogin);
        btnInitRegistro = (Button) rootView.findViewById(R.id.btnInitRegistro);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Iniciar sesión con e-mail y contraseña.
        btnInitLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager is looked up through the hosting activity on each click rather than
                // kept in a field.
                ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).setMode(ConstantesRegistro.MODE_LOGIN);
            }
        });

        // Crear una cuenta nueva.
        btnInitRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).setMode(ConstantesRegistro.MODE_REGISTRO);
            }
        });
    }
}
