package com.dalnonix.registrousuarios.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalnonix.registrousuarios.ManagerDalnonixRegistroUsuarios;
import com.dalnonix.registrousuarios.R;
import com.dalnonix.registrousuarios.bean.ConstantesRegistro;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;

/**
 * Diálogo que pide confirmar la salida del perfil biométrico. Se muestra con el FragmentManager
 * del framework, por eso extiende android.app.DialogFragment.
 */
public class ExitBiometricProfileFragment extends DialogFragment {

    public static ExitBiometricProfileFragment getInstance(){
        return new ExitBiometricProfileFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.exit_biometric_titulo)
                .setMessage(R.string.exit_biometric_mensaje)
                .setPositiveButton(R.string.exit_biometric_salir, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // El usuario sin registro terminado no está logado, así que cerrarSesion()
                        // no lo borraría: se borra aquí para que start() no vuelva a esta pantalla.
                        ManagerDalnonixDataRegistro.getInstance(getActivity()).borrarUsuarios();
                        ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).setMode(ConstantesRegistro.MODE_INIT);
                    }
                })
                .setNegativeButton(R.string.exit_biometric_cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
