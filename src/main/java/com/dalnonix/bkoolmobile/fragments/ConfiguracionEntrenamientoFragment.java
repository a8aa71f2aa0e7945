/*
 * Builds the session setup screen: a pager of target types, a KpisView of four indicator slots,
 * and an enter button that switches the host activity to training mode. Selecting a page writes
 * its type into the shared BMTarget and pushes it back through refreshTarget. While the fragment
 * is started, a Timer redraws the KPIs from mRecord every second. mRecord is filled by
 * fragmentBindListener, which onResume registers with the activity to receive sensor callbacks. On
 * view creation it asks for location permission, stopping any scan first, and restarts scanning
 * once the permission is granted and location services are on.
 */
package com.dalnonix.bkoolmobile.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.activities.DALNONIXHomeActivity;
import com.dalnonix.bkoolmobile.adapters.TargerPagerAdapter;
import com.dalnonix.bkoolmobile.beans.BMIndicator;
import com.dalnonix.bkoolmobile.beans.BMSessionValues;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.beans.Constants;
import com.dalnonix.bkoolmobile.fragments.dialogs.SeleccionIndicadorDialogFragment;
import com.dalnonix.bkoolmobile.fragments.dialogs.SeleccionObjetivoSesionDialogFragment;
import com.dalnonix.bkoolmobile.general.AlertMsg;
import com.dalnonix.bkoolmobile.general.UtilAnalitycs;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.bkoolmobile.views.KpiView;
import com.dalnonix.bkoolmobile.views.KpisView;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.sensors.ManagerDalnonixSensors;
import com.dalnonix.sensors.beans.DalnonixDevice;
import com.dalnonix.sensors.utils.UtilSensors;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Session setup screen. It must be hosted by DALNONIXHomeActivity, which it casts to throughout, and
 * it shares the activity's target object.
 */
public class ConfiguracionEntrenamientoFragment extends Fragment {

    public static final String TAG = "ConfiguracionEntrenamientoFragment";

    /**
     * Period in milliseconds passed to Timer.schedule, so the KPI values are redrawn once per
     * second.
     */
    public static final int TIME_TO_REFRESH_VALUES = 1000;

    private DalnonixUser mUser;
    /**
     * Same object the activity returns from getTarget(). Page changes mutate it in place, and
     * onRefreshTarget replaces the reference.
     */
    private BMTarget mTarget;

    /**
     * Holds the latest sensor sample. The sensor callbacks write it, the timer task reads it, and
     * onResume resets it with init().
     */
    private BMSessionValues mRecord = new BMSessionValues();
    /**
     * Non-null only between startRefreshingValues and stopRefreshingValues, that is, from onStart
     * to onStop.
     */
    private Timer mTimer;

    private KpisView kpisView;
    private ViewPager seleccionTarget;
    private TargerPagerAdapter targerPagerAdapter;

    public ConfiguracionEntrenamientoFragment() {
        // Required empty public constructor
    }

    public static ConfiguracionEntrenamientoFragment newInstance() {
        return new ConfiguracionEntrenamientoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity()!=null && getActivity().getWindow()!=null) {
            getActivity().getWindow().setBackgroundDrawableResource(R.color.blackA40);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sesion, container, false);
        // User and target are read again from the activity each time the view is rebuilt, so a
        // recreated view picks up the activity's current values.
        mUser = ((DALNONIXHomeActivity)getActivity()).getDalnonixUser();
        mTarget= ((DALNONIXHomeActivity)getActivity()).getTarget();

        seleccionTarget = view.findViewById(R.id.seleccionTarget);
        kpisView = view.findViewById(R.id.kpisView);

