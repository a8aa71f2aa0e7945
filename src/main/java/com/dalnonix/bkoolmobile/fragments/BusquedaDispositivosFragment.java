/*
 * Shows the devices that the home activity's sensor manager finds, lays them out in fifteen fixed
 * slots, and lets the user pair, unpair or unlock one through a panel that slides up from below.
 * On view creation it copies the manager's current device list into devicesOnScreen. After that,
 * callbacks of fragmentBindListener, which onResume hands to the activity, add entries or update
 * their status. Each change redraws the slots from that ordered list, and tapping a slot opens the
 * panel for the view it holds. Every method assumes the host activity is a DALNONIXHomeActivity
 * and casts to it.
 */
package com.dalnonix.bkoolmobile.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.activities.DALNONIXHomeActivity;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.beans.Constants;
import com.dalnonix.bkoolmobile.fragments.dialogs.BusquedaDesbloqueoDialogFragment;
import com.dalnonix.bkoolmobile.general.UtilAnalitycs;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.bkoolmobile.navigation.BaseAnimationUtils;
import com.dalnonix.bkoolmobile.views.LinkDeviceView;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.sensors.ManagerDalnonixSensors;
import com.dalnonix.sensors.beans.DalnonixDevice;
import com.dalnonix.sensors.utils.UtilSensors;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento para buscar dispositivos
 */
public class BusquedaDispositivosFragment extends Fragment {

    public static final String TAG = "BusquedaDispositivosFragment";
    private ProgressBar linkLoader;
    private ImageView linkSearchAnimationImage, ivBluetoothAnt;
    private TextView tvSearchingDevices, tvDeviceTitle;
    private ImageButton ibLinkClose, ibReload;
    private RelativeLayout rlSelected;
    private Button bLink, bunlock;
    /**
     * Slots whose ids follow the pattern imageDevice1..imageDevice15. pintarDispositivos and
     * limpiarVistaDispositivos look them up again by name, so these fields only serve to attach
     * the click listener.
     */
    private FrameLayout imageDevice1, imageDevice2, imageDevice3, imageDevice4, imageDevice5, imageDevice6, imageDevice7, imageDevice8, imageDevice9, imageDevice10, imageDevice11, imageDevice12, imageDevice13, imageDevice14, imageDevice15;

    /**
     * View whose link panel is open or was last opened. It is set by a slot tap or by
     * configurarVistaEnlaceDispositivo, and read by the bLink handler, ocultarVistaEnlace and the
     * dataType 6 callback.
     */
    private LinkDeviceView linkDeviceSelected = null;
    /**
     * Ordered model of the slots: entry i is drawn in slot imageDevice(i+1). Entries past the
     * fifteenth stay in the list but are not drawn, though they still count in
     * stopAnimationLoader's label. iniciaBusquedaDispositivos clears it.
     */
    private List<LinkDeviceView> devicesOnScreen = new ArrayList<>();

    public BusquedaDispositivosFragment() {
    }


    public static BusquedaDispositivosFragment newInstance() {
        return new BusquedaDispositivosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the host window's background is changed; the check skips it when the fragment has
        // no activity or the activity has no window.
        if (getActivity() != null && getActivity().getWindow() != null)
            getActivity().getWindow().setBackgroundDrawableResource(R.color.blackA40);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_busqueda_dispositivos, container, false);

        linkLoader = (ProgressBar) rootView.findViewById(R.id.linkLoader);
        linkSearchAnimationImage = (ImageView) rootView.findViewById(R.id.linkSearchAnimationImage);
        tvSearchingDevices = (TextView) rootView.findViewById(R.id.tvSearchingDevices);
        ibLinkClose = (ImageButton) rootView.findViewById(R.id.ibLinkClose);
        rlSelected = (RelativeLayout) rootView.findViewById(R.id.rlSelected);
        tvDeviceTitle = (TextView) rootView.findViewById(R.id.tvDeviceTitle);
        ivBluetoothAnt = (ImageView) rootView.findViewById(R.id.ivBluetoothAnt);
        bLink = (Button) rootView.findViewById(R.id.bLink);
        bunlock = (Button) rootView.findViewById(R.id.bunlock);

