package com.dalnonix.registrousuarios.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalnonix.registrousuarios.ManagerDalnonixRegistroUsuarios;
import com.dalnonix.registrousuarios.R;
import com.dalnonix.registrousuarios.bean.ConstantesRegistro;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;
import com.dalnonix.registrousuarios.utils.DalnonixUtils;
import com.dalnonix.registrousuarios.view.TextViewDalnonix;

/**
 * Sign-up screen. It checks email, password, repeated password and terms acceptance, registers the
 * user, then goes on to the final mini-registration.
 */
public class RegisterFragment extends Fragment {

    public static final String TAG = "RegisterFragment";
    // Toolbar
    private Toolbar toolbarView;
    // Campos de texto
    private EditText txtEmail;
    private EditText txtName;
    private EditText txtSurname;
    private EditText txtPassword;
    private EditText txtPassword2;
    private Button btnEnter;

    // Checkbox y texto de aceptación de los términos.
    private CheckBox switchTac;
    private TextViewDalnonix textoTac;

    protected ProgressDialog mProgressDialog;

    public static RegisterFragment getInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike LoginFragment, all view setup and listeners are wired here in onCreateView.
        View view = inflater.inflate(R.layout.fragment_register_signup, container, false);
        toolbarView = (Toolbar) view.findViewById(R.id.toolbarView);

        // Lógica del layout
        txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        txtPassword = (EditText) view.findViewById(R.id.txtPassword);
        txtPassword2 = (EditText) view.findViewById(R.id.txtPassword2);
        txtName = (EditText) view.findViewById(R.id.txtName);
        txtSurname = (EditText) view.findViewById(R.id.txtSurname);
        switchTac = (CheckBox) view.findViewById(R.id.switchTac);
        textoTac = (TextViewDalnonix) view.findViewById(R.id.textoTac);

        btnEnter = (Button) view.findViewById(R.id.btnEnter);
        //******************************************************************************************************************
        //  TOOLBAR
        //******************************************************************************************************************

        // Título del fragment
        toolbarView.setTitle(R.string.register_title);

        // Icono de "Atrás" del toolbar
        toolbarView.setNavigationIcon(R.drawable.ic_arrow_back);

        // Color de fondo y color del título del toolbar
        toolbarView.setBackgroundResource(R.color.grayActionbar);
        toolbarView.setTitleTextColor(ActivityCompat.getColor(getActivity(), R.color.white));

        toolbarView.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ocultar el teclado
                DalnonixUtils.hideKeyboard(txtEmail);