        // The adapter gets the shared target so each page can render its current time or distance.
        targerPagerAdapter = new TargerPagerAdapter(getChildFragmentManager(), getActivity());
        targerPagerAdapter.setBmTarget(mTarget);
        // Tapping a page's value opens the objective dialog on the same target. The chosen target
        // goes to the activity, not to this fragment's field.
        targerPagerAdapter.setOnTargetListener(typeTarget -> {
            SeleccionObjetivoSesionDialogFragment seleccionObjetivoDialogFragment = SeleccionObjetivoSesionDialogFragment.newInstance();
            seleccionObjetivoDialogFragment.setTarget(mTarget);
            seleccionObjetivoDialogFragment.setFinishSeleccionListener(target -> {
                if(getActivity()!=null)((DALNONIXHomeActivity)getActivity()).refreshTarget(target);
            });
            // Without a fragment manager (detached fragment), the dialog is simply not shown.
            if(getFragmentManager()!=null) {
                seleccionObjetivoDialogFragment.show(getFragmentManager(), "SeleccionObjetivoSesionDialogFragment");
            }
        });
        seleccionTarget.setAdapter(targerPagerAdapter);

        // The listener is attached before the setCurrentItem calls below. So when the stored type
        // selects a page other than the current one, onPageSelected fires and re-sends the same
        // type to the activity.
        seleccionTarget.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page position maps to target type position + 1. Type 0 has no page.
                switch (position){
                    case 0:
                        mTarget.setType(BMTarget.TYPE_ERG);
                        break;
                    case 1:
                        mTarget.setType(BMTarget.TYPE_SLOPE);
                        break;
                    case 2:
                        mTarget.setType(BMTarget.TYPE_FREE);
                        break;
                }
                if(getActivity()!=null)((DALNONIXHomeActivity)getActivity()).refreshTarget(mTarget);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Moves the pager to the stored type. Any type not listed, such as TYPE_NONE, matches no
        // case and leaves the pager where it is.
        switch (mTarget.getType()){
            case BMTarget.TYPE_ERG:
                seleccionTarget.setCurrentItem(0);
                break;
            case BMTarget.TYPE_SLOPE:
                seleccionTarget.setCurrentItem(1);
                break;
            case BMTarget.TYPE_FREE:
                seleccionTarget.setCurrentItem(2);
                break;
        }


        kpisView.setClickListener(new KpisView.KpisClickListener() {
            @Override
            public void onClickListenerKpi(KpiView kpiView, int[] idsInVisibles) {
                // The dialog receives the tapped slot's indicator id and the idsInVisibles array
                // from the KpisView. Its result refreshes only the tapped KpiView, and only while
                // the fragment is still added.
                if(isAdded() && getFragmentManager()!=null) {
                    SeleccionIndicadorDialogFragment seleccionIndicadorDialogFragment = SeleccionIndicadorDialogFragment.newInstance(kpiView.getIndicator().getId(), idsInVisibles);
                    seleccionIndicadorDialogFragment.setIndicatorListener(bmIndicator -> {
                        if(isAdded()) {
                            kpiView.refreshData(bmIndicator);
                        }
                    });
                    seleccionIndicadorDialogFragment.show(getFragmentManager(), "SeleccionIndicadorDialogFragment");
                }
            }

            @Override
            public void onChangeIndicators(int typeKpi, BMIndicator bmIndicator) {
                // Saves the chosen indicator id for the slot that changed. An unknown slot saves
                // nothing but still triggers refreshDataSesion.
                switch (typeKpi) {
                    case KpisView.KPI_TOP:
                        UtilDalnonix.setIndicadorTop(getActivity(), bmIndicator.getId());
                        break;
                    case KpisView.KPI_LEFT:
                        UtilDalnonix.setIndicadorLeft(getActivity(), bmIndicator.getId());
                        break;
                    case KpisView.KPI_RIGHT:
                        UtilDalnonix.setIndicadorRight(getActivity(), bmIndicator.getId());
                        break;
                    case KpisView.KPI_BOTTOM:
                        UtilDalnonix.setIndicadorBottom(getActivity(), bmIndicator.getId());
                        break;
                }
                if(getActivity()!=null)((DALNONIXHomeActivity)getActivity()).refreshDataSesion();
            }
        });

