package com.dalnonix.bkoolmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.data.servicios.ManagerDalnonixData;
import com.dalnonix.bkoolmobile.fragments.BusquedaDispositivosFragment;
import com.dalnonix.bkoolmobile.fragments.ConfiguracionEntrenamientoFragment;
import com.dalnonix.bkoolmobile.fragments.EntrenamientoFragment;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.sensors.ManagerDalnonixSensors;
import com.dalnonix.stubs.ble.SpeedCadenceSensorStandIn;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * La pantalla de sesión (modo 1) tras el login: pestañas y páginas del objetivo, su diálogo, las
 * fichas de KPI con su diálogo, los valores en vivo y la entrada sin dispositivos o sin rodillo.
 */
@RunWith(RobolectricTestRunner.class)
public class SesionTest extends AppEntrenamientoTestBase {

    /**
     * Reads the target stored for the logged-in user directly from the data layer, without going
     * through the UI.
     */
    private BMTarget objetivoGuardado() {
        return ManagerDalnonixData.getInstance(app).obtenerObjetivoSesion(user.getId());
    }

    private ViewPager paginas() {
        return (ViewPager) activity.findViewById(R.id.seleccionTarget);
    }

    /** Pulsa la pestaña y devuelve la vista de su página */
    private View pestana(int i) {
        // Selecting the tab moves the pager; idling lets the page fragments attach before the
        // lookup.
        activity.getTabLayout().getTabAt(i).select();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sesion = pantalla(activity);
        // The tag follows the android:switcher:<pager id>:<position> pattern that
        // FragmentPagerAdapter gives its pages, so the page is found in the session fragment's
        // child manager without holding the adapter.
        return sesion.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.seleccionTarget + ":" + i).getView();
    }

    private View dialogoObjetivo(View pagina) {
        // Tapping the value area opens the target dialog, which is then found by its tag after the
        // looper runs.
        pagina.findViewById(R.id.capaValorTarget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) dialogo(activity, "SeleccionObjetivoSesionDialogFragment")).getView();
    }

    private static void fijar(View dialogo, int picker, int valor) {
        ((NumberPicker) dialogo.findViewById(picker)).setValue(valor);
    }

    /** Guarda el objetivo elegido en el diálogo */
    private static void guardarObjetivo(View dialogo) {
        dialogo.findViewById(R.id.btnGuardar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibilidad(View dialogo, int id) {
        return dialogo.findViewById(id).getVisibility();
    }

    @Test
    public void pestanasEligenElObjetivoQueSeGuardaParaElUsuario() throws Exception {
        entrar(null);
        // Tab 1 is slope and tab 2 is free; tab 0 is the ERG page used in the dialog test.
        assertEquals(app.getString(R.string.SLOPE), activity.getTabLayout().getTabAt(1).getText());
        assertEquals(app.getString(R.string.FREE), activity.getTabLayout().getTabAt(2).getText());

        // Selecting tab 1 is enough to store a slope target for the user.
        pestana(1);
        assertEquals(1, paginas().getCurrentItem());
        assertEquals(BMTarget.TYPE_SLOPE, objetivoGuardado().getType());

        // La App, abierta otra vez, vuelve a la página del objetivo del usuario
        activity = lanzarApp();
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);
        assertEquals(1, paginas().getCurrentItem());
    }

    @Test
    public void dialogoDelObjetivoNingunoTiempoODistancia() throws Exception {
        entrar(null);
        // ERG: solo tiempo, sin objetivo marcado "ninguno"
        View dialogo = dialogoObjetivo(pestana(0));
        assertEquals(View.GONE, visibilidad(dialogo, R.id.rlDistance));
        assertEquals(View.VISIBLE, visibilidad(dialogo, R.id.ivNone));
        dialogo.findViewById(R.id.rlTime).performClick();
        assertEquals(View.VISIBLE, visibilidad(dialogo, R.id.llTime));
        // 1 hour and 30 minutes are stored as 90, so time is kept in minutes, and the page shows
        // it as 01:30.
        fijar(dialogo, R.id.npHours, 1);
        fijar(dialogo, R.id.npMinutes, 30);
        guardarObjetivo(dialogo);
        assertEquals(90, objetivoGuardado().getTime());
        assertEquals("01:30", ((TextView) pestana(0).findViewById(R.id.valorTarget)).getText().toString());

        // Libre: tiempo o distancia; la distancia sale de km, hectómetros y decámetros
        dialogo = dialogoObjetivo(pestana(2));
        assertEquals(View.VISIBLE, visibilidad(dialogo, R.id.rlDistance));
        assertEquals(View.VISIBLE, visibilidad(dialogo, R.id.ivTime));
        dialogo.findViewById(R.id.rlDistance).performClick();
        assertEquals(View.GONE, visibilidad(dialogo, R.id.llTime));
        // 12 km, 5 hm and 3 dam give 12000 + 500 + 30 = 12530 m; choosing distance leaves the
        // stored time at 0.
        fijar(dialogo, R.id.npKms, 12);
        fijar(dialogo, R.id.npHms, 5);
        fijar(dialogo, R.id.npDms, 3);
        guardarObjetivo(dialogo);
        assertEquals(12530, objetivoGuardado().getDistance());
        assertEquals(0, objetivoGuardado().getTime());
        assertEquals(BMTarget.TYPE_FREE, objetivoGuardado().getType());

        // Ninguno borra el objetivo
        dialogo = dialogoObjetivo(pestana(2));
        // Choosing none resets the distance to 0, and the page label goes back to the
        // time-or-distance placeholder.
        dialogo.findViewById(R.id.rlNone).performClick();
        guardarObjetivo(dialogo);
        assertEquals(0, objetivoGuardado().getDistance());
        assertEquals(app.getString(R.string.TIME_DISTANCE), ((TextView) pestana(2).findViewById(R.id.valorTarget)).getText().toString());
    }

    @Test
    public void fichaKpiEligeSuIndicadorYLoGuarda() throws Exception {
        entrar(null);
        activity.findViewById(R.id.kpiTop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = ((DialogFragment) dialogo(activity, "SeleccionIndicadorDialogFragment")).getView().findViewById(R.id.list);
        // Las otras tres fichas no se ofrecen; la propia (potencia, id 6) sale marcada
        View potencia = null;
        View potenciaMax = null;
        // Walks the rows now on screen and remembers the current power and max power rows for the
        // checks that follow.
        for (int i = 0; i < lista.getChildCount(); i++) {
            View fila = lista.getChildAt(i);
            String nombre = ((TextView) fila.findViewById(R.id.tvIndicator)).getText().toString();
            assertFalse(nombre, nombre.equals(app.getString(R.string.CADENCE)) || nombre.equals(app.getString(R.string.HEART_RATE)));
            potencia = nombre.equals(app.getString(R.string.CURRENT_POWER)) ? fila : potencia;
            potenciaMax = nombre.equals(app.getString(R.string.MAX_POWER)) ? fila : potenciaMax;
        }
        assertEquals(View.VISIBLE, potencia.findViewById(R.id.ivSelected).getVisibility());

        // Picking max power relabels the top tile and stores 7 as the top indicator.
        potenciaMax.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.MAX_POWER),
                ((TextView) activity.findViewById(R.id.kpiTop).findViewById(R.id.tvKpi)).getText().toString());
        assertEquals(7, UtilDalnonix.getIndicadorTop(app));
    }

    @Test
    public void fichasMuestranLosValoresDeLosDispositivosConectados() throws Exception {
        rodillo.setRiderPower(150);
        rodillo.setRiderCadence(90);
        pulsometro.setHeartRate(120);
        SpeedCadenceSensorStandIn csc = new SpeedCadenceSensorStandIn("D0:00:00:00:00:06");
        csc.setSpeedKmh(30);
        csc.setCadenceRpm(80);
        rodillo.powerOn();
        pulsometro.powerOn();
        csc.powerOn();
        UtilDalnonix.setCscAddress(app, csc.getAddress());
        entrar(null, rodillo, pulsometro);
        hasta(() -> ManagerDalnonixSensors.getInstance().getDevicesConnected().size() == 3);

        // Potencia y velocidad (virtual, en azul) del rodillo; cadencia del sensor, que manda
        hasta(() -> kpi(R.id.kpiTop).equals("150") && kpi(R.id.kpiLeft).matches("79|80|81")
                && kpi(R.id.kpiBottom).matches("119|120|121") && !kpi(R.id.kpiRight).equals(app.getString(R.string.KPI_VALUE_NONE)));
        // The colour is compared as a resolved colour int, not as a resource id.
        assertEquals(ContextCompat.getColor(app, R.color.blueDalnonix),
                ((TextView) activity.findViewById(R.id.kpiRight).findViewById(R.id.tvValue)).getCurrentTextColor());
    }

    @Test
    public void entrarSinRodilloAvisaYLlevaALaBusqueda() throws Exception {
        // A user with a complete profile and no saved devices is logged in directly, without
        // entrar.
        user = usuarioLogado(perfilCompleto());
        activity = lanzarApp();
        esperarPantalla(activity, ConfiguracionEntrenamientoFragment.class);

        // Entering with no sensor shows an alert. Its positive button opens the device search on
        // the back stack, so going back returns to this screen.
        pulsar(activity, R.id.flEnter);
        assertEquals(app.getString(R.string.NO_SENSOR_SELECTED), mensajeAlerta());
        alerta().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperarPantalla(activity, BusquedaDispositivosFragment.class);
        assertTrue(activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Test
    public void libreEntraSinRodilloYErgLoPide() throws Exception {
        pulsometro.powerOn();
        // With an ERG target and only the pulse monitor, entering asks for a trainer, and the
        // negative button leaves the user on the session screen.
        entrar(objetivo(BMTarget.TYPE_ERG, 0, 0), pulsometro);
        hasta(() -> dispositivo(pulsometro.getAddress()) != null);

        pulsar(activity, R.id.flEnter);
        assertEquals(app.getString(R.string.NO_TRAINER_SELECTED), mensajeAlerta());
        pulsarAlerta(DialogInterface.BUTTON_NEGATIVE);

        // On the free tab the same tap starts training without a trainer.
        pestana(2);
        pulsar(activity, R.id.flEnter);
        esperarPantalla(activity, EntrenamientoFragment.class);
    }
}
