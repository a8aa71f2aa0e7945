package com.dalnonix.registrousuarios;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalnonix.bkoolmobile.activities.DALNONIXHomeActivity;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;
import com.dalnonix.registrousuarios.fragments.InitSeleccionFragment;
import com.dalnonix.registrousuarios.fragments.LoginFragment;
import com.dalnonix.stubs.account.AccountServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Base de las pruebas del módulo de registro: arranca el servidor de cuentas de pruebas en
 * https://localhost:18443/, limpia los singletons entre pruebas y lanza la App.
 */
public abstract class RegistroTestBase {

    protected static final String EMAIL = "ana@dalnonix.example";
    protected static final String PASSWORD = "secreto1";

    protected AccountServerStub server;
    protected Context app;

    @Before
    public void arrancarServidor() throws Exception {
        // Los singletons de la App guardan el contexto y la base de datos de la prueba anterior.
        limpiarEstaticos("com.dalnonix.registrousuarios.ManagerDalnonixRegistroUsuarios",
                "com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection",
                "com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro",
                "com.dalnonix.registrousuarios.data.dao.DAOGeneral",
                "com.dalnonix.bkoolmobile.data.servicios.ManagerDalnonixData",
                "com.dalnonix.bkoolmobile.data.dao.DAOGeneral",
                "com.dalnonix.sensors.ManagerDalnonixSensors");
        app = RuntimeEnvironment.getApplication();
        // El puerto es fijo (lo nombran las URL de la App): si otra ejecución de pruebas lo tiene,
        // se espera a que lo suelte.
        long limite = System.currentTimeMillis() + 120000;
        while (server == null) {
            try {
                server = new AccountServerStub().start(AccountServerStub.DEFAULT_PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > limite) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Actividades lanzadas por la prueba: se destruyen al final para que paren sus Timer. */
    private final List<ActivityController<DALNONIXHomeActivity>> lanzadas = new ArrayList<>();

    @After
    public void pararServidor() {
        for (ActivityController<DALNONIXHomeActivity> c : lanzadas) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // ya estaba parada
            }
        }
        server.stop();
    }

    /** Lanza la App como desde el lanzador. */
    protected DALNONIXHomeActivity lanzarApp() {
        // En modo táctil, como un móvil: quitar el foco no lo pasa a otro campo.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, DALNONIXHomeActivity.class.getName());
        ActivityController<DALNONIXHomeActivity> controller = Robolectric.buildActivity(DALNONIXHomeActivity.class, launcher).setup();
        lanzadas.add(controller);
        return controller.get();
    }

    /**
     * Da el looper principal hasta que se cumpla la condición (las tareas van en otros hilos). El
     * límite es holgado para máquinas lentas: solo se agota si la prueba falla.
     */
    protected static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 60 s");
    }

    protected static Fragment pantalla(DALNONIXHomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.dalnonix.bkoolmobile.R.id.frameLayoutContainer);
    }

    protected static void esperarPantalla(DALNONIXHomeActivity activity, Class<?> tipo) {
        esperar(() -> tipo.isInstance(pantalla(activity)) && pantalla(activity).isResumed());
    }

    protected static void escribir(DALNONIXHomeActivity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    protected static void pulsar(DALNONIXHomeActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texto del Snackbar visible, o null. */
    protected static String textoSnackbar(DALNONIXHomeActivity activity) {
        TextView texto = buscar(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return texto != null ? texto.getText().toString() : null;
    }

    private static TextView buscar(View view, int id) {
        if (view.getId() == id && view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = buscar(((ViewGroup) view).getChildAt(i), id);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Crea el usuario en el servidor, inicia su sesión con el gestor de conexión del módulo y lo
     * guarda como usuario logado, como hace el login de la App.
     */
    protected DalnonixUser usuarioLogado(JSONObject perfil) throws Exception {
        server.addUser(EMAIL, PASSWORD, perfil);
        AtomicReference<Object> respuesta = new AtomicReference<>();
        ManagerDalnonixConnection.getInstance(app).requestLogin(EMAIL, PASSWORD, listener(respuesta));
        esperar(() -> respuesta.get() != null);
        DalnonixUser user = (DalnonixUser) respuesta.get();
        ManagerDalnonixDataRegistro.getInstance(app).guardarUsuario(user);
        return user;
    }

    /** Listener que guarda la respuesta, o el código de error. */
    protected static ManagerDalnonixConnection.ConnectionResponseListener listener(AtomicReference<Object> respuesta) {
        return new ManagerDalnonixConnection.ConnectionResponseListener() {
            @Override
            public void onResponseOk(Object response) {
                respuesta.set(response != null ? response : "ok");
            }

            @Override
            public void onResponseError(Object response, int errorCode) {
                respuesta.set(errorCode);
            }
        };
    }

    /** Lanza la App y abre la pantalla de login desde la de inicio. */
    protected DALNONIXHomeActivity abrirLogin() {
        DALNONIXHomeActivity activity = lanzarApp();
        esperarPantalla(activity, InitSeleccionFragment.class);
        pulsar(activity, R.id.btnInitLogin);
        esperarPantalla(activity, LoginFragment.class);
        return activity;
    }

    protected static JSONObject perfilCompleto() throws Exception {
        return new JSONObject().put("gender", "MALE").put("weight", 72).put("height", 178)
                .put("risksAccepted", true).put("country", "ES").put("level", "2");
    }

    private static void limpiarEstaticos(String... clases) throws Exception {
        for (String nombre : clases) {
            Class<?> clase;
            try {
                clase = Class.forName(nombre);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field f : clase.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }
}