        view.findViewById(R.id.flEnter).setOnClickListener(view1 -> {
            // Entering the session needs a connected device, and a trainer (type 3) unless the
            // target is free. Otherwise OK switches the activity to MODE_BUSQUEDA.
            if(((DALNONIXHomeActivity)getActivity()).getDalnonixSensorManager().getDevicesConnected().isEmpty()){
                AlertMsg.showAlert(null, getString(R.string.NO_SENSOR_SELECTED),0,
                        getString(R.string.OK),getString(R.string.CANCEL), (dialog, which) -> {
                            ((DALNONIXHomeActivity)getActivity()).setMode(Constants.MODE_BUSQUEDA);
                        },null,getActivity());
                return;
            }
            if(mTarget.getType()!=BMTarget.TYPE_FREE && !((DALNONIXHomeActivity)getActivity()).getDalnonixSensorManager().isDeviceTypeConected(3)){
                AlertMsg.showAlert(null,getString(R.string.NO_TRAINER_SELECTED),0,
                        getString(R.string.OK),getString(R.string.CANCEL), (dialog, which) -> {
                            ((DALNONIXHomeActivity)getActivity()).setMode(Constants.MODE_BUSQUEDA);
                        },null,getActivity());
                return;
            }

            // Each analytics call has its own try/catch, so a tracking failure never stops
            // setMode(MODE_ENTRENAMIENTO) below.
            try{
                // For a type not listed here, tipoObjetivo stays null and the event label becomes
                // "OBJETIVO: null".
                String tipoObjetivo =null;
                switch (mTarget.getType()){
                    case BMTarget.TYPE_NONE: tipoObjetivo = "NINGUNO"; break;
                    case BMTarget.TYPE_ERG: tipoObjetivo = "ERG"; break;
                    case BMTarget.TYPE_SLOPE: tipoObjetivo = "PENDIENTE"; break;
                    case BMTarget.TYPE_FREE: tipoObjetivo = "LIBRE"; break;
                }
                UtilAnalitycs.trackAction(getActivity(),"DALNONIX_SESION_CONFIG", "OBJETIVO: "+tipoObjetivo, "entrenamiento");
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                // Builds a pipe-joined list from the stored addresses, for example CSC and trainer
                // set with no HRS gives "CSC", then "CSC|ROLLER". With no address set, the label
                // reads "DISPOSITIVOS: null".
                String dispositivos = null;
                if(!TextUtils.isEmpty(UtilDalnonix.getCscAddress(getActivity()))){
                    dispositivos="CSC";
                }
                if(!TextUtils.isEmpty(UtilDalnonix.getHrsAddress(getActivity()))){
                    dispositivos=(TextUtils.isEmpty(dispositivos)? "" : dispositivos+"|")+"HRS";
                }
                if(!TextUtils.isEmpty(UtilDalnonix.getTrainerAddress(getActivity()))){
                    dispositivos=(TextUtils.isEmpty(dispositivos)? "" : dispositivos+"|")+"ROLLER";
                }
                UtilAnalitycs.trackAction(getActivity(),"DALNONIX_SESION_DEVICE", "DISPOSITIVOS: "+dispositivos, "entrenamiento");
            }catch (Exception e){
                e.printStackTrace();
            }
            ((DALNONIXHomeActivity)getActivity()).setMode(Constants.MODE_ENTRENAMIENTO);
        });

        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        kpisView.config(true);
        kpisView.loadIndicators(mUser);

