/*
 * PROGRAMA DE ARRANQUE de la App en su anfitrión (Robolectric); no sustituye a nada. Levanta el
 * servidor de cuentas de pruebas con un usuario de demostración y los dispositivos simulados
 * (rodillo, pulsómetro, sensor de velocidad y cadencia), lanza DALNONIXHomeActivity desde el intent
 * lanzador del manifest, guarda un PNG de la pantalla en target/ e imprime los textos que se ven.
 * Su nombre no casa con los patrones de surefire: `mvn -B test` no lo ejecuta. Se arranca con
 *   mvn -B test -Dtest=ArranqueApp -Dsurefire.failIfNoSpecifiedTests=false
 * Opciones (propiedades del sistema):
 *   -Darranque.login=false       se queda en la pantalla de inicio, sin usuario logado
 *   -Darranque.pantalla=busqueda tras el login, abre la búsqueda de dispositivos (por defecto: sesion)
 */
package com.dalnonix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.activities.DALNONIXHomeActivity;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;
import com.dalnonix.stubs.account.AccountServerStub;
import com.dalnonix.stubs.ble.HeartRateMonitorStandIn;
import com.dalnonix.stubs.ble.SpeedCadenceSensorStandIn;
import com.dalnonix.stubs.ble.TrainerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port-xhdpi")
public class ArranqueApp {

    static final String EMAIL = "demo@dalnonix.example";
    static final String PASSWORD = "demo1234";

    @Test
    public void arrancar() throws Exception {
        boolean login = !"false".equals(System.getProperty("arranque.login"));
        boolean busqueda = "busqueda".equals(System.getProperty("arranque.pantalla"));
        Application app = RuntimeEnvironment.getApplication();

        // Servidor de cuentas con el usuario de demostración
        AccountServerStub server = arrancarServidor();
        server.addUser(EMAIL, PASSWORD, new JSONObject().put("firstName", "Demo").put("gender", "MALE")
                .put("weight", 72).put("height", 178).put("risksAccepted", true).put("country", "ES")
                .put("level", "2").put("ftp", 220));
        try {
            // El teléfono: Bluetooth LE encendido, ubicación activa y sus permisos concedidos
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

            // Los dispositivos, encendidos y con alguien pedaleando
            TrainerStandIn rodillo = new TrainerStandIn("D0:00:00:00:00:03");
            rodillo.setRiderPower(180);
            rodillo.setRiderCadence(88);
            HeartRateMonitorStandIn pulsometro = new HeartRateMonitorStandIn("C0:00:00:00:00:02");
            pulsometro.setHeartRate(135);
            SpeedCadenceSensorStandIn csc = new SpeedCadenceSensorStandIn("C0:00:00:00:00:06");
            csc.setSpeedKmh(30);
            csc.setCadenceRpm(88);
            rodillo.powerOn();
            pulsometro.powerOn();
            csc.powerOn();

            if (login) {
                // Sesión ya iniciada, como la deja el login de la App, con los dispositivos
                // emparejados otras veces (la pantalla de sesión los vuelve a conectar)
                iniciarSesion(app);
                UtilDalnonix.setTrainerAddress(app, rodillo.getAddress());
                UtilDalnonix.setHrsAddress(app, pulsometro.getAddress());
                UtilDalnonix.setCscAddress(app, csc.getAddress());
            }

            // El intent lanzador del manifest, como lo resuelve Android
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> resueltas = app.getPackageManager().queryIntentActivities(launcher, 0);
            launcher.setClassName(app, resueltas.get(0).activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(resueltas.get(0).activityInfo.name);
            Activity activity = Robolectric.buildActivity(clase, launcher).setup().get();

            // Arranque: comprobación de versión y renovación de sesión contra el servidor
            esperar(() -> pantalla(activity) != null && pantalla(activity).isResumed()
                    && (!login || pantalla(activity).getClass().getSimpleName().equals("ConfiguracionEntrenamientoFragment")));
            if (login && busqueda) {
                shadowOf(activity).clickMenuItem(R.id.menu_power);
                esperar(() -> pantalla(activity).getClass().getSimpleName().equals("BusquedaDispositivosFragment")
                        && pantalla(activity).isResumed());
            }
            // Unos segundos: los dispositivos se encuentran, se conectan y mandan sus datos
            for (int i = 0; i < 4; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(1100);
                shadowOf(Looper.getMainLooper()).idle();
            }

            File png = guardarPng(activity);
            System.out.println("\n==== Pantalla: " + pantalla(activity).getClass().getSimpleName()
                    + (login ? " (usuario " + EMAIL + ")" : " (sin sesión)"));
            System.out.println("PNG: " + png.getAbsolutePath());
            System.out.println("Textos visibles:");
            imprimirTextos(activity.getWindow().getDecorView());
            Dialog dialogo = ShadowDialog.getLatestDialog();
            if (dialogo != null && dialogo.isShowing()) {
                System.out.println("Diálogo:");
                imprimirTextos(dialogo.getWindow().getDecorView());
            }
            System.out.println("====\n");
        } finally {
            server.stop();
        }
    }

    /** El servidor en su puerto; si otra ejecución lo tiene ocupado, espera a que lo suelte (2 min) */
    private static AccountServerStub arrancarServidor() throws Exception {
        for (int intento = 0; ; intento++) {
            try {
                return new AccountServerStub().start(AccountServerStub.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (intento == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Inicia la sesión del usuario de demostración con el gestor de conexión de la App y la guarda */
    private static void iniciarSesion(Application app) {
        AtomicReference<Object> respuesta = new AtomicReference<>();
        ManagerDalnonixConnection.getInstance(app).requestLogin(EMAIL, PASSWORD, new ManagerDalnonixConnection.ConnectionResponseListener() {
            @Override
            public void onResponseOk(Object response) {
                respuesta.set(response);
            }

            @Override
            public void onResponseError(Object response, int errorCode) {
                respuesta.set(errorCode);
            }
        });
        esperar(() -> respuesta.get() != null);
        if (!(respuesta.get() instanceof DalnonixUser)) {
            throw new IllegalStateException("login del usuario de demostración: error " + respuesta.get());
        }
        ManagerDalnonixDataRegistro.getInstance(app).guardarUsuario((DalnonixUser) respuesta.get());
    }

    private static Fragment pantalla(Activity activity) {
        return ((DALNONIXHomeActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer);
    }

    /** Da el looper principal hasta que se cumpla la condición (las tareas van en otros hilos) */
    private static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 20000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new IllegalStateException("la App no llegó a la pantalla esperada en 20 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Dibuja la ventana (y el diálogo abierto, si hay) y la guarda en target/ */
    private static File guardarPng(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            View vista = dialogo.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - vista.getWidth()) / 2f, (decor.getHeight() - vista.getHeight()) / 2f);
            vista.draw(canvas);
            canvas.restore();
        }
        // target/ es el padre de target/test-classes, de donde se cargó esta clase
        File clase = new File(ArranqueApp.class.getResource("ArranqueApp.class").toURI());
        File target = clase.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
        File png = new File(target, "arranque-app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Textos que se ven: los TextView mostrados dentro de la pantalla, y los iconos de la barra */
    private static void imprimirTextos(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof ActionMenuItemView) {
            System.out.println("  [icono] " + ((ActionMenuItemView) view).getItemData().getTitle());
        } else if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