        imageDevice1 = (FrameLayout) rootView.findViewById(R.id.imageDevice1);
        imageDevice2 = (FrameLayout) rootView.findViewById(R.id.imageDevice2);
        imageDevice3 = (FrameLayout) rootView.findViewById(R.id.imageDevice3);
        imageDevice4 = (FrameLayout) rootView.findViewById(R.id.imageDevice4);
        imageDevice5 = (FrameLayout) rootView.findViewById(R.id.imageDevice5);
        imageDevice6 = (FrameLayout) rootView.findViewById(R.id.imageDevice6);
        imageDevice7 = (FrameLayout) rootView.findViewById(R.id.imageDevice7);
        imageDevice8 = (FrameLayout) rootView.findViewById(R.id.imageDevice8);
        imageDevice9 = (FrameLayout) rootView.findViewById(R.id.imageDevice9);
        imageDevice10 = (FrameLayout) rootView.findViewById(R.id.imageDevice10);
        imageDevice11 = (FrameLayout) rootView.findViewById(R.id.imageDevice11);
        imageDevice12 = (FrameLayout) rootView.findViewById(R.id.imageDevice12);
        imageDevice13 = (FrameLayout) rootView.findViewById(R.id.imageDevice13);
        imageDevice14 = (FrameLayout) rootView.findViewById(R.id.imageDevice14);
        imageDevice15 = (FrameLayout) rootView.findViewById(R.id.imageDevice15);

        ibReload = (ImageButton) rootView.findViewById(R.id.ibReload);

        // All fifteen slots share one listener, which tells them apart by the clicked view itself.
        imageDevice1.setOnClickListener(onClickListenerDevice);
        imageDevice2.setOnClickListener(onClickListenerDevice);
        imageDevice3.setOnClickListener(onClickListenerDevice);
        imageDevice4.setOnClickListener(onClickListenerDevice);
        imageDevice5.setOnClickListener(onClickListenerDevice);
        imageDevice6.setOnClickListener(onClickListenerDevice);
        imageDevice7.setOnClickListener(onClickListenerDevice);
        imageDevice8.setOnClickListener(onClickListenerDevice);
        imageDevice9.setOnClickListener(onClickListenerDevice);
        imageDevice10.setOnClickListener(onClickListenerDevice);
        imageDevice11.setOnClickListener(onClickListenerDevice);
        imageDevice12.setOnClickListener(onClickListenerDevice);
        imageDevice13.setOnClickListener(onClickListenerDevice);
        imageDevice14.setOnClickListener(onClickListenerDevice);
        imageDevice15.setOnClickListener(onClickListenerDevice);

        // Reload starts a new search only when sensor type 1 is on. Otherwise a snackbar offers
        // the system Bluetooth-enable request, whose answer comes back through onActivityResult.
        ibReload.setOnClickListener(clickedView -> {

            if (!UtilSensors.isSensorOn(getActivity(), 1)) {

                Snackbar.make(rlSelected , R.string.WARNING_BLE, Snackbar.LENGTH_LONG)
                        .setAction(R.string.WARNING_BLE_ACTION, view -> {

                            // Checked again at tap time, because the state may have changed while
                            // the snackbar was showing.
                            if (!UtilSensors.isSensorOn(getActivity(), 1)) {

                                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // The request code must match the case handled in
                                // onActivityResult.
                                startActivityForResult(enableBTIntent, Constants.REQUEST_CODE_ENABLE_BLUETOOTH);
                            }
                        })
                        .show();
            } else {
                iniciaBusquedaDispositivos();
            }
        });

        ibLinkClose.setOnClickListener(clickedView -> ocultarVistaEnlace());