        // Scanning is stopped before asking, and both fine and coarse location are requested under
        // the request code that onRequestPermissionsResult checks.
        if (getActivity()!=null && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ((DALNONIXHomeActivity)getActivity()).getDalnonixSensorManager().stopScanDevices();
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_CODE_ENABLE_PERMISSION_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code must match the one used in onViewCreated. Only the first result, fine
        // location, is checked.
        if(requestCode==Constants.REQUEST_CODE_ENABLE_PERMISSION_LOCATION && getActivity()!=null) {
            // An empty grantResults array, as when the request is interrupted, falls through with
            // nothing done.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                if (getActivity() != null) {
                    // With the permission granted but location services off, no scan starts. The
                    // dialog only offers to open the system location settings.
                    if (UtilSensors.isLocationEnable(getActivity())) {
                        ((DALNONIXHomeActivity)getActivity()).getDalnonixSensorManager().startScanDevices(getActivity());
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(true);
                        builder.setTitle(R.string.encender_location_title);
                        builder.setMessage(R.string.encender_location_descripcion);
                        builder.setNegativeButton(R.string.encender_location_cancel,
                                (dialog, which) -> dialog.dismiss());
                        builder.setPositiveButton(R.string.encender_location_aceptar,
                                (dialogInterface, i) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                        builder.show();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting on each resume keeps values from an earlier visit out of the KPIs.
        if(mRecord!=null){
            mRecord.init();
        }
        DALNONIXHomeActivity dalnonixHomeActivity = (DALNONIXHomeActivity) getActivity();
        if(dalnonixHomeActivity!=null) {
            dalnonixHomeActivity.settingMenuDispositivos();
            dalnonixHomeActivity.getToolbarView().setTitle(R.string.SESSION);
            dalnonixHomeActivity.getToolbarView().setNavigationIcon(R.drawable.ic_menu);
            dalnonixHomeActivity.getTabLayout().setVisibility(View.VISIBLE);
            // También al volver por el back stack de la búsqueda o del entrenamiento, que no pasa por setMode(1)
            dalnonixHomeActivity.setEnableNavegationMenu(true);
            // Ties the activity's tabs to this pager. Registering the listener routes the
            // activity's sensor events to this fragment while it is shown.
            dalnonixHomeActivity.getTabLayout().setupWithViewPager(seleccionTarget);
            dalnonixHomeActivity.setFragmentBindListener(fragmentBindListener);
        }
    }

    /**
     * Receives the activity's sensor and refresh callbacks. backPressed returns false for every
     * press.
     */
    private DALNONIXHomeActivity.FragmentBindListener fragmentBindListener = new DALNONIXHomeActivity.FragmentBindListener() {
        @Override
        public boolean backPressed() {return false;}

        @Override
        public void onDeviceFound(DalnonixDevice device) {
            // Auto-connects only devices the user owns whose status is 0. Each of sensor types 1
            // and 2 gets its own connectDevice call, so a device supporting both is connected
            // twice.
            if(UtilDalnonix.isDalnonixDeviceUser(getActivity(), device.getId())){
                if(device.getStatus()==0) {
                    if(device.supportTypeSensor(1)) {
                        ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().connectDevice(device, 1);
                    }
                    if(device.supportTypeSensor(2)) {
                        ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().connectDevice(device, 2);
                    }
                }
            }
        }

        @Override
        public void onDeviceConnected(DalnonixDevice device) {
            ((DALNONIXHomeActivity)getActivity()).settingMenuDispositivos();
            // Counts configured addresses (0 to 3) and stops scanning only when the connected
            // count equals it exactly. For example, trainer and HRS configured with two devices
            // connected stops the scan.
            int deviceConfigured = 0;
            if(UtilDalnonix.getTrainerAddress(getActivity())!=null){
                deviceConfigured++;
            }
            if(UtilDalnonix.getCscAddress(getActivity())!=null){
                deviceConfigured++;
            }
            if(UtilDalnonix.getHrsAddress(getActivity())!=null){
                deviceConfigured++;
            }
            //Si ya están conectados todos los dispositivos configurados, dejamos de buscar
            int deviceConnected = ((DALNONIXHomeActivity)getActivity()).getDalnonixSensorManager().getDevicesConnected().size();
            if(deviceConnected==deviceConfigured){
                ((DALNONIXHomeActivity)getActivity()).getDalnonixSensorManager().stopScanDevices();
            }
        }

        @Override
        public void onDeviceDisconnected(DalnonixDevice device) {
                ((DALNONIXHomeActivity)getActivity()).settingMenuDispositivos();
        }

        @Override
        public void onDeviceConnectionError(DalnonixDevice device) {
            // ponemos a cero los valores que aportaba el dispositivo
            switch (device.getType()){
                case 1:
                    onDataNumberReceived(1, 4, 0);
                    break;
                case 2:
                    onDataNumberReceived(2, 3, 0);
                    break;
                case 3:
                    onDataNumberReceived(3, 1, 0);
                    onDataNumberReceived(3, 4, 0);
                    onDataNumberReceived(3, 2, 0);
                    break;
                case 6:
                    onDataNumberReceived(6, 4, 0);
                    onDataNumberReceived(6, 2, 0);
                    break;
            }
            Log.e("DALNONIX_APP", "Dispositivo error de conexion!");
        }

        @Override
        public void onDataStringReceived(int typeDevice, int typeData, String data) {
        }

        @Override
        public void onDataNumberReceived(int typeDevice, int typeData, double data) {
            // Data type 1 writes power and type 3 writes heart rate with no source check, so the
            // last device to report wins.
            switch (typeData){
                case 1:
                    mRecord.getSample().setPower(data);
                    break;
                case 3:
                    mRecord.getSample().setHeartRate(data);
                    break;
                case 2:
                    // si hay trainer conectado tomamos de ahi el valor
                    if(typeDevice==3 || !ManagerDalnonixSensors.getInstance().isDeviceTypeConected(3))
                        mRecord.getSample().setSpeed(data);
                    break;
                case 4:
                    // si hay un dispositivo de tipo 1 o 6 conectado tomamos de ahi el valor
                    if(typeDevice==1 || typeDevice==6) {
                        mRecord.getSample().setCadence(data);
                    }else if(!ManagerDalnonixSensors.getInstance().isDeviceTypeConected(1)
                            && !ManagerDalnonixSensors.getInstance().isDeviceTypeConected(6)){
                        mRecord.getSample().setCadence(data);
                    }
                    break;
                case 5:
                    // si hay trainer conectado tomamos de ahi el valor
                    if(typeDevice==3 || !ManagerDalnonixSensors.getInstance().isDeviceTypeConected(3)) {
                        mRecord.setSampleDistance(data);
                        mRecord.incrementDistanceTotal();
                    }
                    break;
                case 10:
                    // Only a value of exactly 1 sets virtual speed to true; any other value sets
                    // false.
                    mRecord.getSample().setVirtualSpeed(data==1);
                    break;
            }
        }

        @Override
        public void onStartSearching() {
            // Callbacks can arrive while the fragment is detached, so the menu is refreshed only
            // when an activity is present.
            DALNONIXHomeActivity dalnonixHomeActivity = (DALNONIXHomeActivity) getActivity();
            if(dalnonixHomeActivity!=null)dalnonixHomeActivity.settingMenuDispositivos();
        }

        @Override
        public void onStopSearching() {
            DALNONIXHomeActivity dalnonixHomeActivity = (DALNONIXHomeActivity) getActivity();
            if(dalnonixHomeActivity!=null)dalnonixHomeActivity.settingMenuDispositivos();
        }

        @Override
        public void onRefreshUser(DalnonixUser user) {
            mUser=user;
            // A refreshed user reloads the KPI indicators, since they are loaded per user.
            kpisView.loadIndicators(mUser);
        }

        @Override
        public void onRefreshTarget(BMTarget target) {
            // Replaces the field so later page selections mutate the new target, and passes it to
            // the adapter for redrawing.
            mTarget=target;
            targerPagerAdapter.setBmTarget(target);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        UtilAnalitycs.trackSelectContent(getActivity(),"DALNONIX_SESION","Configurar sesion", "fragment");
        // Paired with stopRefreshingValues in onStop. A new Timer is created on each start without
        // cancelling a previous one, so this relies on onStart and onStop alternating.
        startRefreshingValues();
    }
    @Override
    public void onStop() {
        super.onStop();
        stopRefreshingValues();
    }

    private void startRefreshingValues() {
        mTimer = new Timer();
        // The task runs on the Timer's background thread, so KpisView is touched only through
        // runOnUiThread. The initial delay of 0 draws at once.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(getActivity()!=null) {
                    getActivity().runOnUiThread(() -> {
                        kpisView.loadRecord(mRecord);
                    });
                }
            }
        }, 0, TIME_TO_REFRESH_VALUES);
    }

    private void stopRefreshingValues() {
        if ( mTimer != null ) {
            mTimer.cancel();
            // Clearing the field makes a second stop call do nothing.
            mTimer = null;
        }
    }
}
