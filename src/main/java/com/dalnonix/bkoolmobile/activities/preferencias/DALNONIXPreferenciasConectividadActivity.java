/*
 * Shows BLE and ANT+ connectivity status for the device, and, when beta features are on, lets the
 * user register or unregister sensor types 1 (BLE) and 2 (ANT+) with the ManagerDalnonixSensors
 * singleton. onCreate looks up every view into fields and wires the switches. onResume, which runs
 * after it and again whenever the screen returns to the foreground, reads those fields to set
 * check or alert icons and status texts. Availability checks come from UtilSensors and
 * DalnonixSensorAntWrapper, so leaving to change system settings and coming back refreshes the
 * indicators.
 */
package com.dalnonix.bkoolmobile.activities.preferencias;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.general.UtilAnalitycs;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.registrousuarios.utils.DalnonixUtils;
import com.dalnonix.sensors.ManagerDalnonixSensors;
import com.dalnonix.sensors.tech.ant.DalnonixSensorAntWrapper;
import com.dalnonix.sensors.tech.ble.DalnonixSensorBle;
import com.dalnonix.sensors.utils.UtilSensors;

/**
 * DALNONIXPreferenciasConectividadActivity
 */
public class DALNONIXPreferenciasConectividadActivity extends AppCompatActivity {

    /**
     * View fields are assigned in onCreate and used later by the switch listeners and by onResume.
     */
    private SwitchCompat bleSwitchEnable, antSwitchEnable;
    private ImageView ble_disponible, ble_habilitado;
    private TextView ble_version;

