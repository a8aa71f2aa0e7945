/*
 * Drives the registration module end to end through DALNONIXHomeActivity under Robolectric,
 * against the account server in the inherited server field. Most tests first seed state, such as
 * an app version, a stored user or a server account. They then launch the app, wait for a given
 * fragment, and check the user persisted by ManagerDalnonixDataRegistro or what the server
 * recorded. A few tests call ManagerDalnonixConnection directly with a listener that fills an
 * AtomicReference, which esperar polls until it is non-null. Dialogs are driven through
 * ShadowDialog, and the main looper is idled by hand so queued callbacks run before the next
 * assertion.
 */
package com.dalnonix.registrousuarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.activities.DALNONIXHomeActivity;
import com.dalnonix.bkoolmobile.fragments.ConfiguracionEntrenamientoFragment;
import com.dalnonix.registrousuarios.bean.DalnonixInfo;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.bean.DalnonixUserHistory;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;
import com.dalnonix.registrousuarios.fragments.BiometricProfileFragment;
import com.dalnonix.registrousuarios.fragments.InitFragment;
import com.dalnonix.registrousuarios.fragments.InitSeleccionFragment;
import com.dalnonix.registrousuarios.fragments.LoginFragment;
import com.dalnonix.registrousuarios.fragments.RegisterFragment;
import com.dalnonix.registrousuarios.fragments.UpdateFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cada trabajo del módulo de registro desde el arranque de la App, contra el servidor de cuentas
 * de pruebas.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistroUsuariosTest extends RegistroTestBase {

    @Test
    public void versionMasNuevaMuestraActualizarYAbreLaTienda() {
        // Paired with versionIgualSigueAlInicioSinSesion, where 1.11.0 leads to the start screen,
        // this pins the boundary: 1.12.0 for dalnonix_indoor must bring up UpdateFragment instead.
        server.setAppVersion("dalnonix_indoor", "1.12.0");
        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, UpdateFragment.class);

        // The update button must start an activity whose intent data is the dalnonixStoreUrl
        // string resource; getNextStartedActivity returns the intent the shadow recorded.
        pulsar(activity, R.id.btnUpdate);
        assertEquals(app.getString(R.string.dalnonixStoreUrl),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionIgualSigueAlInicioSinSesion() {
        // With 1.11.0 no update screen appears, and with no stored user the flow stops at
        // InitSeleccionFragment.
        server.setAppVersion("dalnonix_indoor", "1.11.0");
        esperarPantalla(lanzarApp(), InitSeleccionFragment.class);
    }

    @Test
    public void usuarioGuardadoRenuevaSesionYEntra() throws Exception {
        // The refresh token of the stored user is kept so it can be compared with the one saved
        // after launch.
        DalnonixUser guardado = usuarioLogado(perfilCompleto());
        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);

        // The user is re-read from storage after launch: a different refresh token shows the
        // session was renewed at start-up, and the weight must still read 72 afterwards.
        DalnonixUser renovado = ManagerDalnonixDataRegistro.getInstance(app).obtenerUsuarioLogado();
        assertNotEquals(guardado.getTokenRefresh(), renovado.getTokenRefresh());
        assertEquals(72, renovado.getWeight());
    }

    @Test
    public void loginConPerfilCompletoEntra() throws Exception {
        // The account is registered with the complete profile, so signing in must go straight to
        // the training screen with no profile step.
        server.addUser(EMAIL, PASSWORD, perfilCompleto());
        DALNONIXHomeActivity activity = abrirLogin();
        escribir(activity, R.id.txtEmail, EMAIL);
        escribir(activity, R.id.txtPassword, PASSWORD);
        pulsar(activity, R.id.btnSignin);

        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
        assertEquals(EMAIL, ManagerDalnonixDataRegistro.getInstance(app).obtenerUsuarioLogado().getUsername());
    }

    @Test
    public void loginConPerfilIncompletoPideElPerfilBiometrico() throws Exception {
        // A profile holding only gender counts as incomplete. The login must route to
        // BiometricProfileFragment and keep the user stored as one whose registration has not
        // ended.
        server.addUser(EMAIL, PASSWORD, new JSONObject().put("gender", "FEMALE"));
        DALNONIXHomeActivity activity = abrirLogin();
        escribir(activity, R.id.txtEmail, EMAIL);
        escribir(activity, R.id.txtPassword, PASSWORD);
        pulsar(activity, R.id.btnSignin);

        esperarPantalla(activity, BiometricProfileFragment.class);
        assertNotNull(ManagerDalnonixDataRegistro.getInstance(app).obtenerUsuarioSinFinRegistro());
    }

    @Test
    public void recordarPasswordEnviaElCorreo() throws Exception {
        server.addUser(EMAIL, PASSWORD, null);
        DALNONIXHomeActivity activity = abrirLogin();
        // After btnForgotPwd, the same sign-in button sends the reminder. The wait ends once
        // inputTextPassword is visible again, and the server must then hold this e-mail as its
        // first reminder.
        pulsar(activity, R.id.btnForgotPwd);
        escribir(activity, R.id.txtEmail, EMAIL);
        pulsar(activity, R.id.btnSignin);

        esperar(() -> activity.findViewById(R.id.inputTextPassword).getVisibility() == View.VISIBLE);
        assertEquals(EMAIL, server.getPasswordReminders().get(0));
    }

    @Test
    public void crearCuentaYCompletarPerfilEntra() throws Exception {
        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, InitSeleccionFragment.class);
        pulsar(activity, R.id.btnInitRegistro);
        esperarPantalla(activity, RegisterFragment.class);
        escribir(activity, R.id.txtName, "Ana");
        escribir(activity, R.id.txtSurname, "Gil");
        escribir(activity, R.id.txtEmail, EMAIL);
        escribir(activity, R.id.txtPassword, PASSWORD);
        escribir(activity, R.id.txtPassword2, PASSWORD);
        ((CheckBox) activity.findViewById(R.id.switchTac)).setChecked(true);
        // Name, surname, e-mail, two matching passwords and a checked switchTac are all in place
        // before enter is pressed.
        pulsar(activity, R.id.btnEnter);

        esperarPantalla(activity, BiometricProfileFragment.class);
        // Decimales, y la altura en pies
        escribir(activity, R.id.txtWeight, "63.5");
        ((Spinner) activity.findViewById(R.id.spHeight)).setSelection(1);
        // With spHeight at index 1, the height is entered in feet. Since 5.9 ft is about 179.8 cm,
        // the server value is expected at 180 within 1.
        escribir(activity, R.id.txtHeight, "5.9");
        pulsar(activity, R.id.btnBornDate);
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May; the server must store it as
        // 20/05/1990.
        fecha.updateDate(1990, 4, 20);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date-set callback before the next field is touched.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) activity.findViewById(R.id.switchPhysicConditions)).setChecked(true);
        pulsar(activity, R.id.btnEnter);

        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
        JSONObject perfil = server.getUser(EMAIL);
        // The 63.5 entered comes back as 63, so the stored weight keeps only the whole part.
        assertEquals(63, perfil.getInt("weight"));
        assertEquals(180, perfil.getInt("height"), 1);
        assertEquals("20/05/1990", perfil.getString("dateOfBirth"));
        // isRegisterEnded on the stored user confirms the second enter completed registration.
        assertTrue(ManagerDalnonixDataRegistro.getInstance(app).obtenerUsuarioLogado().isRegisterEnded());
    }

    @Test
    public void salirDelPerfilBiometricoBorraElUsuarioYVuelveAlInicio() throws Exception {
        // A stored user with only an id and a username is treated as unfinished, so launch must
        // open BiometricProfileFragment.
        DalnonixUser sinTerminar = new DalnonixUser();
        sinTerminar.setId("u1");
        sinTerminar.setUsername(EMAIL);
        ManagerDalnonixDataRegistro.getInstance(app).guardarUsuario(sinTerminar);
        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, BiometricProfileFragment.class);

        // Cancelar deja la pantalla; confirmar borra el usuario y vuelve al inicio.
        cerrarToolbar(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative button, idling lets the dialog close; the screen must still be the
        // biometric profile.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pantalla(activity) instanceof BiometricProfileFragment);
        // The toolbar is closed a second time, and this time the positive button is taken.
        cerrarToolbar(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        esperarPantalla(activity, InitSeleccionFragment.class);
        // Confirming removes the unfinished user from local storage.
        assertNull(ManagerDalnonixDataRegistro.getInstance(app).obtenerUsuarioSinFinRegistro());
    }

    @Test
    public void cabeceraDelMenuMuestraElUsuario() throws Exception {
        usuarioLogado(perfilCompleto());
        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);

        // Header view 0 of navegacion_menu is read directly. The level indicator is checked
        // through a ColorDrawable cast, so its background must be a plain colour equal to
        // nivel_active.
        View cabecera = ((NavigationView) activity.findViewById(com.dalnonix.bkoolmobile.R.id.navegacion_menu)).getHeaderView(0);
        assertEquals(EMAIL, ((TextView) cabecera.findViewById(R.id.userNameDalnonix)).getText().toString());
        assertEquals("ES", ((TextView) cabecera.findViewById(R.id.userCountryDalnonix)).getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.nivel_active),
                ((ColorDrawable) cabecera.findViewById(R.id.indicadorNivelDalnonix).getBackground()).getColor());
    }

    @Test
    public void cerrarSesionVuelveAlInicio() throws Exception {
        usuarioLogado(perfilCompleto());
        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
        // Cada inicio que se crea hace su propia comprobación de versión
        AtomicInteger inicios = new AtomicInteger();
        // Only InitFragment creations after this point are counted; the false flag leaves child
        // fragment managers out. Logging out must create exactly one.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                if (f instanceof InitFragment) {
                    inicios.incrementAndGet();
                }
            }
        }, false);

        ((NavigationView) activity.findViewById(com.dalnonix.bkoolmobile.R.id.navegacion_menu)).getMenu()
                .performIdentifierAction(com.dalnonix.bkoolmobile.R.id.navegacion_cerrar_sesion, 0);

        esperarPantalla(activity, InitSeleccionFragment.class);
        // Logging out clears the stored logged-in user.
        assertNull(ManagerDalnonixDataRegistro.getInstance(app).obtenerUsuarioLogado());
        assertEquals(1, inicios.get());
    }

    @Test
    public void otroUsuarioTrasCerrarSesionVeSuCabecera() throws Exception {
        usuarioLogado(perfilCompleto());
        // A second account lets the login after logout sign in as someone other than the stored
        // user.
        server.addUser("oskar@dalnonix.example", PASSWORD, perfilCompleto());
        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
        NavigationView menu = activity.findViewById(com.dalnonix.bkoolmobile.R.id.navegacion_menu);
        menu.getMenu().performIdentifierAction(com.dalnonix.bkoolmobile.R.id.navegacion_cerrar_sesion, 0);
        esperarPantalla(activity, InitSeleccionFragment.class);

        pulsar(activity, R.id.btnInitLogin);
        esperarPantalla(activity, LoginFragment.class);
        escribir(activity, R.id.txtEmail, "oskar@dalnonix.example");
        escribir(activity, R.id.txtPassword, PASSWORD);
        pulsar(activity, R.id.btnSignin);
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
        // The NavigationView fetched before logout must still hold a single header, not one added
        // per login, and that header must show the new username.
        assertEquals(1, menu.getHeaderCount());
        assertEquals("oskar@dalnonix.example", ((TextView) menu.getHeaderView(0).findViewById(R.id.userNameDalnonix)).getText().toString());
    }

    @Test
    public void actividadSubidaApareceEnElHistorial() throws Exception {
        DalnonixUser user = usuarioLogado(null);
        JSONObject sesion = new JSONObject().put("startTime", 1700000000000L).put("totalDistance", 12500)
                .put("totalTime", 1800).put("mode", "ROUTE").put("sessionType", "INDOOR");
        // History is requested only after the upload listener has delivered a result, so the count
        // cannot be read before the session is stored.
        AtomicReference<Object> subida = new AtomicReference<>();
        ManagerDalnonixConnection.getInstance(app).requestUploadActivity(user, sesion, listener(subida));
        esperar(() -> subida.get() != null);

        AtomicReference<Object> historial = new AtomicReference<>();
        ManagerDalnonixConnection.getInstance(app).requestHistory(user, 1, 10, listener(historial));
        esperar(() -> historial.get() != null);
        DalnonixUserHistory history = (DalnonixUserHistory) historial.get();
        // The single uploaded session must be the only activity, with its 12500 distance returned
        // as a float.
        assertEquals(1, history.getTotalNoOfActivities());
        assertEquals(12500f, history.getActivities().get(0).getTotalDistance(), 0.01);
    }

    @Test
    public void firmwareMasNuevoPideActualizar() {
        // Server firmware 2.4 for TRAINER-1, checked against an installed 2.3, must come back as a
        // DalnonixInfo whose isActualizar is true.
        server.setFirmwareVersion("TRAINER-1", "2.4");
        AtomicReference<Object> respuesta = new AtomicReference<>();
        ManagerDalnonixConnection.getInstance(app).requestCheckFirmware("TRAINER-1", "2.3", listener(respuesta));
        esperar(() -> respuesta.get() != null);
        assertTrue(((DalnonixInfo) respuesta.get()).isActualizar());
    }

    /**
     * Clicks every ImageButton among the direct children of the current fragment's toolbarView; if
     * there are several, each one is clicked. It then idles the main looper so the dialog the
     * click opens exists before ShadowDialog is queried.
     */
    private static void cerrarToolbar(DALNONIXHomeActivity activity) {
        Toolbar toolbar = pantalla(activity).getView().findViewById(R.id.toolbarView);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