        // The action follows isLinked, matching the PAIR/UNPAIR label set in
        // configurarVistaEnlaceDispositivo, and the panel is always hidden afterwards.
        bLink.setOnClickListener(clickedView -> {

            if (linkDeviceSelected.isLinked()) {
                disconnectLinkDevice(linkDeviceSelected);
            } else {
                connectLinkDevice(linkDeviceSelected);
            }

            ocultarVistaEnlace();
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Results the manager already holds are drawn first, so reopening the screen mid-search or
        // after a search shows them. The loader then follows the manager's isSearching flag.
        super.onViewCreated(view, savedInstanceState);

        // Obtenemos los dispositivos que estan buscando el DALNONIX - Son los ENCONTRADOS
        actualizaDispositivosEncontrados();

        // Si se esta realizando una busqueda se arranca el animador
        if (((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().isSearching()) {
            startAnimationLoader();
        } else
            stopAnimationLoader();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the enable-Bluetooth request is handled; other request codes fall through. A
        // refusal shows the same snackbar again, so the user can retry.
        switch (requestCode) {

            case Constants.REQUEST_CODE_ENABLE_BLUETOOTH:
                if (resultCode == Activity.RESULT_OK)
                    iniciaBusquedaDispositivos();
                else
                    Snackbar.make(rlSelected , R.string.WARNING_BLE, Snackbar.LENGTH_LONG)
                            .setAction(R.string.WARNING_BLE_ACTION, view -> {
                                if (!UtilSensors.isSensorOn(getActivity(), 1)) {
                                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBTIntent, Constants.REQUEST_CODE_ENABLE_BLUETOOTH);
                                }
                            })
                            .show();
                break;
        }
    }

    /**
     * Obtenemos los dispositivos que el DALNONIXSensorManager ha encontrado
     */
    private void actualizaDispositivosEncontrados() {

        // Synchronizing on the manager's list object keeps any code that also locks it from
        // changing it during the loop.
        synchronized (((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().getDevices()) {

            List<DalnonixDevice> devices = ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().getDevices();

            if (devices != null) {

                // Each added device triggers a full redraw in agregaDispositivo, so N devices
                // cause N redraws.
                for (DalnonixDevice device : devices) {
                    // Type 0 devices are not shown in the search, as in onDeviceFound.
                    if (device.getType() != 0) {
                        agregaDispositivo(device);
                    }
                }
            }
        }
    }

    /**
     * Agrega el dispositivo a pintar y lo pinta
     *
     * @param device Dispositivo
     */
    private void agregaDispositivo(DalnonixDevice device) {

        // A fresh view is built up front but kept only when no on-screen entry matches.
        LinkDeviceView d = new LinkDeviceView(getActivity());
        d.setDevice(device);

        // Devices are matched with equals, and pos ends as the index of the match. A known device
        // keeps its slot position and only gets the new DalnonixDevice. A new device is appended, so
        // it appears after the existing ones.
        boolean isFound = false;
        int pos = -1;
        for (LinkDeviceView linkDeviceView : devicesOnScreen) {
            pos++;
            if (linkDeviceView.getDevice().equals(device)) {

                isFound = true;
                break;
            }
        }

        // Example: if the list holds views for A and B and the incoming device equals B, pos ends
        // at 1 and only B's view gets the new object; an unknown C is appended as the third entry.
        if (!isFound)
            devicesOnScreen.add(d);
        else
            devicesOnScreen.get(pos).setDevice(device);

        // Actualizamos vista de dispositivos
        pintarDispositivos();
    }


    /**
     * Redraws every slot from devicesOnScreen. Ids are resolved by name at run time, and any
     * exception is printed and swallowed.
     */
    private void pintarDispositivos() {

        try {

            View aRootView = getView();

            if (aRootView != null) {

                // Slots must be emptied first: a view that still has a parent cannot be added to
                // another slot, since Android's addView throws on such a child.
                limpiarVistaDispositivos(aRootView);

                int cont = 0;

                for (LinkDeviceView d : devicesOnScreen) {

                    cont++;

                    String sImageView = "imageDevice" + cont;
                    FrameLayout frameLayout = ((FrameLayout) aRootView.findViewById(getResources().getIdentifier(sImageView, "id", getActivity().getPackageName())));

                    if (frameLayout != null)
                        frameLayout.addView(d);

                    // Refreshes the view from its device state once it is attached. This runs even
                    // when no slot was found for it.
                    d.refreshState();

                    // Example: with 17 entries, entries 1 to 15 go to slots 1 to 15 and the loop
                    // stops, so the last two are never drawn.
                    if (cont == 15)
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inicio de busqueda de dispositivos
     */
    private void iniciaBusquedaDispositivos() {

        if (getActivity() != null) {

            // A scan starts only when UtilSensors reports location enabled. Otherwise a dialog
            // offers the system location settings, and returning from them does not restart the
            // search; the user has to press reload.
            if (UtilSensors.isLocationEnable(getActivity())) {

                // Old results are dropped and the panel hidden before scanning, so new finds are
                // not mixed with stale slots. The loader starts before the scan call.
                ocultarVistaEnlace();
                devicesOnScreen.clear();

                View aRootView = getView();

                if (aRootView != null) {
                    this.limpiarVistaDispositivos(aRootView);
                }

                startAnimationLoader();

                // ATENCION - ESTE ES EL INICIO DEL PROCESO REAL DE BUSQUEDA DE DISPOSITIVOS
                ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().startScanDevices(getActivity());

            } else {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

                alertBuilder.setCancelable(true);
                alertBuilder.setTitle(R.string.encender_location_title);
                alertBuilder.setMessage(R.string.encender_location_descripcion);

                alertBuilder.setNegativeButton(R.string.encender_location_cancel, (dialog, which) -> dialog.dismiss());
                alertBuilder.setPositiveButton(R.string.encender_location_aceptar, (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));

                alertBuilder.show();
            }
        }
    }

    /**
     * Limpiar vista de dispositivos
     *
     * @param rootView Vista padre
     */
    private void limpiarVistaDispositivos(View rootView) {

        try {

            // i runs from 1 to 15 inclusive, one pass per slot.
            for (int i = 1; i < 16; i++) {

                String sImageView = "imageDevice" + i;

                FrameLayout frameLayout = ((FrameLayout) rootView.findViewById(getResources().getIdentifier(sImageView, "id", getActivity().getPackageName())));

                if (frameLayout != null && frameLayout.getChildCount() != 0) {
                    frameLayout.removeAllViews();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Animacion cargando
     */
    protected void startAnimationLoader() {

        // Reload is hidden while searching; stopAnimationLoader shows it again.
        ibReload.setVisibility(View.INVISIBLE);

        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        linkLoader.setAnimation(rotation);
        linkLoader.setVisibility(View.VISIBLE);

        linkSearchAnimationImage.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.searching);
        linkSearchAnimationImage.startAnimation(anim);

        tvSearchingDevices.setText(getString(R.string.SEARCHING_DEVICES));
    }

    /**
     * Muestra el fin de la busqueda y quita la animacion de cargando
     */
    protected void stopAnimationLoader() {

        ibReload.setVisibility(View.VISIBLE);

        linkSearchAnimationImage.setVisibility(View.INVISIBLE);
        linkSearchAnimationImage.clearAnimation();

        linkLoader.clearAnimation();
        linkLoader.setVisibility(View.GONE);

        // Label by list size: 0 gives DEVICES_FOUND_NONE, 1 gives DEVICE_FOUND, and 4 gives
        // DEVICES_FOUND with %%COUNT%% replaced by "4".
        switch (devicesOnScreen.size()) {

            case 0:
                tvSearchingDevices.setText(getString(R.string.DEVICES_FOUND_NONE));
                break;

            case 1:
                tvSearchingDevices.setText(getString(R.string.DEVICE_FOUND));
                break;

            default:
                tvSearchingDevices.setText(getString(R.string.DEVICES_FOUND).replace("%%COUNT%%", String.valueOf(devicesOnScreen.size())));
                break;
        }
    }

    /**
     * Oculta el panel de enlace de dispositivo
     */
    private void ocultarVistaEnlace() {

        // The panel is only translated down by its own height. It is neither set to GONE nor is
        // linkDeviceSelected cleared, so later code can still read the last selection.
        if (linkDeviceSelected != null) {

            linkDeviceSelected.setSelected(false);
            linkDeviceSelected.refreshState();

            BaseAnimationUtils.runTranslateY(rlSelected, rlSelected.getHeight()).execute();
        }
    }

    // region PROPIEDADES

    /**
     * Configura la vista para vincular dispositivos
     *
     * @param linkDeviceView linkDevice
     */
    private void configurarVistaEnlaceDispositivo(LinkDeviceView linkDeviceView) {

        // A view without a device opens nothing. For status 1 no panel opens: the tap disconnects
        // the device at once.
        DalnonixDevice device = linkDeviceView.getDevice();
        if (device == null) {
            return;
        }

        if (device.getStatus() == 1) {

            ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().disconnectDevice(linkDeviceView.getDevice());
        } else {

            String deviceName;

            // Devices supporting sensor type 1 get a two-line title, e.g. "Name\n(address)", and
            // the Bluetooth icon. Others get only the type 2 name and the ANT icon.
            if (device.supportTypeSensor(1)) {

                deviceName = ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().getName(device, 1) + "\n(" + ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().getAddress(device, 1) + ")";

                ivBluetoothAnt.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.link_ico_bluetooth, null));

            } else {

                deviceName = ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().getName(device, 2);

                ivBluetoothAnt.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.link_ico_ant, null));
            }

            // Si es roller bloqueado, añadimos un boton para desbloquear
            if ((linkDeviceView.getDevice().getType() == 3) && (device.getStatus() == 2) && (ManagerDalnonixSensors.getInstance().getIdHardware(linkDeviceView.getDevice()) > 23)) {
                bunlock.setVisibility(View.VISIBLE);
                bunlock.setOnClickListener(clickedView -> {
                    if (ManagerDalnonixSensors.getInstance().getIdHardware(linkDeviceView.getDevice()) > 23) {
                        dialogFragment = new BusquedaDesbloqueoDialogFragment();
                        dialogFragment.setBusquedaDesbloqueoListener(() -> {
                            // Desconectamos el rodillo y reiniciamos la busqueda
                            ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().disconnectDevice(device);
                            ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().stopScanDevices();
                            iniciaBusquedaDispositivos();
                        });
                        dialogFragment.show(getFragmentManager(), "BusquedaDesbloqueoDialogFragment");
                        ocultarVistaEnlace();
                    }
                });
            } else {
                bunlock.setVisibility(View.GONE);
            }

            // isEmpty also treats null as empty. The type 1 title always contains "\n(", so this
            // fallback to DESCONOCIDO can only apply to the type 2 name.
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = getResources().getString(R.string.DESCONOCIDO);
            }

            tvDeviceTitle.setText(deviceName);

            if (linkDeviceView.isLinked()) {
                bLink.setText(getResources().getString(R.string.UNPAIR));
            } else {
                bLink.setText(getResources().getString(R.string.PAIR));
            }

            // The reference must be stored before mostrarCapaEnlace, which dereferences it.
            this.linkDeviceSelected = linkDeviceView;

            mostrarCapaEnlace();
        }
    }

    /**
     * Muestra el panel de vinculacion
     */
    private void mostrarCapaEnlace() {

        // The view is marked selected, then the panel is made visible and slides from its own
        // height up to 0.
        this.linkDeviceSelected.setSelected(true);
        this.linkDeviceSelected.refreshState();

        this.rlSelected.setVisibility(View.VISIBLE);
        BaseAnimationUtils.runTranslateY(rlSelected, rlSelected.getHeight(), 0).execute();
    }

    /**
     * Enlazar dispositivo
     *
     * @param linkDevice Link device
     */
    private void connectLinkDevice(LinkDeviceView linkDevice) {

        // Sensor type 1 is preferred when supported, otherwise type 2. Exceptions from the manager
        // are printed and the connect is dropped.
        DALNONIXHomeActivity activity = (DALNONIXHomeActivity) getActivity();

        if (activity != null && linkDevice != null && linkDevice.getDevice() != null) {
            try {
                // Se conecta por BLE si el dispositivo lo soporta, si no por ANT
                if (linkDevice.getDevice().supportTypeSensor(1)) {
                    activity.getDalnonixSensorManager().connectDevice(linkDevice.getDevice(), 1);
                } else {
                    activity.getDalnonixSensorManager().connectDevice(linkDevice.getDevice(), 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Desenlazar dispositivo
     *
     * @param linkDevice Link device
     */
    private void disconnectLinkDevice(LinkDeviceView linkDevice) {

        // After disconnecting, the stored address that matches the device type is cleared: types
        // 1, 4 and 6 clear the CSC address, 2 the HRS address, and 3 and 5 the trainer address.
        // Other types clear none. The activity then refreshes its session data.
        DALNONIXHomeActivity activity = (DALNONIXHomeActivity) getActivity();

        if (activity != null) {

            activity.getDalnonixSensorManager().disconnectDevice(linkDevice.getDevice());

            switch (linkDevice.getDevice().getType()) {

                case 1:
                case 4:
                case 6:
                    UtilDalnonix.setCscAddress(getActivity(), null);
                    break;

                case 2:
                    UtilDalnonix.setHrsAddress(getActivity(), null);
                    break;

                case 3:
                case 5:
                    UtilDalnonix.setTrainerAddress(getActivity(), null);
                    break;
            }

            activity.refreshDataSesion();
        }
    }

    // endregion

    /**
     * Listener del click del dispositivo
     */
    private View.OnClickListener onClickListenerDevice = clickedView -> {

        // Si la vista no tiene ningun dispositivo entonces no es seleccionable
        if (clickedView.getTag() != null) {

            // A slot without a tag is ignored. Any open selection is closed first, so only one
            // view is marked selected. Child 0 is the LinkDeviceView that pintarDispositivos
            // added; an empty slot yields null and opens nothing.
            FrameLayout frameLayout = ((FrameLayout) clickedView);

            if (linkDeviceSelected != null)
                ocultarVistaEnlace();

            linkDeviceSelected = (LinkDeviceView) frameLayout.getChildAt(0);

            if (linkDeviceSelected != null) {
                configurarVistaEnlaceDispositivo(linkDeviceSelected);
            }
        }
    };

    // Dialog para resetear el roller
    private BusquedaDesbloqueoDialogFragment dialogFragment = null;

    // region LISTENER

    private DALNONIXHomeActivity.FragmentBindListener fragmentBindListener = new DALNONIXHomeActivity.FragmentBindListener() {

        // Adding is posted to the UI thread, while the auto-connect below runs on the calling
        // thread. A device registered to the user whose status is 0 is connected on every sensor
        // type it supports, on both if it supports both.
        @Override
        public void onDeviceFound(DalnonixDevice device) {

            Log.d("DALNONIX_APP", "BUSQUEDA - Dispositivo encontrado: " + device.getId());

            // FILTRAMOS LOS DISPOSITIVOS QUE NO SE MUESTRAN EN LA BUSQUEDA DE DISPOSITIVOS
            if (device.getType() != 0) {

                // The views are built on the UI thread, as in the other callbacks.
                getActivity().runOnUiThread(() -> agregaDispositivo(device));

                if (UtilDalnonix.isDalnonixDeviceUser(BusquedaDispositivosFragment.this.getActivity(), device.getId())) {

                    if (device.getStatus() == 0) {

                        if (device.supportTypeSensor(1)) {
                            ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().connectDevice(device, 1);
                        }

                        if (device.supportTypeSensor(2)) {
                            ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().connectDevice(device, 2);
                        }
                    }
                }
            }
        }

        @Override
        public void onDeviceConnected(final DalnonixDevice device) {

            Log.d("DALNONIX_APP", "BUSQUEDA - Dispositivo conectado: " + device.getId());

            // Only the status is copied onto the device object held on screen, followed by a view
            // refresh. A device not yet shown is added as a new entry.
            getActivity().runOnUiThread(() -> {

                boolean isFound = false;

                for (LinkDeviceView linkDeviceView : devicesOnScreen) {

                    if (linkDeviceView.getDevice().equals(device)) {

                        linkDeviceView.getDevice().setStatus(device.getStatus());
                        linkDeviceView.refreshState();

                        isFound = true;
                        break;
                    }
                }

                if (!isFound)
                    agregaDispositivo(device);
            });
        }

        @Override
        public void onDeviceConnectionError(final DalnonixDevice device) {

            Log.d("DALNONIX_APP", "BUSQUEDA - Dispositivo con error de conexion: " + device.getId());

            // Same update as for a connection: status copied in place, or the device added when
            // absent.
            getActivity().runOnUiThread(() -> {

                boolean isFound = false;

                for (LinkDeviceView linkDeviceView : devicesOnScreen) {

                    if (linkDeviceView.getDevice().equals(device)) {

                        linkDeviceView.getDevice().setStatus(device.getStatus());
                        linkDeviceView.refreshState();

                        isFound = true;
                        break;
                    }
                }

                if (!isFound)
                    agregaDispositivo(device);
            });
        }

        @Override
        public void onDeviceDisconnected(final DalnonixDevice device) {

            Log.d("DALNONIX_APP", "BUSQUEDA - Dispositivo desconectado: " + device.getId());

            // Unlike the connect and error callbacks, an unknown device is not added here.
            getActivity().runOnUiThread(() -> {

                for (LinkDeviceView linkDeviceView : devicesOnScreen) {

                    if (linkDeviceView.getDevice().equals(device)) {

                        linkDeviceView.getDevice().setStatus(device.getStatus());
                        linkDeviceView.refreshState();

                        break;
                    }
                }
            });
        }

        @Override
        public void onDataNumberReceived(int typeSensor, int dataType, double data) {

            // dataType 1 reaches the unlock dialog only while it is visible; other dataTypes for
            // typeSensor 3 other than 6 are ignored.
            if (typeSensor == 3) {
                if (dataType == 1) {
                    if (dialogFragment != null && dialogFragment.isVisible()) {
                        dialogFragment.setDatoRodilloRecibido();
                    }
                } else if (dataType == 6) {

                    // For dataType 6, the last connected device of type 3 is used. The link panel
                    // of the on-screen selection is reopened only if that device is the one
                    // currently selected.
                    LinkDeviceView linkDeviceView = null;
                    // The temporary LinkDeviceView only wraps the device for comparison and is
                    // never drawn.
                    List<DalnonixDevice> deviceList = ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().getDevicesConnected();
                    for (DalnonixDevice device : deviceList) {
                        if (device.getType() == 3) {
                            linkDeviceView = new LinkDeviceView(getActivity());
                            linkDeviceView.setDevice(device);
                        }
                    }
                    if (linkDeviceView != null && linkDeviceSelected != null && linkDeviceSelected.getDevice().equals(linkDeviceView.getDevice())) {

                        // Rebuilds the panel from the selected view's current device state on the
                        // UI thread.
                        getActivity().runOnUiThread(() -> {
                            configurarVistaEnlaceDispositivo(linkDeviceSelected);
                            mostrarCapaEnlace();
                        });
                    } else {
                        Log.e("DALNONIX_APP", "No se ha encontrado el ROLLER para sacar la capa de vinculacion");
                    }
                }
            }
        }

        @Override
        public void onDataStringReceived(int typeSensor, int dataType, String data) {
        }

        @Override
        public void onRefreshTarget(BMTarget bmTarget) {
            Log.d("DALNONIX_APP", "BUSQUEDA - Se refrescan los datos del objetivo");
        }

        @Override
        public void onRefreshUser(DalnonixUser user) {
            Log.d("DALNONIX_APP", "BUSQUEDA - Se refrescan los datos del usuario");
        }

        @Override
        public void onStartSearching() {
            Log.d("DALNONIX_APP", "BUSQUEDA - Se inicia la busqueda");
        }

        @Override
        public void onStopSearching() {
            Log.d("DALNONIX_APP", "BUSQUEDA - Se para la busqueda");

            // When the search ends, the loader is switched off and the count label set on the UI
            // thread.
            getActivity().runOnUiThread(BusquedaDispositivosFragment.this::stopAnimationLoader);
        }

        @Override
        public boolean backPressed() {

            Log.d("DALNONIX_APP", "BUSQUEDA - Backpress");
            return false;
        }
    };

    // endregion

    // region Analytics

    /**
     * Registra la seleccion de contenido en analitica
     */
    @Override
    public void onStart() {

        super.onStart();
        UtilAnalitycs.trackSelectContent(getActivity(), "DALNONIX_BUSQUEDA", "Buscar dispositivos", "fragment");
    }

    // endregion

    @Override
    public void onResume() {
        super.onResume();

        // The listener handed to the activity here is what routes manager callbacks into this
        // fragment. onPause re-enables the navigation menu but leaves the listener in place.
        DALNONIXHomeActivity activity = (DALNONIXHomeActivity) getActivity();
        activity.hideMenuDispositivos();
        activity.getToolbarView().setTitle(R.string.LINK_DEVICES);
        activity.getToolbarView().setNavigationIcon(R.drawable.ic_arrow_back);
        activity.setEnableNavegationMenu(false);
        activity.setFragmentBindListener(fragmentBindListener);
    }

    @Override
    public void onPause() {

        ((DALNONIXHomeActivity) getActivity()).setEnableNavegationMenu(true);
        // The menu is re-enabled before the superclass pause runs.
        super.onPause();
    }
}
