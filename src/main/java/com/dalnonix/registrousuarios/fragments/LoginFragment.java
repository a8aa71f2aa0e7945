package com.dalnonix.registrousuarios.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnonix.registrousuarios.ManagerDalnonixRegistroUsuarios;
import com.dalnonix.registrousuarios.R;
import com.dalnonix.registrousuarios.bean.ConstantesRegistro;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;
import com.dalnonix.registrousuarios.utils.DalnonixUtils;

/**
 * Fragment utilizado a la hora de iniciar sesion con un email y un password en la aplicacion de
 * Dalnonix.
 */

public class LoginFragment extends Fragment {

    public static final String TAG = "LoginFragment";

    /**
     * Tiempo que la animacion de login en error se muestra durante 2 segundos.
     */
    private static final int ERROR_LOGIN_TIMEOUT = 2000;

    // Variables
    private boolean mButtonsEnabled = true;


    // TextViews
    private EditText txtEmail;
    private EditText txtPassword;
    private TextView tvError, btnForgotPwd;
    private Button btnSignin;
    private ImageView imageLoginResult;
    private ProgressBar viewLoader;

    // Toolbar
    private Toolbar toolbarView;
    // Input layouts parent of txtPassword
    private TextInputLayout inputTextPassword;

    //******************************************************************************************************************
    //    LIFECYCLE EVENTS
    //******************************************************************************************************************

