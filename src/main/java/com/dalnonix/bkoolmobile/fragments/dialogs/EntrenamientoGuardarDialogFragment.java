/*
 * Non-cancelable dialog offering three choices (save, ignore via the exit image button, cancel),
 * each forwarding to one listener method with the dialog itself as the argument. No button
 * dismisses the dialog itself, so closing it is left to the listener.
 */
package com.dalnonix.bkoolmobile.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.general.UtilAnalitycs;

public class EntrenamientoGuardarDialogFragment extends DialogFragment {

    public final static String TAG = "EntrenamientoGuardarDialogFragment";
    private GuardarEntrenamientoListener guardarEntrenamientoListener;

    public static EntrenamientoGuardarDialogFragment newInstance(){
        return new EntrenamientoGuardarDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Back and outside touches are ignored, so the dialog only closes when a listener
        // dismisses it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_result, parent, false);
        Button bSave = (Button)view.findViewById(R.id.bSave);
        Button bCancel = (Button)view.findViewById(R.id.bCancel);
        ImageButton bSalir = (ImageButton)view.findViewById(R.id.bSalirGuardar);


        // Passing this lets the listener dismiss or inspect the dialog it came from.
        bSave.setOnClickListener(v -> {
            // With no listener set, a click does nothing and the dialog stays open.
            if(guardarEntrenamientoListener!=null){
                guardarEntrenamientoListener.onClickGuardarSesion(this);
            }
        });
        bSalir.setOnClickListener(v -> {
            if(guardarEntrenamientoListener!=null){
                guardarEntrenamientoListener.onClickIgnorar(this);
            }
        });
        bCancel.setOnClickListener(v -> {
            if(guardarEntrenamientoListener!=null){
                guardarEntrenamientoListener.onClickCancelarSesion(this);
            }
        });
        return view;
    }

    /**
     * Must be set before the user can click for any button to have an effect.
     */
    public void setOnGuardarEntrenamientoListener(GuardarEntrenamientoListener listener){
        guardarEntrenamientoListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        UtilAnalitycs.trackSelectContent(getActivity(), "DALNONIX_SESION", "Guardar Sesion", "fragment_dialog" );
        // getDialog() is null when the fragment is embedded; otherwise the window takes full width
        // and wraps its height.
        if(getDialog()!=null && getDialog().getWindow()!=null){
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface GuardarEntrenamientoListener{

        void onClickGuardarSesion(EntrenamientoGuardarDialogFragment dialog);
        void onClickIgnorar(EntrenamientoGuardarDialogFragment dialog);
        void onClickCancelarSesion(EntrenamientoGuardarDialogFragment dialog);
    }
}
