/*
 * Tests a running training session with the `rodillo` trainer, and in one case the `pulsometro`
 * heart rate monitor, connected. Because the session Timer runs in real time, assertions poll the
 * screen, the stored samples, the trainer state and the account server until conditions hold.
 * Helpers read the sample count, turn the `tvTime` clock into seconds, return the save dialog, and
 * end the session by dragging the finish button. The tests cover sampling, ERG and slope controls,
 * the chart, auto-pause, reaching a goal, the ongoing notification, saving, cancelling, a failed
 * upload and losing the heart rate link.
 */
package com.dalnonix.bkoolmobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

import com.dalnonix.bkoolmobile.AppEntrenamientoTestBase;
import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.activities.DALNONIXFakeNotificationActivity;
import com.dalnonix.bkoolmobile.data.servicios.ManagerDalnonixData;
import com.dalnonix.bkoolmobile.services.ClearNotificationService;
import com.dalnonix.sensors.ManagerDalnonixSensors;
import com.dalnonix.stubs.ble.BlePeripheralStandIn;
import com.dalnonix.stubs.ble.TrainerStandIn;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * El entrenamiento (modo 3, desde el botón de la pantalla de sesión) con el rodillo simulado
 * conectado: el Timer de la sesión corre en tiempo real.
 */
@RunWith(RobolectricTestRunner.class)
public class EntrenamientoTest extends AppEntrenamientoTestBase {

    private int muestras() {
        // Counts the samples stored for the current user in the data manager. This count is
        // compared with the elapsed seconds and with the uploaded session.
        return ManagerDalnonixData.getInstance(app).obtenerNumeroSamples(user.getId());
    }