    public static LoginFragment getInstance(Bundle extras) {
        // Arguments are attached only when extras is non-null. A "username" entry there pre-fills
        // the email field and moves focus to the password.
        LoginFragment loginFragment = new LoginFragment();
        if (extras != null) loginFragment.setArguments(extras);
        return loginFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Color de fondo semitransparente de la ventana.
        if (getActivity() != null && getActivity().getWindow() != null) {
            // This colours the host activity's window, not this fragment's view, and nothing in
            // this class restores it when the fragment goes away.
            getActivity().getWindow().setBackgroundDrawableResource(R.color.blackA40);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View loginView = inflater.inflate(R.layout.fragment_login, container, false);
        toolbarView = (Toolbar) loginView.findViewById(R.id.toolbarView);
        tvError = (TextView) loginView.findViewById(R.id.tvError);
        txtEmail = (EditText) loginView.findViewById(R.id.txtEmail);
        txtPassword = (EditText) loginView.findViewById(R.id.txtPassword);
        inputTextPassword = (TextInputLayout) loginView.findViewById(R.id.inputTextPassword);
        btnSignin = (Button) loginView.findViewById(R.id.btnSignin);
        viewLoader = (ProgressBar) loginView.findViewById(R.id.viewLoader);
        imageLoginResult = (ImageView) loginView.findViewById(R.id.imageLoginResult);
        btnForgotPwd = (TextView) loginView.findViewById(R.id.btnForgotPwd);

        return loginView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Título del fragment
        toolbarView.setTitle(R.string.login_title);

        // Icono de "Atrás" del toolbar
        toolbarView.setNavigationIcon(R.drawable.ic_arrow_back);

        // Color de fondo y color del título del toolbar
        toolbarView.setBackgroundResource(R.color.grayActionbar);
        toolbarView.setTitleTextColor(ActivityCompat.getColor(getActivity(), R.color.white));
        toolbarView.setNavigationContentDescription(R.string.login_title);

        toolbarView.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mButtonsEnabled is false while a request is in flight, so back navigation,
                // sign-in and forgot-password taps are all ignored until habilitarCampos(true).
                if (mButtonsEnabled) getActivity().onBackPressed(); // Cerrar esta pantalla
            }
        });

        // Compensar el padding top de la pantalla para el caso
        // en que la barra de notificaciones esté traslucida
        int statusBarHeight = DalnonixUtils.getStatusBarHeight(getActivity());
        // Replaces all toolbar padding: left, right and bottom become 0 and top becomes the status
        // bar height.
        toolbarView.setPadding(0, statusBarHeight, 0, 0);

        // Asignar el listener de selección para los campos de texto
        txtEmail.setOnFocusChangeListener(mFieldOnFocusChangeListener);
        txtPassword.setOnFocusChangeListener(mFieldOnFocusChangeListener);

        if (getArguments() != null && getArguments().containsKey("username")) {
            // Bundle.getString with a default returns "" when the key maps to null, so setText
            // never receives null here.
            txtEmail.setText(getArguments().getString("username", ""));
            txtPassword.requestFocus();
        } else txtEmail.requestFocus();

        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonsEnabled) hacerLoginUsuario();
            }
        });
        btnForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonsEnabled) mostrarVistaRecuperarPassword();
            }
        });
    }

    //******************************************************************************************************************
    //  FUNCIONES
    //******************************************************************************************************************

    /**
     * Realizar el login del usuario en nuestra base de datos de sesiones de Dalnonix.
     */
    private void hacerLoginUsuario() {
        // Clearing focus fires the lost-focus branch of mFieldOnFocusChangeListener, which
        // refreshes each field's selected state before comprobarCampos runs.
        txtEmail.clearFocus();
        txtPassword.clearFocus();

        if (comprobarCampos()) {
            mostrarAnimacionLogin();
            // Login!!!
            String username = txtEmail.getText().toString();
            String password = txtPassword.getText().toString();
            habilitarCampos(false);
            // The password layout's visibility is the mode switch. Visible means login. Gone means
            // the same button asks for a password reminder for the email.
            if (inputTextPassword.getVisibility() == View.VISIBLE) {
                ManagerDalnonixConnection.getInstance(getActivity()).requestLogin(username, password, new ManagerDalnonixConnection.ConnectionResponseListener() {
                    @Override
                    public void onResponseOk(Object response) {
                        // Results that arrive after the fragment is detached are dropped, since
                        // getActivity() would be null.
                        if (isAdded() && response != null) {
                            Log.d("DALNONIX_REGISTRO_LIB", "Login ok: " + response.toString());
                            ocultarAnimacionLogin();
                            // Guardar el usuario logado.
                            DalnonixUser user = (DalnonixUser) response;
                            ManagerDalnonixDataRegistro.getInstance(getActivity()).guardarUsuario(user);

                            // Analizar la siguiente pantalla que debemos mostrar:
                            if (TextUtils.isEmpty(user.getGender()) || user.getWeight() <= 0 || user.getHeight() <= 0 || !user.isRisksAccepted()) {
                                // El usuario está logado pero aún no ha hecho el miniregistro final.
                                user.setRegisterEnded(false);
                                // The profile counts as incomplete when gender is empty, weight or
                                // height is zero or less, or risks are not accepted. The user is
                                // saved again with the register-ended flag cleared before
                                // switching to MODE_PERFIL_BIOMETRICO.
                                ManagerDalnonixDataRegistro.getInstance(getActivity()).guardarUsuario(user);
                                ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).setMode(ConstantesRegistro.MODE_PERFIL_BIOMETRICO); // Irse al mini-registro final.
                            } else ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).onUserLogin();
                        }
                    }

                    @Override
                    public void onResponseError(Object response, int errorCode) {
                        // The fields are re-enabled at once, but the error image and the shrunken
                        // button stay for ERROR_LOGIN_TIMEOUT before the button is restored.
                        habilitarCampos(true);
                        mostrarErrorLogin();
                    }
                });
            } else { // Vista de recordar contraseña: pedir el recordatorio de la contraseña.
                ManagerDalnonixConnection.getInstance(getActivity()).requestRememberPassword(username, new ManagerDalnonixConnection.ConnectionResponseListener() {
                    @Override
                    public void onResponseOk(Object response) {
                        if (isAdded()) {
                            Log.d("DALNONIX_REGISTRO_LIB", "REMEMBER PASSWORD OK.");
                            // Success and failure end the same way: the fields are re-enabled and
                            // the login view comes back. A failure is only logged.
                            habilitarCampos(true);
                            ocultarVistaRecuperarPassword();
                        }
                    }

                    @Override
                    public void onResponseError(Object response, int errorCode) {
                        if (isAdded()) {
                            Log.e("DALNONIX_REGISTRO_LIB", "REMEMBER PASSWORD ERROR: " + errorCode);
                            habilitarCampos(true);
                            ocultarVistaRecuperarPassword();

                        }
                    }
                });
            }
        }
    }

    /**
     * Mostrar una vista para recuperar la contraseña del usuario.
     */
    private void mostrarVistaRecuperarPassword() {
        // Hiding the password layout is what puts hacerLoginUsuario and comprobarCampos into
        // reminder mode. The typed password is kept.
        inputTextPassword.setVisibility(View.GONE);
        btnSignin.setText(getString(R.string.login_boton_recordar_pass));
        btnForgotPwd.setVisibility(View.GONE);
    }

    /**
     * Ocultar la vista de recuperar la contraseña y volver a la vista de login.
     */
    private void ocultarVistaRecuperarPassword() {
        // Cerrar la animación de login por si acaso.
        imageLoginResult.setVisibility(View.VISIBLE);
        // ocultarAnimacionLogin only acts while imageLoginResult is visible, so the image is shown
        // first to force the button back to full width. It is hidden again right after.
        ocultarAnimacionLogin();
        imageLoginResult.setVisibility(View.GONE);
        viewLoader.clearAnimation();
        viewLoader.setVisibility(View.GONE);

        inputTextPassword.setVisibility(View.VISIBLE);
        btnSignin.setText(getString(R.string.login_txt_button));
        btnForgotPwd.setVisibility(View.VISIBLE);
    }

    /**
     * Mostrar un mensaje de error encima de los textos.
     *
     * @param text El mensaje de error.
     */
    private void mostrarMensajeError(String text) {
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(text);
    }

    /**
     * Ocultar el mensaje de error si está visible.
     */
    private void ocultarMensajeError() {
        tvError.setVisibility(View.GONE);
    }

    /**
     * Mostrar la animación del login en el botón de login.
     */
    private void mostrarAnimacionLogin() {

        // Shrinks the button's width from 100% to 30% of itself around its horizontal centre over
        // 300 ms. Height is unchanged, with y scale going from 1 to 1.
        Animation shrinkAnim = new ScaleAnimation(1f, 0.3f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
        shrinkAnim.setDuration(300);
        shrinkAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the shrink ends the button is swapped for the rotating loader. INVISIBLE
                // keeps the button's space in the layout, so nothing around it moves.
                Animation rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
                viewLoader.setAnimation(rotateAnim);
                viewLoader.setVisibility(View.VISIBLE);
                btnSignin.setVisibility(View.INVISIBLE);
                btnSignin.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        btnSignin.startAnimation(shrinkAnim);
    }

    /**
     * Ocultar la animacion de login (en caso de que esté activa).
     */
    private void ocultarAnimacionLogin() {
        // Acts only when the result image is visible, which mostrarErrorLogin and
        // ocultarVistaRecuperarPassword arrange. Otherwise the call does nothing.
        if (imageLoginResult.getVisibility() == View.VISIBLE) {
            btnSignin.setVisibility(View.VISIBLE);
            btnSignin.clearAnimation();
            imageLoginResult.setVisibility(View.INVISIBLE);
            viewLoader.clearAnimation();
            viewLoader.setVisibility(View.INVISIBLE);

            // Mirror of the opening animation: width grows from 30% back to 100% over 300 ms.
            Animation expandAnim = new ScaleAnimation(0.3f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
            expandAnim.setDuration(300);
            expandAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    btnSignin.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            btnSignin.startAnimation(expandAnim);
        }
    }

    /**
     * Esta función se llama cuando se ha producido un error en el login. Se muestra la animación
     * con el error durante unos segundos y después se oculta.
     */
    private void mostrarErrorLogin() {
        // The button stays invisible while the error image shows. The delayed call below brings it
        // back.
        imageLoginResult.setVisibility(View.VISIBLE);
        imageLoginResult.setImageResource(R.drawable.ko);
        viewLoader.clearAnimation();
        viewLoader.setVisibility(View.INVISIBLE);

        // With no root view the delayed reset is never scheduled. When it does run, the
        // getActivity() check skips it if the fragment has left its activity.
        final View rootView = getView();
        if (rootView != null) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) ocultarAnimacionLogin();
                }
            }, ERROR_LOGIN_TIMEOUT);
        }
    }

    /**
     * Comprobar que los campos están correctos y en caso de que sea incorrecto mostrar un error en
     * pantalla.
     *
     * @return True si todos los campos son correctos, false en caso contrario.
     */
    private boolean comprobarCampos() {
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();

        // Email is checked first and only one message is shown. The password rule applies only in
        // login mode, because reminder mode needs just the email.
        if (!DalnonixUtils.isEmail(email)) {
            mostrarMensajeError(getString(R.string.login_mail_invalid));
            return false;
        }

        if (inputTextPassword.getVisibility() == View.VISIBLE && !DalnonixUtils.isPassword(password)) {
            mostrarMensajeError(getString(R.string.login_campos_vacios));
            return false;
        }

        return true;
    }


    //******************************************************************************************************************
    //    UTILS
    //******************************************************************************************************************

    /**
     * Habilitar o deshabilitar todos los campos de la pantalla.
     *
     * @param enabled True para habilitar los campos, false para deshabilitarlos.
     */
    private void habilitarCampos(boolean enabled) {
        // The flag gates the toolbar back, sign-in and forgot-password clicks. Only the two text
        // fields are actually disabled.
        mButtonsEnabled = enabled;
        txtEmail.setEnabled(enabled);
        txtPassword.setEnabled(enabled);
    }

    //******************************************************************************************************************
    //    CALLBACKS
    //******************************************************************************************************************
    private View.OnFocusChangeListener mFieldOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing a field clears both the error text and any leftover login result animation.
            if (hasFocus) { // Está seleccionado el input
                ocultarAnimacionLogin();
                ocultarMensajeError();
            } else { // La selección del input se ha perdido
                // Tipo de comprobación según el campo (3: email, 0: texto normal)
                int field = v == txtEmail ? DalnonixUtils.FIELD_TYPE_EMAIL : 0;

                // En caso de que el campo en cuestión pierda la selección y sea incorrecto, comprobamos qué está mal
                String text = ((EditText) v).getText().toString();
                // A true result leaves the field unselected. False marks it selected, the state
                // this listener uses for the error border.
                boolean resultOk = DalnonixUtils.isField(text, field);
                // Cambiamos el color de los bordes según si ha escrito todo bien o no
                if (resultOk) {
                    v.setSelected(false);
                } else {
                    v.setSelected(true);
                }
            }
        }
    };
}
