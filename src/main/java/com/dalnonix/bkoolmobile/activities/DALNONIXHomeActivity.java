/*
 * Runs the app's whole screen flow in one activity, swapping fragments into a single container
 * according to a mode number passed to setMode. It opens in registration mode. When the
 * registration module reports a login, it loads the user and their stored target, rebuilds the
 * drawer header, switches to configuration mode, sets up the shared sensor manager, registers a
 * Bluetooth state receiver and asks for Bluetooth or location when needed. Scan, connection and
 * data callbacks from the sensor manager go only to the fragment that last called
 * setFragmentBindListener. Each mode change clears that listener, so every new fragment must
 * register again to receive events.
 */
package com.dalnonix.bkoolmobile.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.activities.preferencias.DALNONIXPreferenciasActivity;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.beans.Constants;
import com.dalnonix.bkoolmobile.data.servicios.ManagerDalnonixData;
import com.dalnonix.bkoolmobile.fragments.BusquedaDispositivosFragment;
import com.dalnonix.bkoolmobile.fragments.ConfiguracionEntrenamientoFragment;
import com.dalnonix.bkoolmobile.fragments.EntrenamientoFragment;
import com.dalnonix.bkoolmobile.general.UtilAnalitycs;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.registrousuarios.ManagerDalnonixRegistroUsuarios;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;
import com.dalnonix.registrousuarios.utils.DalnonixUtils;
import com.dalnonix.registrousuarios.view.NavegacionHeaderViewDalnonix;
import com.dalnonix.sensors.ManagerDalnonixSensors;
import com.dalnonix.sensors.beans.DalnonixDevice;
import com.dalnonix.sensors.utils.UtilSensors;

public class DALNONIXHomeActivity extends AppCompatActivity {

	/**
	 * Callback contract for the fragment shown in the container, which receives the relayed sensor
	 * events and user or target refreshes. backPressed returns true when the fragment consumed the
	 * back press, so the activity does not pop anything.
	 */
	public interface FragmentBindListener {

		boolean backPressed();

		void onDeviceFound(DalnonixDevice device);

		void onDeviceConnected(DalnonixDevice device);

		void onDeviceDisconnected(DalnonixDevice device);

		void onDeviceConnectionError(DalnonixDevice device);

		void onDataNumberReceived(int channel, int field, double value);

		void onDataStringReceived(int channel, int field, String value);

		void onStartSearching();

		void onStopSearching();

		void onRefreshUser(DalnonixUser user);

		void onRefreshTarget(BMTarget target);
	}