    /**
     * ANT+ indicators: internal support, USB support, enabled state and the USB host text.
     */
    private ImageView ant_disponible_int, ant_disponible_usb, ant_habilitado;
    private TextView disponible_host_usb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencias_conectividad);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarView);
        toolbar.setTitle(R.string.CONECTIVITY_INFO);
        toolbar.setBackgroundResource(R.color.grayActionbar);
        toolbar.setTitleTextColor(ActivityCompat.getColor(DALNONIXPreferenciasConectividadActivity.this, R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        //Padding para entorno de Status Bar transparente
        toolbar.setPadding(0, DalnonixUtils.getStatusBarHeight(this), 0, 0);

        setSupportActionBar(toolbar);

        this.bleSwitchEnable = (SwitchCompat) findViewById(R.id.bleSwitchEnable);
        this.ble_disponible = (ImageView) findViewById(R.id.ble_disponible);
        this.ble_habilitado = (ImageView) findViewById(R.id.ble_habilitado);
        this.ble_version = (TextView) findViewById(R.id.ble_version);


        this.antSwitchEnable = (SwitchCompat) findViewById(R.id.antSwitchEnable);
        this.ant_disponible_int = (ImageView) findViewById(R.id.ant_disponible_int);
        this.ant_disponible_usb = (ImageView) findViewById(R.id.ant_disponible_usb);
        this.ant_habilitado = (ImageView) findViewById(R.id.ant_habilitado);
        this.disponible_host_usb = (TextView) findViewById(R.id.disponible_host_usb);

        // Without the beta flag the switches become INVISIBLE, keeping their layout space, and no
        // listeners are attached, so registration cannot be changed here.
        if (UtilDalnonix.isBetaFeaturesEnable(this)) {
            bleSwitchEnable.setVisibility(View.VISIBLE);
            antSwitchEnable.setVisibility(View.VISIBLE);

            // sensor type 1: BLE
            bleSwitchEnable.setChecked(ManagerDalnonixSensors.getInstance().isRegisteredSensor(1));
            // The listener is attached after the switch is set from the current registration, so
            // that initial sync does not register or unregister anything. If registerSensor
            // returns false, the switch is set back to unchecked. That change fires this listener
            // again with isChecked false, which calls unregisterSensor(1).
            bleSwitchEnable.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    if (!ManagerDalnonixSensors.getInstance().registerSensor(DALNONIXPreferenciasConectividadActivity.this, 1)) {
                        bleSwitchEnable.setChecked(false);
                    }
                } else {
                    ManagerDalnonixSensors.getInstance().unregisterSensor(1);
                }
            });

            // sensor type 2: ANT+
            antSwitchEnable.setChecked(ManagerDalnonixSensors.getInstance().isRegisteredSensor(2));
            // Same pattern for ANT+ (type 2). A failed registration unchecks the switch, and that
            // change in turn calls unregisterSensor(2).
            antSwitchEnable.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    if (!ManagerDalnonixSensors.getInstance().registerSensor(DALNONIXPreferenciasConectividadActivity.this, 2)) {
                        antSwitchEnable.setChecked(false);
                    }
                } else {
                    ManagerDalnonixSensors.getInstance().unregisterSensor(2);
                }
            });
        } else {
            // INVISIBLE rather than GONE, so the rows keep their layout whether or not beta
            // features are on.
            bleSwitchEnable.setVisibility(View.INVISIBLE);
            antSwitchEnable.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Recomputed on every resume rather than once, so the icons follow changes made outside the
     * app while this screen was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // checking ble
        if (UtilSensors.isBleExists(this)) {
            // When BLE is present, the availability icon is checked and the version text, shown in
            // white, states BLE version 4 or higher.
            ble_disponible.setImageResource(R.drawable.ic_check);
            ble_version.setText(R.string.preferencia_info_ble_version_mayor_4);
            ble_version.setTextColor(ActivityCompat.getColor(this, R.color.white));

            //for ble available and version, call to this method
            DalnonixSensorBle.newInstance(this);

            // The enabled icon depends on whether sensor type 1 is currently on, queried with the
            // application context.
            if (UtilSensors.isSensorOn(getApplicationContext(), 1)) {
                ble_habilitado.setImageResource(R.drawable.ic_check);
            } else {
                ble_habilitado.setImageResource(R.drawable.ic_alert);
            }
        } else {
            // Without BLE, both BLE icons show alerts and the version text turns red.
            ble_disponible.setImageResource(R.drawable.ic_alert);
            ble_habilitado.setImageResource(R.drawable.ic_alert);
            ble_version.setText(R.string.preferencia_info_ble_version_menor_4);
            ble_version.setTextColor(ActivityCompat.getColor(this, R.color.redDalnonix));
        }


        // checkDependencies returns a message, and an empty or null result means the ANT
        // dependencies are met. In that case the enabled icon is always checked, while the
        // internal-support icon depends on isSensorEnable for type 2. Any non-empty message sets
        // both icons to alert.
        if (TextUtils.isEmpty(DalnonixSensorAntWrapper.checkDependencies(this))) {
            if (UtilSensors.isSensorEnable(this, 2)) {
                ant_disponible_int.setImageResource(R.drawable.ic_check);
            } else {
                ant_disponible_int.setImageResource(R.drawable.ic_alert);
            }
            ant_habilitado.setImageResource(R.drawable.ic_check);
        } else {
            ant_disponible_int.setImageResource(R.drawable.ic_alert);
            ant_habilitado.setImageResource(R.drawable.ic_alert);
        }

        // USB host support is checked separately from the ANT dependencies and sets only the USB
        // icon and its status text: white for yes, red for no.
        if(UtilSensors.isUsbHostExists(this)) {
            ant_disponible_usb.setImageResource(R.drawable.ic_check);
            disponible_host_usb.setText(R.string.preferencia_info_ant_usb_status_yes);
            disponible_host_usb.setTextColor(ActivityCompat.getColor(this, R.color.white));
        } else {
            ant_disponible_usb.setImageResource(R.drawable.ic_alert);
            disponible_host_usb.setText(R.string.preferencia_info_ant_usb_status_no);
            disponible_host_usb.setTextColor(ActivityCompat.getColor(this, R.color.redDalnonix));
        }
    }

    /**
     * Se informa del clickado del botón back del ActionBar
     *
     * @param item a seleccionar
     * @return true si se ha gestionado el evento
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow closes this screen; any other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen view is logged on each start under the same category as the about screen.
        UtilAnalitycs.trackSelectContent(DALNONIXPreferenciasConectividadActivity.this, "DALNONIX_PREFERENCIAS", "Preferencias conectividad", "activity");
    }
}