                // Cerrar esta pantalla y volver a la anterior
                getActivity().onBackPressed();
            }
        });

        // Compensar el padding top de la pantalla para el caso
        // en que la barra de notificaciones esté traslucida
        int statusBarHeight = DalnonixUtils.getStatusBarHeight(getActivity());
        // Replaces all toolbar padding: only the top keeps a value, the status bar height.
        toolbarView.setPadding(0, statusBarHeight, 0, 0);

        textoTac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the terms text toggles the checkbox as well.
                switchTac.setChecked(!switchTac.isChecked());
            }
        });
        // Accepting the terms clears the mark that a refused submit left on them.
        switchTac.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) switchTac.setSelected(false);
        });

        //******************************************************************************************************************
        //  LÓGICA
        //******************************************************************************************************************

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comprobarCampos()) {
                    mostrarCargando(getString(R.string.loading));
                    // Only name, surname and email go into the bean. The password is passed
                    // separately, and txtPassword2 is used only for the match check.
                    DalnonixUser user = new DalnonixUser();
                    user.setFirstName(txtName.getText().toString());
                    user.setSurname(txtSurname.getText().toString());
                    user.setUsername(txtEmail.getText().toString());
                    String pass = txtPassword.getText().toString();
                    // Requesteo de la creación del usuario al servidor de Dalnonix.
                    ManagerDalnonixConnection.getInstance(getActivity()).requestRegister(user, pass, new ManagerDalnonixConnection.ConnectionResponseListener() {
                        @Override
                        public void onResponseOk(Object response) {
                            Log.d("DALNONIX_REGISTRO_LIB", "REGISTRO CORRECTO!!");
                            // The log line runs even when detached. The dialog, the save and the
                            // mode change happen only while the fragment is added.
                            if (isAdded()) {
                                ocultarCargando();
                                // Guardar el usuario creado.
                                DalnonixUser user = (DalnonixUser) response;
                                ManagerDalnonixDataRegistro.getInstance(getActivity()).guardarUsuario(user);
                                // A fresh registration always goes to the mini-registration,
                                // whereas login first checks the profile fields.
                                ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).setMode(ConstantesRegistro.MODE_PERFIL_BIOMETRICO); // Irse al mini-registro final.
                            }
                        }

                        @Override
                        public void onResponseError(Object response, int errorCode) {
                            Log.e("DALNONIX_REGISTRO_LIB", "ERROR AL REALIZAR EL REGISTRO: " + errorCode);
                            if (isAdded()) {
                                ocultarCargando();
                                Snackbar snackbar = Snackbar.make(toolbarView, R.string.register_error_general, Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.redDalnonix));
                                snackbar.show();
                            }
                        }
                    });
                }
            }
        });

        //******************************************************************************************************************
        //  REGISTER LISTENERS
        //******************************************************************************************************************

        // Asignar el listener de selección para los campos de texto
        txtName.setOnFocusChangeListener(mFieldOnFocusChangeListener);
        txtSurname.setOnFocusChangeListener(mFieldOnFocusChangeListener);
        txtEmail.setOnFocusChangeListener(mFieldOnFocusChangeListener);
        txtPassword.setOnFocusChangeListener(mFieldOnFocusChangeListener);
        txtPassword2.setOnFocusChangeListener(mFieldOnFocusChangeListener);

        return view;
    }

    // **********************************************************************************************//
    //                                METODOS PRIVADOS AUXILIARES                                    //
    // **********************************************************************************************//

    /**
     * Comprobar que los campos están correctos y en caso de que sea incorrecto mostrar en pantalla
     * cual es el fallo.
     * <p/>
     * Se muestra un Snackbar con la información que nos interesa al usuario, como por ejemplo
     * email erroneo, contraseñas distintas, tac no aceptados, etc...
     *
     * @return True si todos los campos son correctos, false en caso contrario.
     */
    private boolean comprobarCampos() {
        String email = txtEmail.getText().toString();
        String pass = txtPassword.getText().toString();
        String pass2 = txtPassword2.getText().toString();
        String error = null;

        // Every check runs and each one overwrites error, so the message comes from the last
        // failing check. Email beats password length, which beats mismatch, which beats terms. For
        // example, a bad email plus unchecked terms shows the email message but marks both.
        if (!switchTac.isChecked()) {
            error = getString(R.string.register_error_terms_not_accepted);
            switchTac.setSelected(true);
        }
        if (!pass.equals(pass2)) {
            error = getString(R.string.register_error_password_not_match);
            txtPassword2.setSelected(true);
        }
        if (!DalnonixUtils.isPassword(pass)) {
            error = getString(R.string.register_error_password_too_short);
            txtPassword.setSelected(true);
        }
        if (!DalnonixUtils.isEmail(email)) {
            error = getString(R.string.register_error_mail_invalid);
            txtEmail.setSelected(true);
        }

        // Selected flags set above are not cleared here. Text fields reset when they lose focus,
        // but the checkbox has no such listener.
        if (error != null) {
            Snackbar snackbar = Snackbar.make(toolbarView, error, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.redDalnonix));
            snackbar.show();
            return false;
        }
        return true;
    }

    /**
     * Muestra un diálogo de cargando al usuario mediante un progressbar.
     */
    private void mostrarCargando(String mensaje) {
        // The message is fixed when the dialog is created. A later call while the dialog still
        // exists reuses the old message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(mensaje);
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    /**
     * Ocultar el dialogo de cargando de la pantalla.
     */
    private void ocultarCargando() {
        // Nulling the reference makes the next mostrarCargando build a fresh dialog with the
        // current activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    //******************************************************************************************************************
    //    CALLBACKS
    //******************************************************************************************************************
    private View.OnFocusChangeListener mFieldOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) { // La selección del input se ha perdido

                // Tipo de comprobación según el campo (1: nombre, 2: apellido, 3: email, 4: contraseña, 0: texto normal)
                int field = 0;
                // Both password fields share code 4, so they are checked by the same rule.
                if (v == txtName) field = DalnonixUtils.FIELD_TYPE_NAME;
                else if (v == txtSurname) field = DalnonixUtils.FIELD_TYPE_SURNAME;
                else if (v == txtEmail) field = DalnonixUtils.FIELD_TYPE_EMAIL;
                else if (v == txtPassword || v == txtPassword2) field = DalnonixUtils.FIELD_TYPE_PASSWORD;

                // En caso de que el campo en cuestión pierda la selección y sea incorrecto, comprobamos qué está mal
                String text = ((EditText) v).getText().toString();
                boolean resultOk = DalnonixUtils.isField(text, field);
                // Cambiamos el color de los bordes según si ha escrito todo bien o no
                if (resultOk) {
                    // A true result clears the selected state. False marks the field selected, the
                    // same error flag comprobarCampos sets.
                    v.setSelected(false);
                } else {
                    v.setSelected(true);
                }
            }
        }
    };
}