    private int segundos() {
        String[] t = texto(R.id.tvTime).split(":");
        // Converts `H:MM:SS` into seconds, so "00:01:05" gives 65. Text with fewer than three
        // colon-separated parts counts as 0.
        return t.length < 3 ? 0 : Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    private DialogFragment guardar() {
        // Looks the save dialog up by its tag. Callers check for null because the dialog does not
        // exist until the session ends.
        return (DialogFragment) dialogo(activity, "EntrenamientoGuardarDialogFragment");
    }

    /** Arrastra el botón de fin hasta el final */
    private void deslizarFin() {
        View boton = activity.findViewById(R.id.botonArrastrar);
        long t = SystemClock.uptimeMillis();
        // A touch down at (0,0) is followed 100 ms later by a move to x = 10000. This drags the
        // button far past any screen width, so it always reaches the end. No up event is sent.
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10000, 0, 0));
        // The drag is complete once the save dialog is resumed.
        hasta(() -> guardar() != null && guardar().isResumed());
    }

    private void pulsarEnGuardar(int id) {
        guardar().getView().findViewById(id).performClick();
    }

    @Test
    public void guardaUnaMuestraPorSegundoYCuentaTiempoYObjetivo() throws Exception {
        entrenar(objetivo(1, 1, 0), rodillo);
        // La potencia llega con la primera notificación del rodillo, quizá tras la primera muestra
        hasta(() -> segundos() >= 3 && ManagerDalnonixData.getInstance(app).obtenerSampleUltimo(user.getId()).getPower() == 150);

        int s = segundos();
        // At least one sample is stored per elapsed second.
        assertTrue(muestras() >= s);
        // The distance field counts down from one minute: with `s` = 4 it must start with
        // "00:00:56".
        assertTrue(texto(R.id.tvDistance).startsWith(String.format("00:00:%02d", 60 - s)));
    }

    @Test
    public void ergConLosBotonesLlegaAlRodillo() throws Exception {
        entrenar(objetivo(1, 0, 0), rodillo);
        hasta(() -> "150".equals(kpi(R.id.kpiTop)));

        pulsar(activity, R.id.bPlus);
        // One `bPlus` press in this session must switch the trainer to ERG with a target of 155.
        // The display must then follow with 155.
        hasta(() -> rodillo.getMode() == TrainerStandIn.Mode.ERG && rodillo.getErgTarget() == 155);
        hasta(() -> "155".equals(kpi(R.id.kpiTop)));
    }

    @Test
    public void pendienteConLosBotonesLlegaAlRodillo() throws Exception {
        entrenar(objetivo(2, 0, 0), rodillo);

        pulsar(activity, R.id.bPlus);
        pulsar(activity, R.id.bPlus);
        // The decimal comma is replaced so the check holds under either locale format.
        assertEquals("1.00%", texto(R.id.tvSlope).replace(',', '.'));
        // The trainer must receive the same 1.0 percent in slope mode.
        hasta(() -> rodillo.getMode() == TrainerStandIn.Mode.SLOPE && rodillo.getSlopePercent() == 1.0);
    }

    @Test
    public void laGraficaRecibeLaPotencia() throws Exception {
        entrenar(objetivo(1, 0, 0), rodillo);
        LineChart chart = activity.findViewById(R.id.chartView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sessionChartView).getVisibility());

        hasta(() -> {
            ILineDataSet potencia = chart.getLineData().getDataSetByIndex(0);
            // Data set 0 is expected to hold power. The third entry must be 150, so at least three
            // entries must exist first.
            return potencia.getEntryCount() > 2 && potencia.getEntryForIndex(2).getVal() == 150;
        });
    }

    @Test
    public void autoPausaConPotenciaCeroYSigueAlPedalear() throws Exception {
        rodillo.setRiderCadence(0);
        entrenar(objetivo(1, 0, 0), rodillo);
        // Zero cadence makes the session pause itself and show the paused alert.
        hasta(() -> app.getString(R.string.ACTIVITY_PAUSED).equals(mensajeAlerta()));
        int pausado = segundos();

        rodillo.setRiderCadence(90);
        // Pedalling again must dismiss the alert and move the clock past the value it showed while
        // paused.
        hasta(() -> alerta() == null && segundos() > pausado);
    }

    @Test
    public void trasLaAutoPausaElRodilloNoVuelveAlErgQueLaPantallaQuito() throws Exception {
        entrenar(objetivo(1, 0, 0), rodillo);
        hasta(() -> "150".equals(kpi(R.id.kpiTop)));
        pulsar(activity, R.id.bPlus);
        hasta(() -> rodillo.getMode() == TrainerStandIn.Mode.ERG);
        rodillo.setRiderCadence(0);
        hasta(() -> app.getString(R.string.ACTIVITY_PAUSED).equals(mensajeAlerta()));
        int pausado = segundos();

        rodillo.setRiderCadence(90);
        // The test waits more than 3 s past the paused clock value before checking that the
        // trainer did not go back into ERG.
        hasta(() -> alerta() == null && segundos() > pausado + 3);
        assertNotEquals(TrainerStandIn.Mode.ERG, rodillo.getMode());
    }

    @Test
    public void finalizarEnLaAutoPausaNoSigueContandoAlPedalear() throws Exception {
        rodillo.setRiderCadence(0);
        entrenar(objetivo(1, 0, 0), rodillo);
        hasta(() -> app.getString(R.string.ACTIVITY_PAUSED).equals(mensajeAlerta()));
        // The positive button on the paused alert leads to the end confirmation. Confirming that
        // opens the save dialog.
        pulsarAlerta(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.END_SESSION_CONFIRMATION), mensajeAlerta());
        pulsarAlerta(DialogInterface.BUTTON_POSITIVE);
        hasta(() -> guardar() != null && guardar().isResumed());

        int n = muestras();
        rodillo.setRiderCadence(90);
        hasta(() -> "150".equals(kpi(R.id.kpiTop)));
        // The wait is in real time because the session Timer is. Two and a half seconds would
        // cover at least two one-second samples if sampling had not stopped, although power keeps
        // reaching the screen.
        Thread.sleep(2500);
        assertEquals(n, muestras());
    }

    @Test
    public void objetivoDeDistanciaAlcanzadoAvisaYLlevaAGuardar() throws Exception {
        entrenar(objetivo(2, 0, 30), rodillo);
        hasta(() -> app.getString(R.string.DISTANCE_REACHED).equals(mensajeAlerta()));

        pulsarAlerta(DialogInterface.BUTTON_POSITIVE);
        hasta(() -> guardar() != null && guardar().isResumed());
    }

    @Test
    public void notificacionEnCursoConSuServicioYSuActividad() throws Exception {
        entrenar(objetivo(1, 1, 0), rodillo);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification is posted with id 0.
        hasta(() -> shadowOf(nm).getNotification(0) != null);

        Notification n = shadowOf(nm).getNotification(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent abrir = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DALNONIXFakeNotificationActivity.class.getName(), abrir.getComponent().getClassName());
        // The notification's target activity finishes itself as soon as it is set up.
        assertTrue(Robolectric.buildActivity(DALNONIXFakeNotificationActivity.class, abrir).setup().get().isFinishing());

        Application application = (Application) app;
        // One service is bound and `ClearNotificationService` is started. Removing the task
        // through that service must cancel notification 0.
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
        assertEquals(ClearNotificationService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(ClearNotificationService.class).create().get().onTaskRemoved(null);
        assertNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void deslizarYGuardarSubeLaSesion() throws Exception {
        entrenar(objetivo(1, 0, 0), rodillo);
        hasta(() -> muestras() >= 3);
        deslizarFin();
        // The sample count is read after the drag has ended the session. The uploaded session must
        // hold exactly this many samples.
        int n = muestras();
        pulsarEnGuardar(R.id.bSave);
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
        List<JSONObject> subidas = server.getUploads(user.getUsername());
        // Saving must upload exactly one session for the user, with a total time of at least the 3
        // s sampled before it ended, and in "ROUTE" mode.
        assertEquals(1, subidas.size());
        JSONObject sesion = subidas.get(0);
        assertEquals(n, sesion.getJSONObject("mainSession").getJSONArray("samples").length());
        assertTrue(sesion.getLong("totalTime") >= 3);
        assertEquals("ROUTE", sesion.getString("mode"));
    }

    @Test
    public void cancelarSaleSinSubir() throws Exception {
        entrenar(objetivo(1, 0, 0), rodillo);
        deslizarFin();

        pulsarEnGuardar(R.id.bCancel);
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
        // Cancelling returns to the configuration screen and sends nothing to the server.
        assertTrue(server.getUploads(user.getUsername()).isEmpty());
    }

    @Test
    public void subidaFallidaLoDiceYOfreceGuardarOtraVez() throws Exception {
        entrenar(objetivo(1, 0, 0), rodillo);
        hasta(() -> muestras() >= 1);
        deslizarFin();
        // The server is stopped after the dialog is open, so only the save request itself fails.
        server.stop();

        pulsarEnGuardar(R.id.bSave);
        hasta(() -> app.getString(R.string.SAVE_SESSION_FAILED).equals(mensajeAlerta()));
        // The negative button on the failure alert brings the save dialog back so the save can be
        // tried again.
        pulsarAlerta(DialogInterface.BUTTON_NEGATIVE);
        hasta(() -> guardar() != null && guardar().isResumed());
    }

    @Test
    public void perderElPulsometroPoneACeroYLoConectaOtraVez() throws Exception {
        pulsometro.setHeartRate(142);
        entrenar(objetivo(1, 0, 0), rodillo, pulsometro);
        // The test waits until the heart rate is shown and no scan is running, so the scan seen
        // later can only come from the lost link.
        hasta(() -> !"--".equals(kpi(R.id.kpiBottom)) && !ManagerDalnonixSensors.getInstance().isSearching());

        // Fuera de alcance: sigue encendido, y la búsqueda que se lanza lo vuelve a conectar
        pulsometro.loseLink(BlePeripheralStandIn.STATUS_LINK_LOST);
        // Losing the link shows "--" and starts a scan while the monitor stays powered. That scan
        // reconnects it, and the shown value must be within 1 of 142.
        hasta(() -> "--".equals(kpi(R.id.kpiBottom)));
        assertTrue(ManagerDalnonixSensors.getInstance().isSearching());
        hasta(() -> !"--".equals(kpi(R.id.kpiBottom)));
        assertTrue(Math.abs(Integer.parseInt(kpi(R.id.kpiBottom)) - 142) <= 1);
        // The trainer must stay connected throughout.
        assertNotNull(dispositivo(rodillo.getAddress()));
    }
}
