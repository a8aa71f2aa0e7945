package com.dalnonix.registrousuarios.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalnonix.registrousuarios.R;

/**
 * Pantalla que bloquea la App cuando el servidor tiene una versión más nueva que la instalada.
 * Su botón abre la página de la App en la tienda.
 */
public class UpdateFragment extends Fragment {

    public static final String TAG = "UpdateFragment";

    private Button btnUpdate;

    public static UpdateFragment getInstance(){
        return new UpdateFragment();
    }

    public UpdateFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_update, container, false);
        btnUpdate = (Button) rootView.findViewById(R.id.btnUpdate);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Abrimos la página de la App en la tienda para que el usuario la actualice.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dalnonixStoreUrl)));
                startActivity(intent);
            }
        });
    }
}
