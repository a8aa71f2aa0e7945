/*
 * Tests the error paths of login, registration and restoring a saved session against the account
 * server that `RegistroTestBase` starts. Each test launches the app, fills in fields or stores a
 * user, and clicks. It then checks the error shown on screen and that no logged user is stored or
 * no account is created. Server-side errors are polled with `esperar`, because the requests run
 * off the main thread. Local validation errors are checked right after the click.
 */
package com.dalnonix.registrousuarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.activities.DALNONIXHomeActivity;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;
import com.dalnonix.registrousuarios.fragments.InitSeleccionFragment;
import com.dalnonix.registrousuarios.fragments.LoginFragment;
import com.dalnonix.registrousuarios.fragments.RegisterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Caminos de error de los trabajos del módulo de registro.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistroErroresTest extends RegistroTestBase {

    @Test
    public void passwordIncorrectaMuestraElError() throws Exception {
        server.addUser(EMAIL, PASSWORD, perfilCompleto());
        DALNONIXHomeActivity activity = abrirLogin();
        escribir(activity, R.id.txtEmail, EMAIL);
        escribir(activity, R.id.txtPassword, "otra-clave");
        pulsar(activity, R.id.btnSignin);

        // Login runs off the main thread, so the test polls until the result image appears. The
        // app must stay on the login screen and store no logged user.
        esperar(() -> activity.findViewById(R.id.imageLoginResult).getVisibility() == View.VISIBLE);
        assertTrue(pantalla(activity) instanceof LoginFragment);
        assertNull(ManagerDalnonixDataRegistro.getInstance(app).obtenerUsuarioLogado());
    }

    @Test
    public void emailNoValidoMuestraElError() {
        DALNONIXHomeActivity activity = abrirLogin();
        // An address without "@" is rejected locally: the error is read straight after the click,
        // with no server round trip.
        escribir(activity, R.id.txtEmail, "ana.dalnonix");
        escribir(activity, R.id.txtPassword, PASSWORD);
        pulsar(activity, R.id.btnSignin);

        assertEquals(app.getString(R.string.login_mail_invalid),
                ((TextView) activity.findViewById(R.id.tvError)).getText().toString());
    }

    @Test
    public void passwordsDistintasNoCreanLaCuenta() {
        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, InitSeleccionFragment.class);
        pulsar(activity, R.id.btnInitRegistro);
        esperarPantalla(activity, RegisterFragment.class);
        escribir(activity, R.id.txtEmail, EMAIL);
        escribir(activity, R.id.txtPassword, PASSWORD);
        escribir(activity, R.id.txtPassword2, "secreto2");
        ((CheckBox) activity.findViewById(R.id.switchTac)).setChecked(true);
        pulsar(activity, R.id.btnEnter);

        assertEquals(app.getString(R.string.register_error_password_not_match), textoSnackbar(activity));
        assertNull(server.getUser(EMAIL));
    }

    @Test
    public void tokenDeRefrescoRechazadoBorraLaSesion() {
        DalnonixUser caducado = new DalnonixUser();
        caducado.setId("u1");
        caducado.setUsername(EMAIL);
        // A stored logged user whose refresh token the server does not accept must be logged out
        // at launch. The app must show the no-session snackbar on the start screen.
        caducado.setTokenRefresh("caducado");
        caducado.setLogged(true);
        caducado.setRegisterEnded(true);
        ManagerDalnonixDataRegistro.getInstance(app).guardarUsuario(caducado);

        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, InitSeleccionFragment.class);
        assertEquals(app.getString(R.string.init_no_sesion_yet), textoSnackbar(activity));
        assertNull(ManagerDalnonixDataRegistro.getInstance(app).obtenerUsuarioLogado());
    }

    @Test
    public void servidorCaidoElLoginMuestraElError() {
        DALNONIXHomeActivity activity = abrirLogin();
        // The server is stopped only after the login screen is open. The login request fails and
        // shows the same result image without leaving the screen.
        server.stop();
        escribir(activity, R.id.txtEmail, EMAIL);
        escribir(activity, R.id.txtPassword, PASSWORD);
        pulsar(activity, R.id.btnSignin);

        esperar(() -> activity.findViewById(R.id.imageLoginResult).getVisibility() == View.VISIBLE);
        assertTrue(pantalla(activity) instanceof LoginFragment);
    }
}