	private Toolbar toolbarView;
	private DrawerLayout drawerLayout;
	private TabLayout tabLayout;
	private NavigationView navegacionMenu;
	/**
	 * Holds the options menu only after onCreateOptionsMenu has run; until then it is null and the
	 * menu helpers do nothing.
	 */
	private Menu menuDispositivos;
	/**
	 * Created in onCreate but registered only from the login callback, which is why onDestroy
	 * guards its unregistration.
	 */
	private BroadcastReceiver receiverBTStatus;
	private DalnonixUser dalnonixUser;
	private ManagerDalnonixSensors dalnonixSensorManager;
	/**
	 * Session target for the logged user, loaded on login and replaced by refreshTarget with
	 * whatever storage returns.
	 */
	private BMTarget mTarget;
	/**
	 * At most one fragment receives events at a time; setMode resets this to null, and each relay
	 * checks it for null before calling.
	 */
	private FragmentBindListener fragmentBindListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver reacts only to completed transitions that carry both state extras:
		// TURNING_ON to ON, and TURNING_OFF to OFF. Intermediate states are logged and otherwise
		// ignored.
		receiverBTStatus = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()) && intent.getExtras() != null) {
					Log.d("DALNONIX_APP", intent.getAction() + " - STATE: " + intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE) + " PREVIUS STATE: " + intent.getExtras().getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE));
					// Scanning restarts here only when the sensor manager already exists, which is
					// after login or after getDalnonixSensorManager. A switch from TURNING_ON to
					// ON before then is only logged.
					if (dalnonixSensorManager != null && intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_ON && intent.getExtras().getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE) == BluetoothAdapter.STATE_TURNING_ON) {
						// Scanning needs location enabled. Without it, a cancelable dialog offers
						// to open the system location settings, and no scan is started from this
						// branch.
						if (UtilSensors.isLocationEnable(DALNONIXHomeActivity.this)) {
							dalnonixSensorManager.startScanDevices(DALNONIXHomeActivity.this);
						} else {
							AlertDialog.Builder dialog = new AlertDialog.Builder(DALNONIXHomeActivity.this);
							dialog.setCancelable(true);
							dialog.setTitle(R.string.encender_location_title);
							dialog.setMessage(R.string.encender_location_descripcion);
							dialog.setNegativeButton(R.string.encender_location_cancel, (dialogInterface, which) -> dialogInterface.dismiss());
							dialog.setPositiveButton(R.string.encender_location_aceptar, (dialogInterface, which) -> {
								Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(myIntent);
							});
							dialog.show();
						}
					} else if (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_OFF && intent.getExtras().getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE) == BluetoothAdapter.STATE_TURNING_OFF) {
						// After Bluetooth turns off, a long snackbar offers to request enabling it
						// again. This branch does not depend on the sensor manager existing.
						Snackbar.make(toolbarView, R.string.WARNING_BLE, Snackbar.LENGTH_LONG)
								.setAction(R.string.WARNING_BLE_ACTION, view -> {
									// Checked again inside the action because the state may have
									// changed while the snackbar was showing, so no enable request
									// is sent for a sensor that is already on.
									if (!UtilSensors.isSensorOn(getApplicationContext(), 1)) {
										Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
										// The request code is handled in onActivityResult. The
										// same code must be used everywhere the enable request is
										// started.
										startActivityForResult(enableBtIntent, Constants.REQUEST_CODE_ENABLE_BLUETOOTH);
									}
								}).show();
					}
				}
			}
		};

		setContentView(R.layout.activity_home);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navegacionMenu = (NavigationView) findViewById(R.id.navegacion_menu);
		toolbarView = (Toolbar) findViewById(R.id.toolbarView);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		// The toolbar is padded at the top by the status bar height, so its content sits below the
		// status bar.
		toolbarView.setBackgroundResource(R.color.grayActionbar);
		toolbarView.setTitleTextColor(ActivityCompat.getColor(this, R.color.white));
		toolbarView.setPadding(0, DalnonixUtils.getStatusBarHeight(this), 0, 0);
		
		setSupportActionBar(toolbarView);

        // The three tabs are shown only in configuration mode; every other mode hides the tab
        // layout.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ERG));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.SLOPE));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.FREE));
        drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.blackA40));
        // The environment flag is set before the login listener is attached and before
        // setMode(MODE_REGISTRO) starts registration.
        ManagerDalnonixRegistroUsuarios.getInstance(this).setEntornoDesarrollo(getResources().getBoolean(R.bool.entorno_desarrollo));
        ManagerDalnonixRegistroUsuarios.getInstance(this).setOnRegisterUsuarioListener(new ManagerDalnonixRegistroUsuarios.OnRegisterUsuarioListener() {
            @Override
            public void onUserLogin() {
                // The user is read again from storage on every login callback, so a new login
                // replaces the previous user's data in this activity.
                dalnonixUser = ManagerDalnonixDataRegistro.getInstance(DALNONIXHomeActivity.this).obtenerUsuarioLogado();
                if (dalnonixUser != null) {
                    // When nothing is stored for this user, a blank target is used. Unlike
                    // getTarget's fallback, it gets no ERG type.
                    mTarget = ManagerDalnonixData.getInstance(DALNONIXHomeActivity.this).obtenerObjetivoSesion(dalnonixUser.getId());
                    if (mTarget == null) {
                        mTarget = new BMTarget();
                    }
                    NavegacionHeaderViewDalnonix navegacionHeader = new NavegacionHeaderViewDalnonix(DALNONIXHomeActivity.this);
                    navegacionHeader.setUserNameDalnonix(dalnonixUser.getUsername());
                    navegacionHeader.setUserCountryDalnonix(dalnonixUser.getCountry());
                    navegacionHeader.setUserAvatarDalnonix("http://" + dalnonixUser.getAvatarUrl(), "MALE".equals(dalnonixUser.getGender()));
                    navegacionHeader.setUserLevelDalnonix(dalnonixUser.getLevel());
                    // The header of the previous user is replaced, so repeated logins do not
                    // stack headers in the drawer.
                    if (navegacionMenu.getHeaderCount() > 0) {
                        navegacionMenu.removeHeaderView(navegacionMenu.getHeaderView(0));
                    }
                    navegacionMenu.addHeaderView(navegacionHeader);
                    // The screen switches to configuration before the sensor setup below. Any
                    // relay that arrives now reaches the new fragment only if that fragment has
                    // registered itself.
                    setMode(Constants.MODE_CONFIGURACION);

                    // BLE
                    dalnonixSensorManager = ManagerDalnonixSensors.getInstance();
                    dalnonixSensorManager.setFoundDfuDevices(false);
                    dalnonixSensorManager.setOnScanListener(onScanListener);
                    dalnonixSensorManager.setOnDevicesListener(onDevicesListener);
                    // Only a failure to register sensor 1 is reported to the user; the result for
                    // sensor 2 is not checked.
                    if (!dalnonixSensorManager.registerSensor(getApplicationContext(), 1)) {
                        Snackbar.make(toolbarView, R.string.ERROR_BLE_NO_EXISTS, Snackbar.LENGTH_LONG).show();
                    }
                    dalnonixSensorManager.registerSensor(getApplicationContext(), 2);

                    // BROADCAST RECEIVER
                    registerReceiver(receiverBTStatus, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

                    // ACTIVAR BLUETOOTH
                    if (dalnonixSensorManager != null) {
                        if (!UtilSensors.isSensorOn(getApplicationContext(), 1)) {
                            Snackbar.make(toolbarView, R.string.WARNING_BLE, Snackbar.LENGTH_LONG)
                                .setAction(R.string.WARNING_BLE_ACTION, view -> {
                                            if (!UtilSensors.isSensorOn(getApplicationContext(), 1)) {
                                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                startActivityForResult(enableBtIntent, Constants.REQUEST_CODE_ENABLE_BLUETOOTH);
                                            }
                                    }).show();
                            } else {
                                if (UtilSensors.isLocationEnable(DALNONIXHomeActivity.this)) {
                                    dalnonixSensorManager.startScanDevices(DALNONIXHomeActivity.this);
                                } else {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(DALNONIXHomeActivity.this);
                                    dialog.setCancelable(true);
                                    dialog.setTitle(R.string.encender_location_title);
                                    dialog.setMessage(R.string.encender_location_descripcion);
                                    dialog.setNegativeButton(R.string.encender_location_cancel, (dialogInterface, which) -> dialogInterface.dismiss());
                                    dialog.setPositiveButton(R.string.encender_location_aceptar, (dialogInterface, which) -> {
                                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(myIntent);
                                    });
                                    dialog.show();
                                }
                            }
                        }
                    } else {
                        // Runs when the login callback finds no stored user, and closes the
                        // session instead of leaving a half-initialised screen.
                        ManagerDalnonixRegistroUsuarios.getInstance(DALNONIXHomeActivity.this).cerrarSesion();
                    }
                }

            @Override
            public void onUserLogout() {
                setMode(Constants.MODE_REGISTRO);
            }
        });

			// DEFINICIÓN ACCION PARA CADA TIPO DE ITEM DEL MENU DE NAVEGACIÓN
		navegacionMenu.setNavigationItemSelectedListener(menuItem -> {
			switch (menuItem.getItemId()) {
				case R.id.navegacion_cerrar_sesion:
					drawerLayout.closeDrawers();
					UtilAnalitycs.trackAction(this, "DALNONIX_PREFERENCIAS", "CERRAR SESION", "user");
					// Logout goes through the registration module; the return to registration mode
					// comes through onUserLogout.
					ManagerDalnonixRegistroUsuarios.getInstance(DALNONIXHomeActivity.this).cerrarSesion();
					return true;

				case R.id.navegacion_compartir:
					drawerLayout.closeDrawers();
					UtilAnalitycs.trackAction(DALNONIXHomeActivity.this, "DALNONIX_PREFERENCIAS", "Ir compartir", "listado");
					UtilDalnonix.shareApp(DALNONIXHomeActivity.this);
					return true;

				case R.id.navegacion_tienda_dalnonix:
					drawerLayout.closeDrawers();
					UtilAnalitycs.trackAction(DALNONIXHomeActivity.this, "DALNONIX_PREFERENCIAS", "Ir tienda", "listado");
					UtilDalnonix.openURL(DALNONIXHomeActivity.this, getString(R.string.dalnonixStoreUrl));
					return true;

				case R.id.navegacion_connect:
					drawerLayout.closeDrawers();
					UtilAnalitycs.trackAction(DALNONIXHomeActivity.this, "DALNONIX_SESION", "Ir busqueda", "listado");
					setMode(Constants.MODE_BUSQUEDA);
					return true;

				case R.id.navegacion_preferencias:
					drawerLayout.closeDrawers();
					UtilAnalitycs.trackAction(DALNONIXHomeActivity.this, "DALNONIX_SESION", "Ir preferencias", "menu");
					startActivity(new Intent(DALNONIXHomeActivity.this, DALNONIXPreferenciasActivity.class));
					return true;
			}
			return false;
		});
        // Every start shows registration first. The configuration screen appears only after the
        // login callback fires.
        setMode(Constants.MODE_REGISTRO);
    }

	/**
	 * The last caller wins. Passing null stops all event relaying, and setMode does the same.
	 */
	public void setFragmentBindListener(FragmentBindListener fragmentBindListener) {
		this.fragmentBindListener = fragmentBindListener;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sesion, menu);
		// The menu is kept so settingMenuDispositivos and hideMenuDispositivos can change item
		// icons and visibility later.
		this.menuDispositivos = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				// En la pantalla de sesión abre el menú lateral; en el resto, vuelve atrás
				if (toolbarView.getTitle().equals(getResources().getString(R.string.SESSION))) {
					drawerLayout.openDrawer(Gravity.START);
				} else {
					onBackPressed();
				}
				return true;

			// All four device items lead to the same search screen, which is pushed on the back
			// stack.
			case R.id.menu_pulso:
			case R.id.menu_power:
			case R.id.menu_cadencia:
			case R.id.menu_progress:
				UtilAnalitycs.trackAction(this, "DALNONIX_SESION", "Ir busqueda", "menu");
				setMode(Constants.MODE_BUSQUEDA);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case Constants.REQUEST_CODE_ENABLE_BLUETOOTH:
				// When the user accepts, scanning starts if location is enabled. When the user
				// declines, the same snackbar returns so they can ask again.
				if (resultCode == Activity.RESULT_OK) {
					if (UtilSensors.isLocationEnable(DALNONIXHomeActivity.this)) {
						// dalnonixSensorManager is dereferenced directly, which relies on the request
						// only being started after login.
						dalnonixSensorManager.startScanDevices(DALNONIXHomeActivity.this);
					} else {
						AlertDialog.Builder dialog = new AlertDialog.Builder(DALNONIXHomeActivity.this);
						dialog.setCancelable(true);
						dialog.setTitle(R.string.encender_location_title);
						dialog.setMessage(R.string.encender_location_descripcion);
						dialog.setNegativeButton(R.string.encender_location_cancel, (dialogInterface, which) -> dialogInterface.dismiss());
						dialog.setPositiveButton(R.string.encender_location_aceptar, (dialogInterface, which) -> {
							Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);
						});
						dialog.show();
					}
				} else {
					Snackbar.make(toolbarView, R.string.WARNING_BLE, Snackbar.LENGTH_LONG)
						.setAction(R.string.WARNING_BLE_ACTION, view ->  {
								if (!UtilSensors.isSensorOn(getApplicationContext(), 1)) {
									Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivityForResult(enableBtIntent, Constants.REQUEST_CODE_ENABLE_BLUETOOTH);
								}
							}).show();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {

		// Back is handled in this order: close an open drawer, then let the registered fragment
		// consume it, and only then fall back to the default back behaviour.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		} else if (fragmentBindListener != null && fragmentBindListener.backPressed()) {
			// Backpressed manejado por el fragment
        } else {
			// Any exception from the default back handling is printed and swallowed, so that back
			// press does nothing instead of crashing.
			try {
				super.onBackPressed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, which happens when no login took place. The exception is caught and printed.
		try {
			unregisterReceiver(receiverBTStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Listeners are detached before clearAll, so the shared manager instance no longer calls
		// back into this destroyed activity.
		if (dalnonixSensorManager != null) {
            dalnonixSensorManager.setOnDevicesListener(null);
            dalnonixSensorManager.setOnScanListener(null);
			dalnonixSensorManager.clearAll();
        }
		super.onDestroy();
	}

	// **************************++++** GESTIÓN DE LOS CAMBION EN LOS FRAGMENTS **********************
	// Modos: 0 registro, 1 sesión, 2 búsqueda de dispositivos, 3 entrenamiento
	public void setMode(int numerModo) {
		try {
			// The previous fragment's listener is dropped before the swap, so events cannot reach
			// a fragment that is being replaced. The new fragment must call
			// setFragmentBindListener itself.
			fragmentBindListener = null;
			switch (numerModo) {
			case Constants.MODE_REGISTRO:
				// Tab visibility is changed only inside the action bar null check; without an
				// action bar the tabs keep their current visibility.
				if (getSupportActionBar() != null) {
					getSupportActionBar().hide();
                    tabLayout.setVisibility(View.GONE);
				}
				setEnableNavegationMenu(false);
				// Registration hands the container id to the registration module, which fills the
				// container itself instead of using a fragment transaction here.
				ManagerDalnonixRegistroUsuarios.getInstance(this).start(R.id.frameLayoutContainer);
				break;

			case Constants.MODE_CONFIGURACION:
				if (getSupportActionBar() != null) {
					getSupportActionBar().show();
                    tabLayout.setVisibility(View.VISIBLE);
				}
				setEnableNavegationMenu(true);
				// Configuration replaces the container without adding to the back stack, so it
				// acts as the root screen. Search and training are added to the back stack, so
				// back returns to the screen below them.
				getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutContainer, ConfiguracionEntrenamientoFragment.newInstance())
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
				break;

			case Constants.MODE_BUSQUEDA:
				if (getSupportActionBar() != null) {
					getSupportActionBar().show();
                    tabLayout.setVisibility(View.GONE);
				}
				setEnableNavegationMenu(false);
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutContainer, BusquedaDispositivosFragment.newInstance())
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("BusquedaDispositivosFragment").commitAllowingStateLoss();
				break;

			case Constants.MODE_ENTRENAMIENTO:
				if (getSupportActionBar() != null) {
					getSupportActionBar().show();
                    tabLayout.setVisibility(View.GONE);
				}
				setEnableNavegationMenu(false);
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutContainer, EntrenamientoFragment.newInstance())
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("EntrenamientoFragment").commitAllowingStateLoss();
				break;

			}
		} catch (Exception e) {
			// Any failure while switching modes is logged and swallowed, leaving whatever screen
			// was already showing.
			Log.e("DALNONIX_APP", "Error al intentar cambiar de modo: " + e.getMessage());
			e.printStackTrace();
		}

	}
	
	/**
	 * Enabled lets the drawer be swiped open. Disabled uses LOCK_MODE_LOCKED_CLOSED, which closes
	 * the drawer and blocks swiping, so only configuration mode has a usable drawer.
	 */
	public void setEnableNavegationMenu(boolean isEnable) {
		if (isEnable) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
	}
	
	public void hideMenuDispositivos() {
		if (menuDispositivos != null) {
			// findItem is assumed to find all four ids in the inflated menu_sesion menu.
			menuDispositivos.findItem(R.id.menu_power).setVisible(false);
            menuDispositivos.findItem(R.id.menu_pulso).setVisible(false);
            menuDispositivos.findItem(R.id.menu_cadencia).setVisible(false);
			menuDispositivos.findItem(R.id.menu_progress).setVisible(false);
		}
	}
	
	/**
	 * This does nothing until onCreateOptionsMenu has stored the menu. It requires
	 * dalnonixSensorManager to be non-null, so call it after login or after getDalnonixSensorManager.
	 */
	public void settingMenuDispositivos() {
		if (menuDispositivos != null) {
			// POWER
            menuDispositivos.findItem(R.id.menu_power).setVisible(true);
            // PULSO
            menuDispositivos.findItem(R.id.menu_pulso).setVisible(true);
            // CDC
            menuDispositivos.findItem(R.id.menu_cadencia).setVisible(true);
            // With no connected devices, all three icons show their off variant. Otherwise each
            // icon is lit by type group. Example: connected types {2, 5} light pulse and power,
            // and cadence stays off because neither 1, 3 nor 6 is connected.
            if (dalnonixSensorManager.getDevicesConnected().size() > 0) {
            	// PULSO
				if (ManagerDalnonixSensors.getInstance().isDeviceTypeConected(2)) {
					menuDispositivos.findItem(R.id.menu_pulso).setIcon(R.drawable.ic_menu_pulso);
				} else {
					menuDispositivos.findItem(R.id.menu_pulso).setIcon(R.drawable.ic_menu_pulso_off);
				}
				// POWER
				if (ManagerDalnonixSensors.getInstance().isDeviceTypeConected(3) || 
						ManagerDalnonixSensors.getInstance().isDeviceTypeConected(5)) {
					menuDispositivos.findItem(R.id.menu_power).setIcon(R.drawable.ic_menu_potencia);
				} else {
					menuDispositivos.findItem(R.id.menu_power).setIcon(R.drawable.ic_menu_potencia_off);
				}
				// CDC
				if (ManagerDalnonixSensors.getInstance().isDeviceTypeConected(3) || 
						ManagerDalnonixSensors.getInstance().isDeviceTypeConected(1) ||
						ManagerDalnonixSensors.getInstance().isDeviceTypeConected(6)) {
					menuDispositivos.findItem(R.id.menu_cadencia).setIcon(R.drawable.ic_menu_cadencia);
				} else {
					menuDispositivos.findItem(R.id.menu_cadencia).setIcon(R.drawable.ic_menu_cadencia_off);
				}
            }  else {
            	menuDispositivos.findItem(R.id.menu_power).setIcon(R.drawable.ic_menu_potencia_off);
				menuDispositivos.findItem(R.id.menu_pulso).setIcon(R.drawable.ic_menu_pulso_off);
				menuDispositivos.findItem(R.id.menu_cadencia).setIcon(R.drawable.ic_menu_cadencia_off);
            }
			// The progress item stays visible and its action view spins with the rotate animation
			// only while the manager reports a search in progress; otherwise the item is hidden
			// and the animation cleared.
			MenuItem item = menuDispositivos.findItem(R.id.menu_progress);
			if (dalnonixSensorManager.isSearching()) {
				item.setVisible(true);
				item.getActionView().startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
			} else {
				item.setVisible(false);
				item.getActionView().clearAnimation();
			}
		}
	}
	
	/**
	 * Lazily creates and wires the shared manager the same way the login callback does. It does
	 * not register sensors, register the Bluetooth receiver or start a scan.
	 */
	public ManagerDalnonixSensors getDalnonixSensorManager() {
		if (dalnonixSensorManager == null) {
            dalnonixSensorManager = ManagerDalnonixSensors.getInstance();
            dalnonixSensorManager.setFoundDfuDevices(false);
            dalnonixSensorManager.setOnScanListener(onScanListener);
            dalnonixSensorManager.setOnDevicesListener(onDevicesListener);
		}
		return dalnonixSensorManager;
	}
	
	/**
	 * Loads the user from storage on first use. If loading throws, the exception is printed and
	 * null is returned, so callers must handle null.
	 */
	public DalnonixUser getDalnonixUser() {
		if (dalnonixUser == null) {
			try {
				dalnonixUser = ManagerDalnonixDataRegistro.getInstance(this).obtenerUsuarioLogado();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dalnonixUser;
	}
	
	/**
	 * Never returns null: without a stored target it creates one with type ERG and keeps it for
	 * later calls.
	 */
	public BMTarget getTarget() {
		if (mTarget == null) {
			mTarget = new BMTarget();
			mTarget.setType(BMTarget.TYPE_ERG);
		}
		return mTarget;
	}
	
	public void refreshDataSesion() {
		// Passes the current user field as it stands, which may be null before login.
		if (fragmentBindListener != null) fragmentBindListener.onRefreshUser(dalnonixUser);
	}

	// ****************************** LISTENER DEL MANAGER SENSORS
	// *****************************
	private ManagerDalnonixSensors.OnScanListener onScanListener = new ManagerDalnonixSensors.OnScanListener() {
	
		@Override
		public void onErrorSearching(int sensor) {
		}
	
		@Override
		public void onStartSearching() {
			// Relayed only when a fragment is registered; with no listener the event is dropped
			// and nothing is queued.
			if (fragmentBindListener != null)
				fragmentBindListener.onStartSearching();
		}
	
		@Override
		public void onStopSearching() {
			try {
				// Holds the device list's monitor while counting. This only excludes other code
				// that synchronizes on the same list object.
				synchronized (dalnonixSensorManager.getDevices()) {
					int countHrs = 0;
					int countPower = 0;
					int countCsc = 0;
					// Types are counted in three groups: 1 and 6 under CSC, 2 under HRS, and 3 and
					// 5 under ROLLER. Any other type, including 4, is not counted.
					for (DalnonixDevice device : dalnonixSensorManager.getDevices()) {
						switch (device.getType()) {
						case 1:
						case 6:
							countCsc++;
							break;
						case 2:
							countHrs++;
							break;
						case 3:
						case 5:
							countPower++;
							break;
						}
					}
					String traza = "";
					// Non-zero groups are joined with "|". Example: types [1, 2, 2, 5] give
					// "CSC:1|HRS:2|ROLLER:1"; an empty list gives an empty trace and the action
					// "BUSQ: ".
					if (countCsc > 0) traza = "CSC:" + countCsc;
					if (countHrs > 0) traza += (TextUtils.isEmpty(traza) ? "" : "|") + "HRS:" + countHrs;
					if (countPower > 0) traza += (TextUtils.isEmpty(traza) ? "" : "|") + "ROLLER:" + countPower;
					UtilAnalitycs.trackAction(DALNONIXHomeActivity.this, "DALNONIX_SESION_DEVICE", "BUSQ: " + traza, "busqueda");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			if (fragmentBindListener != null)
				fragmentBindListener.onStopSearching();
		}
	
		@Override
		public void onDeviceFound(DalnonixDevice device) {
			if (fragmentBindListener != null)
				fragmentBindListener.onDeviceFound(device);
		}
	
	};
	
	// ****************************** LISTENER DE LOS DISPOSITIVOS CONECTADOS
	// *****************************
	private ManagerDalnonixSensors.OnDevicesListener onDevicesListener = new ManagerDalnonixSensors.OnDevicesListener() {
	
		@Override
		public void onDeviceChangedStatus(DalnonixDevice device, int connectionStatus, int currentdStatus) {
			// Estados: -1 error de conexión, 0 desconectado, 2 conectado
			switch (device.getStatus()) {
			// The branch is chosen from the device's own status value.
			case 0:
				if (fragmentBindListener != null)
					fragmentBindListener.onDeviceDisconnected(device);
				break;
	
			case 2:
				
				// Type 3 is sent the user's weight in kg (for example, 75) together with the default
				// bike weight.
				// This needs dalnonixUser to be set, which happens on login or
				// through getDalnonixUser.
				if (device.getType() == 3) {
					ManagerDalnonixSensors.getInstance().sendValueToTrainer(3, dalnonixUser.getWeight(), Constants.PESO_BIKE_DEFAULT);
				}
	
				if (fragmentBindListener != null)
					fragmentBindListener.onDeviceConnected(device);
	
				// The connected device's id is stored per group: types 1, 4 and 6 as the CSC
				// address, 2 as the HRS address, and 3 and 5 as the trainer address. Other types
				// are not stored.
				switch (device.getType()) {
				case 1:
				case 4:
				case 6:
					UtilDalnonix.setCscAddress(DALNONIXHomeActivity.this, device.getId());
					break;
				case 2:
					UtilDalnonix.setHrsAddress(DALNONIXHomeActivity.this, device.getId());
					break;
				case 3:
				case 5:
					UtilDalnonix.setTrainerAddress(DALNONIXHomeActivity.this, device.getId());
					break;
				}
	
				// After every successful connection the registered fragment also gets the current
				// user again.
				refreshDataSesion();
				break;
			case -1:
				if (fragmentBindListener != null)
					fragmentBindListener.onDeviceConnectionError(device);
				break;
			}
		}
		
		@Override
		public void onDataStringReceived(int sensor, int deviceType, String valueRead) {
			// Data is passed through unchanged: the sensor and device type become the channel and
			// field arguments of the fragment callback.
			if (fragmentBindListener != null)
				fragmentBindListener.onDataStringReceived(sensor, deviceType, valueRead);
		}

		@Override
		public void onDataNumberReceived(int sensor, int deviceType, double valueRead) {
			if (fragmentBindListener != null)
				fragmentBindListener.onDataNumberReceived(sensor, deviceType, valueRead);
		}
		
	};


    public Toolbar getToolbarView() {
		// Exposed so fragments can set titles or anchor snackbars on the activity's toolbar.
		return toolbarView;
	}

    public TabLayout getTabLayout() {
        // Exposed so the configuration fragment can use the tabs that the activity creates and
        // shows.
        return tabLayout;
    }

    public void refreshTarget(BMTarget objetivo) {
		// Without a logged user nothing is saved and nothing changes. Otherwise the target is
		// saved and read back, so mTarget holds the stored copy. If the read returns null, mTarget
		// keeps its old value and the fragment is not told.
		if (dalnonixUser != null) {
            ManagerDalnonixData.getInstance(this).guardarObjetivoSesion(dalnonixUser.getId(), objetivo);
            BMTarget storedTarget = ManagerDalnonixData.getInstance(this).obtenerObjetivoSesion(dalnonixUser.getId());
			if (storedTarget != null) {
                mTarget = storedTarget;
                if (fragmentBindListener != null)
                    fragmentBindListener.onRefreshTarget(mTarget);
			}
		}
	}
}
