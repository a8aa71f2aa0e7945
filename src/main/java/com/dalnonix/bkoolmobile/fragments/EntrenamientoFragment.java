/*
 * Runs a live cycling workout screen. A repeating timer advances the shared session values on each
 * tick and stores the current sample. It then, on the UI thread, refreshes the clock, target
 * progress, chart and ongoing notification before checking for trainer resend, auto-pause and
 * target completion. Sensor readings arrive through the host activity's bind listener and are
 * written into the current sample, which the next tick saves; a power reading above zero can also
 * lift an auto-pause. Power or slope changes from the force view reach the trainer after a 500 ms
 * debounce, and ending a session goes through a save dialog that either uploads the built session
 * in a background task or leaves once the state is EXIT.
 */
package com.dalnonix.bkoolmobile.fragments;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.activities.DALNONIXFakeNotificationActivity;
import com.dalnonix.bkoolmobile.activities.DALNONIXHomeActivity;
import com.dalnonix.bkoolmobile.beans.BMSample;
import com.dalnonix.bkoolmobile.beans.BMSession;
import com.dalnonix.bkoolmobile.beans.BMSessionValues;
import com.dalnonix.bkoolmobile.beans.BMTarget;
import com.dalnonix.bkoolmobile.beans.Constants;
import com.dalnonix.bkoolmobile.data.servicios.DALNONIXServiceData;
import com.dalnonix.bkoolmobile.data.servicios.ManagerDalnonixData;
import com.dalnonix.bkoolmobile.fragments.dialogs.EntrenamientoGuardarDialogFragment;
import com.dalnonix.bkoolmobile.general.AlertMsg;
import com.dalnonix.bkoolmobile.general.BMUtils;
import com.dalnonix.bkoolmobile.general.UtilAnalitycs;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.bkoolmobile.services.ClearNotificationService;
import com.dalnonix.bkoolmobile.views.ButtomSwipe;
import com.dalnonix.bkoolmobile.views.KpisView;
import com.dalnonix.bkoolmobile.views.SessionChartView;
import com.dalnonix.bkoolmobile.views.SessionForceView;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.utils.DalnonixUtils;
import com.dalnonix.sensors.ManagerDalnonixSensors;
import com.dalnonix.sensors.beans.DalnonixDevice;
import com.crashlytics.android.Crashlytics;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects to be hosted by DALNONIXHomeActivity: several methods cast getActivity() to it without
 * checking the type.
 */
public class EntrenamientoFragment extends Fragment {


    public final static String TAG = "EntrenamientoFragment";

    /**
     * Number of consecutive timer ticks with zero power, during a trainer session, after which
     * checkAutopause pauses the session; any power reading above zero resets the count.
     */
    private final static int ZERO_POWER_MAX_SECONDS = 10;
    /**
     * Ticks between periodic resends of the current power or slope target to the trainer; each
     * actual send resets the tick counter, so a user change also postpones the next resend.
     */
    private final static int REFRESH_DATA_ROLLER_SECONDS = 5;


    /**
     * Lifecycle codes held in mSessionState. RUNNING allows target completion checks; FINISHING
     * stops power readings from lifting the pause while the target-reached alert is open; FINISHED
     * means the user chose to continue past the target; EXIT lets back press leave the screen;
     * PAUSED is set on destroy while running.
     */
    private final static int SESSION_STATE_RUNNING = 0;
    private final static int SESSION_STATE_FINISHING = 1;
    private final static int SESSION_STATE_FINISHED = 2;
    private final static int SESSION_STATE_EXIT = 3;
    private final static int SESSION_STATE_PAUSED = 4;

    /**
     * The pending save task, if any; starting a new save cancels the previous one so only the
     * latest upload reports back.
     */
    private AsyncTaskSaveSession asyncTaskSaveSession;
    private DalnonixUser mUser;
    private BMTarget mTarget;
    /**
     * Created lazily by showLoading and set back to null by hideLoading, so a later showLoading
     * builds a new dialog carrying its new message.
     */
    protected ProgressDialog mProgressDialog;
    /**
     * Acquired in onCreateView and released in onDestroy, keeping the screen dimmed but on for the
     * whole session.
     */
    protected PowerManager.WakeLock mWakeLock;
    private TextView tvTime;
    private TextView tvTargetInfo;
    private SessionForceView sessionForceView;
    private ButtomSwipe buttomSwipe;
    private SessionChartView sessionChartView;
    private KpisView kpisView;
    /**
     * Repeating timer that drives each session tick; created by startSession and cancelled by
     * stopSession.
     */
    private Timer mTimer;
    /**
     * Handler holding the most recent delayed trainer send; it is replaced on every change so a
     * pending send is dropped before a new one is queued.
     */
    private Handler handlerEnvioDatosRodillo;
    /**
     * Accumulated session values plus the current sample; written from the timer thread and from
     * sensor callbacks, and read on the UI thread.
     */
    private BMSessionValues mSessionValues = new BMSessionValues();
    /**
     * While true the timer adds no duration, distance or samples and the UI tick skips its checks,
     * but the KPI view is still refreshed.
     */
    private boolean mPaused = false;
    private int mSessionState = SESSION_STATE_RUNNING;
    /**
     * True only when device type 3 was connected in onCreateView; it turns on the chart,
     * auto-pause and target completion.
     */
    private boolean mTrainerSession = false;
    /**
     * Both counters count timer ticks, not wall-clock seconds: ticks since the last power reading
     * above zero, and ticks since the last trainer send.
     */
    private int numSecondsZeroPower = 0;
    private int numSecondRefreshDataRoller = 0;
    private NotificationManager notificationManager;

    /**
     * Last power and slope chosen in the force view; auto-pause zeroes them so the periodic resend
     * does not restore the old load.
     */
    private int powerTarget = 0;
    private double slopeTarget = 0;

    /**
     * Non-null only while the auto-pause alert is shown; a power reading above zero uses it to
     * close the alert and resume.
     */
    private AlertDialog mDialogPause = null;


    public static EntrenamientoFragment newInstance() {
        return new EntrenamientoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Darkens the host window background for this screen; skipped when the fragment has no
        // activity or window.
        if (getActivity() != null && getActivity().getWindow() != null) {

            //ponemos el fondo del activity a un negro transparente.
            getActivity().getWindow().setBackgroundDrawableResource(
                    R.color.blackA40);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sesion_entrenamiento, container, false);


        // All setup, including starting the session and taking the wake lock, runs only when
        // attached; otherwise the bare inflated view is returned and no timer runs.
        if (getActivity() != null) {

            // User and target are read once here and later replaced by onRefreshUser and
            // onRefreshTarget.
            DALNONIXHomeActivity dalnonixHomeActivity = (DALNONIXHomeActivity) getActivity();

            mUser = dalnonixHomeActivity.getDalnonixUser();
            mTarget = dalnonixHomeActivity.getTarget();

            tvTime = (TextView) view.findViewById(R.id.tvTime);
            tvTargetInfo = (TextView) view.findViewById(R.id.tvDistance);
            sessionForceView = (SessionForceView) view.findViewById(R.id.sessionForceView);
            sessionChartView = (SessionChartView) view.findViewById(R.id.sessionChartView);
            kpisView = (KpisView) view.findViewById(R.id.kpisView);

            // Pads the force view down by the status bar height so its content is not drawn under
            // the bar.
            sessionForceView.setPadding(0, DalnonixUtils.getStatusBarHeight(getActivity()), 0, 0);

            kpisView.config(false);
            kpisView.loadIndicators(mUser);

            // The listener receives the user's power or slope changes and gives the view the
            // currently measured power.
            sessionForceView.config(mTarget, mSessionForceListener);

            //configuramos la grafica si tenemos conectado el rodillo.
            if (dalnonixHomeActivity.getDalnonixSensorManager().isDeviceTypeConected(3) == false) {

                //vamos a ocultar la grafica.
                mTrainerSession = false;
                sessionChartView.setVisibility(View.INVISIBLE);

            } else {
                mTrainerSession = true;

                configChart(mTarget, getActivity());


            }

            // The target label is made visible only for slope with a distance target, ERG with a
            // time target, or free with either; in any other case its visibility stays as the
            // layout set it.
            if(mTarget.getType() == BMTarget.TYPE_SLOPE && mTarget.isDistance()){

                //mostramos el objetivo.
                tvTargetInfo.setVisibility(View.VISIBLE);

            } else if(mTarget.getType() == BMTarget.TYPE_ERG && mTarget.isTime()){

                //mostramos el objetivo.
                tvTargetInfo.setVisibility(View.VISIBLE);

            }  else if(mTarget.getType() == BMTarget.TYPE_FREE){

                if(mTarget.isDistance() || mTarget.isTime()){
                    //mostramos el objetivo.
                    tvTargetInfo.setVisibility(View.VISIBLE);
                }

            }


            //RESET SLOPE or POWER TO ZERO
            dalnonixHomeActivity.getDalnonixSensorManager().sendValueToTrainer(2, 0.0);


            buttomSwipe = (ButtomSwipe) view.findViewById(R.id.bFinalizarSesion);

            // A completed swipe pauses the session and opens the save dialog.
            buttomSwipe.setOnButtomSwipeListener(swipe -> onEnterButtonClicked());

            // Comes after the views, user and target are set, since the timer's first tick already
            // uses all of them.
            startSession();


            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

            if (pm != null) {
                // Held until onDestroy; if the power service is unavailable no lock is taken.
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, ":entrenamiento_dalnonix");
                mWakeLock.acquire();
            }


        }


        return view;

    }

    /**
     * The message is applied only when the dialog is created; while a dialog already exists, the
     * new message is ignored and the existing dialog is shown again.
     */
    public void showLoading(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());

            mProgressDialog.setMessage(msg);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    public void hideLoading() {

        // Does nothing unless the dialog is showing; after dismissal the reference is dropped so
        // the next showLoading rebuilds it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

    }


    /**
     * Chooses time-based chart settings from integer resources for ERG targets and distance-based
     * settings for every other type. For ERG the target minutes become seconds: getTime() of 30
     * gives 1800. Other types pass getDistance() unchanged. A free target is then forced to -1,
     * which initChart receives in place of a target value.
     */
    private void configChart(BMTarget bmTarget, Context context) {

        int numberOfPoints;
        int minValue;
        int maxValue;
        int modLimit;

        int targetNumber;
        int color;


        if(bmTarget.getType() == BMTarget.TYPE_ERG) {

            numberOfPoints = context.getResources().getInteger(R.integer.chartTimeNumValues);
            minValue = context.getResources().getInteger(R.integer.chartTimeMinValue);
            maxValue = context.getResources().getInteger(R.integer.chartTimeMaxValue);
            modLimit = context.getResources().getInteger(R.integer.chartTimeModLimit);

            //damos el valor en segundos.
            targetNumber = bmTarget.getTime() * 60;

            color = R.color.redDalnonix;


        } else {

            numberOfPoints = context.getResources().getInteger(R.integer.chartDistanceNumValues);
            minValue = context.getResources().getInteger(R.integer.chartDistanceMinValue);
            maxValue = context.getResources().getInteger(R.integer.chartDistanceMaxValue);
            modLimit = context.getResources().getInteger(R.integer.chartDistanceModLimit);

            targetNumber = bmTarget.getDistance();

            color = R.color.blueDalnonix;
        }

        //en una sesion libre marcamos el target a -1
        if(bmTarget.getType() == BMTarget.TYPE_FREE){

            targetNumber = -1;
        }


        //inicializamos grafica
        sessionChartView.initChart(numberOfPoints, minValue, maxValue, modLimit,color,targetNumber);


    }

    /**
     * Shows the save dialog under the tag that checkAutopause and checkEndTarget look up to close
     * it. Without a fragment manager nothing is shown, and the session stays paused by the caller.
     */
    private void goToResultFragment() {

        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            EntrenamientoGuardarDialogFragment endSessionDialog = EntrenamientoGuardarDialogFragment.newInstance();
            endSessionDialog.setOnGuardarEntrenamientoListener(new EntrenamientoGuardarDialogFragment.GuardarEntrenamientoListener() {
                @Override
                public void onClickGuardarSesion(EntrenamientoGuardarDialogFragment entrenamientoGuardarDialogFragment) {

                    //tracking
                    trackeaFinSesion();

                    // Any earlier save still in flight is cancelled so a single upload result
                    // drives the screen.
                    if (asyncTaskSaveSession != null) {
                        asyncTaskSaveSession.cancel(true);
                        asyncTaskSaveSession = null;
                    }
                    asyncTaskSaveSession = new AsyncTaskSaveSession();


                    // Runs on the thread pool executor rather than the default serial one, so it
                    // does not wait behind other AsyncTasks.
                    asyncTaskSaveSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

                    entrenamientoGuardarDialogFragment.dismiss();

                }

                @Override
                public void onClickCancelarSesion(EntrenamientoGuardarDialogFragment entrenamientoGuardarDialogFragment) {

                    //tracking
                    trackeaFinSesion();

                    // EXIT must be set before onBackPressed so the bind listener's backPressed
                    // lets this back press through instead of reopening the dialog.
                    mSessionState = SESSION_STATE_EXIT;

                    entrenamientoGuardarDialogFragment.dismiss();

                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }

                @Override
                public void onClickIgnorar(EntrenamientoGuardarDialogFragment saveWorkoutDialog) {

                    // Ignoring resumes the session and resets the swipe button so it can be swiped
                    // again.
                    saveWorkoutDialog.dismiss();
                    mPaused = false;
                    buttomSwipe.setSwipped(false);
                }
            });

            endSessionDialog.show(manager, "EntrenamientoGuardarDialogFragment");

        }

    }

    /**
     * Reports the finished session to analytics. With no distance or time target it sends the
     * duration. Otherwise it classifies the result against the target, allowing 50 units either
     * side for distance or 10 seconds for time. Exceptions are logged and swallowed so tracking
     * cannot block saving or leaving.
     */
    private void trackeaFinSesion(){

        try {

            if (mTarget.isDistance() == false && mTarget.isTime() == false) {

                UtilAnalitycs.trackAction(getActivity(), "DALNONIX_SESION", "SIN OBJETIVO", "entrenamiento", mSessionValues.getDurationSeconds());

            } else {

                String category = "";
                String status = "";
                long userValue = 0;

                // A distance target takes precedence when both distance and time are set.
                if (mTarget.isDistance()) {

                    category = "entrenamiento - distancia";
                    // The total distance is truncated to an int before comparison, so 4999.9
                    // counts as 4999.
                    userValue = (int) mSessionValues.getTotalDistance();

                    // Example with a 5000 target: 4960 gives COMPLETADO (5050 >= 4960 and 5000 is
                    // not above 5010); 4900 gives NO COMPLETADO (5000 > 4950); 5100 gives MAS DEL
                    // OBJETIVO (5050 < 5100). Any value from 4950 to 5050 counts as completed.
                    if (mTarget.getDistance() + 50 >= userValue) {

                        if (mTarget.getDistance() > userValue + 50) {
                            status = "NO COMPLETADO";
                        } else {
                            status = "COMPLETADO";
                        }

                    } else {

                        status = "MAS DEL OBJETIVO";
                    }


                } else {


                    category = "entrenamiento - tiempo";
                    userValue = mSessionValues.getDurationSeconds();


                    // The same bands apply to time: with an 1800 s target, 1790 to 1810 s is
                    // COMPLETADO, below 1790 is NO COMPLETADO and above 1810 is MAS DEL OBJETIVO.
                    if (mTarget.getTimeInSeconds() + 10 >= userValue) {

                        if (mTarget.getTimeInSeconds() > userValue + 10) {
                            status = "NO COMPLETADO";
                        } else {
                            status = "COMPLETADO";
                        }

                    } else {

                        status = "MAS DEL OBJETIVO";
                    }


                }


                UtilAnalitycs.trackAction(getActivity(), "DALNONIX_SESION", status, category, userValue);

            }


        } catch (Exception e) {
            Log.e("DALNONIX_APP", "Error al trackear la sesion del usuario...");
        }
    }

    /**
     * Shared entry for ending a session. The swipe, back press, auto-pause and target alerts, and
     * the upload error all pause first and then offer the save dialog.
     */
    private void onEnterButtonClicked() {
        mPaused = true;
        goToResultFragment();
    }


    /**
     * Called once per unpaused UI tick. After REFRESH_DATA_ROLLER_SECONDS ticks the current ERG or
     * slope target is resent, and that send resets the counter; for other target types nothing is
     * sent.
     */
    private void checkRefreshDataRoller() {

        numSecondRefreshDataRoller++;

        if(numSecondRefreshDataRoller >= REFRESH_DATA_ROLLER_SECONDS && mPaused == false){

            Log.v("DALNONIX_APP", "Se reenvian los datos al rodillo...");

            switch (mTarget.getType()){

                case BMTarget.TYPE_ERG:
                    changeDALNONIXTrainerERG();
                    break;

                case BMTarget.TYPE_SLOPE:
                    changeDALNONIXTrainerSlope();
                    break;

                default:
                    break;
            }

        }
    }


    /**
     * Counts consecutive zero-power ticks during a trainer session. At ZERO_POWER_MAX_SECONDS it
     * pauses, closes any open save dialog, shows an auto-pause alert, resets the trainer load and
     * clears both targets. The alert's finish button asks for confirmation: yes opens the save
     * dialog, no resumes. A power reading above zero also resumes by closing the alert through
     * mDialogPause.
     */
    private void checkAutopause() {

        if (mTrainerSession == true && mSessionValues.getPower() == 0) {

            numSecondsZeroPower++;

            if (numSecondsZeroPower >= ZERO_POWER_MAX_SECONDS) {

                mPaused = true;

                if (isAdded()) {

                    if (getFragmentManager() != null) {
                        // Dismissal allows state loss so it does not throw if the activity has
                        // already saved its state.
                        EntrenamientoGuardarDialogFragment endSessionDialog = (EntrenamientoGuardarDialogFragment) getFragmentManager().findFragmentByTag("EntrenamientoGuardarDialogFragment");
                        if (endSessionDialog != null) {
                            endSessionDialog.dismissAllowingStateLoss();
                        }
                    }

                    mDialogPause = AlertMsg.showAlert(getString(R.string.AUTO_PAUSE), getString(R.string.ACTIVITY_PAUSED), 0, getString(R.string.FINISH), null,
                            (dialog, which) -> {
                                // Cleared first so a later power reading does not try to dismiss
                                // an alert that is already closing.
                                mDialogPause = null;
                                if (isAdded()) {


                                    AlertMsg.showAlert(getString(R.string.END_SESSION_TITLE),
                                            getString(R.string.END_SESSION_CONFIRMATION),
                                            0, getString(R.string.YES),
                                            getString(R.string.NO),
                                            (dialog1, which1) -> onEnterButtonClicked(),
                                            (dialog1, which1) -> mPaused = false,
                                            false, getActivity()
                                    );

                                }
                            }, null, false, getActivity()
                    );
                }

                if(getActivity() != null){
                    DALNONIXHomeActivity dalnonixHomeActivity = (DALNONIXHomeActivity) getActivity();
                    dalnonixHomeActivity.getDalnonixSensorManager().sendValueToTrainer(2, 0.0);
                }

                //empezamos otra vez... (también los objetivos que se reenvían al rodillo)
                sessionForceView.initValues();
                // Zeroed so the next periodic resend sends zero load rather than the power or
                // slope chosen before the pause.
                powerTarget = 0;
                slopeTarget = 0;

            }

        }
    }


    /**
     * Only a trainer session still in RUNNING can complete its target. ERG ends on its time target
     * and slope on its distance target; a target of zero or less never ends the session. Example:
     * an ERG target of 1800 s ends on the tick where the duration reaches 1800.
     */
    private void checkEndTarget(){

        if(mTrainerSession == true && mSessionState == SESSION_STATE_RUNNING) {

            boolean endTihsSession = false;

            switch (mTarget.getType()){

                case BMTarget.TYPE_ERG:
                    //si tenemos un objetivo de tiempo paramos la sesion
                    int targetTimeInSeconds = mTarget.getTimeInSeconds();

                    if(targetTimeInSeconds > 0 && mSessionValues.getDurationSeconds() >= targetTimeInSeconds){
                        endTihsSession = true;
                    }

                    break;

                case BMTarget.TYPE_SLOPE:
                    //si tenemos un objetivo de distanci apara la sesion
                    int targetDistance = mTarget.getDistance();

                    if(targetDistance > 0 && mSessionValues.getDistance() >= targetDistance){
                        endTihsSession = true;
                    }

                    break;

            }

            if(endTihsSession){

                //ponemos el estado como terminando
                mSessionValues.targetCompleted = true;
                // FINISHING stops power readings from unpausing while the completion alert is
                // open.
                mSessionState = SESSION_STATE_FINISHING;

                //pausamos
                mPaused = true;

                //mostramos dialog de que el objetivo se ha completado.
                if (getFragmentManager().findFragmentByTag("EntrenamientoGuardarDialogFragment") != null) {
                    ((EntrenamientoGuardarDialogFragment)getFragmentManager().findFragmentByTag("EntrenamientoGuardarDialogFragment")).dismiss();
                }

                int titleId = 0;
                int messageId = 0;

                switch (mTarget.getType()){

                    case BMTarget.TYPE_ERG:
                        //si tenemos un objetivo de tiempo paramos la sesion
                        titleId = R.string.DURATION_REACHED_TITLE;
                        messageId = R.string.DURATION_REACHED;

                        break;

                    case BMTarget.TYPE_SLOPE:
                        //si tenemos un objetivo de distancia paramos la sesion
                        titleId = R.string.DISTANCE_REACHED_TITLE;
                        messageId = R.string.DISTANCE_REACHED;
                        break;

                }

                //Mostramos como se ha completado el objetivo
                AlertMsg.showAlert(getString(titleId),
                        getString(messageId),
                        0, getString(R.string.FINISH), getString(R.string.CONTINUE),
                        (dialog, which) -> onEnterButtonClicked(),
                        (dialog, which) -> {
                            //el usuario quiere continuar
                            mSessionState = SESSION_STATE_FINISHED;
                            // Continuing moves to FINISHED, which checkEndTarget skips, so the
                            // alert does not appear again.
                            mPaused = false;
                        }, getActivity());


            }

        }

    }


    /**
     * Starts the per-tick timer. A fresh start clears the user's stored samples, resets the
     * session values and sends the user's weight with the default bike weight to the trainer; a
     * return from PAUSED or FINISHED keeps them. The first tick fires after 1000 ms and then every
     * Constants.TIME_TO_SAVE_VALUES ms.
     */
    private void startSession() {

        //si la sesion no viene de una pausa, empezamos de cero.
        if(mSessionState != SESSION_STATE_PAUSED && mSessionState != SESSION_STATE_FINISHED) {

            DALNONIXServiceData managerDalnonixData = ManagerDalnonixData.getInstance(getActivity());

            managerDalnonixData.borrarSamplesSesion(mUser.getId());

            mSessionValues.init();

            //enviamos el peso del usuario al rodillo.
            ManagerDalnonixSensors.getInstance().sendValueToTrainer(3,
                    mUser.getWeight(), Constants.PESO_BIKE_DEFAULT);

        }

        // Set after the check so the check sees the state the session had before this start.
        mSessionState = SESSION_STATE_RUNNING;

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Runs on the timer's background thread: only session values and stored samples
                // change here, and views are touched only inside runOnUiThread below.
                if (mPaused == false) {

                    mSessionValues.incrementDuration();
                    mSessionValues.incrementDistanceTotal();


                    // On ERG the slope is not set by the user, so it is estimated from live power
                    // and speed; the estimate is skipped while either reading is zero.
                    if(mTarget.getType() == BMTarget.TYPE_ERG){

                        double potencia = mSessionValues.getSample().getPower();
                        double velocidad = mSessionValues.getSample().getSpeed();

                        if(potencia != 0 && velocidad != 0){


                            //velocidad en m/s
                            velocidad = velocidad * 1000/3600;

                            // Speed is now in m/s, e.g. 36 km/h gives 10 m/s. The weight is the
                            // user's kg, the same value sent to the trainer in startSession.
                            double slope =
                                    BMUtils.calculateSlope(potencia, velocidad, mUser.getWeight());

                            // Only estimates from -1 to 1 are kept; otherwise the sample keeps its
                            // previous slope.
                            if(slope>=-1 && slope<=1){
                                mSessionValues.getSample().setSlope(slope);
                            }

                        }

                    }




                    // Stores the sample just built and folds it into the session totals.
                    saveSampleAndUpdateSessionValues();
                }
                // UI work is skipped once the fragment has no activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {

                        // The KPIs refresh even while paused; everything after the pause and
                        // attach checks runs only for a live session.
                        kpisView.loadRecord(mSessionValues);

                        if (mPaused) return;
                        if (!isAdded()) return;


                        // The clock, target label and notification are updated first, then the
                        // chart; the trainer resend, auto-pause and end checks come last, since
                        // they may pause the session and open dialogs.
                        updateProgressionTarget();

                        if (mTrainerSession) {
                            if (mTarget.getType() == BMTarget.TYPE_ERG) {
                                // ERG charts power against elapsed seconds and slope charts
                                // elevation against distance; free sessions add no points.
                                sessionChartView.addData((float) mSessionValues.getPower(), (int) mSessionValues.getDurationSeconds());
                            } else {
                                if (mTarget.getType() == BMTarget.TYPE_SLOPE) {
                                    sessionChartView.addData((float) mSessionValues.getElevation(), (int) mSessionValues.getDistance());
                                }
                            }
                        }


                        checkRefreshDataRoller();

                        checkAutopause();

                        checkEndTarget();

                    });
                }
            }
        }, 1000, Constants.TIME_TO_SAVE_VALUES);
    }

    /**
     * Cancelling drops future ticks; values already gathered stay in mSessionValues.
     */
    private void stopSession() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Builds the distance text, the time text and the clock for this tick, then passes the clock
     * and distance text to the notification. With a distance target the label shows the remaining
     * distance; otherwise the distance covered is formatted only for the notification. Under 1000
     * m whole metres are shown, and from 1000 on kilometres with two decimals: 850.4 gives 850 m
     * and 1234.5 gives 1.23 km. Zero or negative keeps 0 m.
     */
    private void updateProgressionTarget() {

        String progresionTarget = "0 m";
        if (mTarget.isDistance()) {

            double targetDistance = mTarget.getDistance() - mSessionValues.getDistance();

            if ((targetDistance > 0) && (targetDistance < 1000)) {

                progresionTarget = new DecimalFormat("#0").format(targetDistance) + " ";
                if (getActivity() != null) {
                    progresionTarget = progresionTarget + getActivity().getResources().getString(R.string.DISTANCE_UNIT_M);
                }


            } else if (targetDistance >= 1000) {

                progresionTarget = new DecimalFormat("#0.00").format(targetDistance / 1000) + " ";
                if (getActivity() != null) {
                    progresionTarget = progresionTarget + getActivity().getResources().getString(R.string.DISTANCE_UNIT_KM);
                }

            }

            tvTargetInfo.setText(progresionTarget);

        } else {

            double distance = mSessionValues.getDistance();

            if ((distance > 0) && (distance < 1000)) {

                progresionTarget = new DecimalFormat("#0").format(distance) + " ";
                if (getActivity() != null) {
                    progresionTarget = progresionTarget + getActivity().getResources().getString(R.string.DISTANCE_UNIT_M);
                }


            } else if (distance >= 1000) {

                progresionTarget = new DecimalFormat("#0.00").format(distance / 1000) + " ";
                if (getActivity() != null) {
                    progresionTarget = progresionTarget + getActivity().getResources().getString(R.string.DISTANCE_UNIT_KM);
                }

            }


        }

        StringBuilder sb = new StringBuilder();

        // With a time target the remaining time overwrites the distance text in the label.
        // Math.abs makes it count up again once the target passes: 1805 s elapsed on an 1800 s
        // target shows 00:00:05.
        if(mTarget.isTime()){

            //enseñamos el tiempo hasta completar el objetivo.
            long objetivoSeconds = Math.abs(mTarget.getTimeInSeconds() - mSessionValues.getDurationSeconds());
            int hours = (int) (objetivoSeconds/ 3600);
            int minutes = (int) (objetivoSeconds / 60) % 60;
            long seconds = objetivoSeconds % 60;

            sb.append(mTimeFormat.format(hours));
            sb.append(":");
            sb.append(mTimeFormat.format(minutes));
            sb.append(":");
            sb.append(mTimeFormat.format(seconds));
            sb.append("\"");

            tvTargetInfo.setText(sb.toString());

        }


        long currentDurationSeconds = mSessionValues.getDurationSeconds();
        // Elapsed time as hh:mm:ss with two-digit fields: 3725 s gives 1 h, 2 min and 5 s, shown
        // as 01:02:05. Hours do not wrap, so 100 hours shows 100.
        int hours = (int) (currentDurationSeconds / 3600);
        int minutes = (int) (currentDurationSeconds / 60) % 60;
        long seconds = currentDurationSeconds % 60;
        StringBuilder currentDurationStr = new StringBuilder();

        currentDurationStr.append(mTimeFormat.format(hours));
        currentDurationStr.append(":");
        currentDurationStr.append(mTimeFormat.format(minutes));
        currentDurationStr.append(":");
        currentDurationStr.append(mTimeFormat.format(seconds));

        tvTime.setText(currentDurationStr.toString());

        // UPDATE NOTIFICATION STATUS SESION
        sendStatusSessionNotification(currentDurationStr.toString(), progresionTarget);
    }


    /**
     * Rebuilds and reposts the ongoing session notification on every tick under one fixed id, so
     * each post replaces the last. A mode label, a target text and a progress value are picked per
     * target type and filled into small and big custom layouts. On Android 8.0 and later the post
     * goes through the platform builder with a channel, and before that through the compat
     * builder. Exceptions are printed and dropped so a notification failure does not stop the
     * tick.
     */
    private void sendStatusSessionNotification(String tiempoTranscurrido, String progresionTarget) {

        try {

            // Tapping the notification opens DALNONIXFakeNotificationActivity; FLAG_UPDATE_CURRENT
            // updates the existing pending intent with the same request code instead of making a
            // new one each tick.
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0,
                    new Intent(getActivity(), DALNONIXFakeNotificationActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);


            String modoSesion;
            String objetivoSesion = "";
            int progreso = 0;

            //con objetivo de distancia se muestra el progreso en lugar del tiempo transcurrido
            String transcurrido = tiempoTranscurrido;

            switch (mTarget.getType()) {

                case BMTarget.TYPE_ERG:

                    modoSesion = "ERG";

                    if (mTarget.isTime()) {
                        objetivoSesion = "Objetivo: " + (mTarget.getTimeInSeconds() / 60) + " min";

                        if (mTarget.getTimeInSeconds() > 0) {
                            // Progress is the truncated percent of the time target: 450 s of an
                            // 1800 s target gives 25. It is not capped, so running past the target
                            // gives values above 100.
                            progreso = (int) ((mSessionValues.getDurationSeconds() * 100) / mTarget.getTimeInSeconds());
                        }


                    }


                    break;

                case BMTarget.TYPE_SLOPE:

                    modoSesion = "en Pendiente";

                    if (mTarget.isDistance()) {
                        if ((mTarget.getDistance() > 0) && (mTarget.getDistance() < 1000)) {

                            // The target distance uses the same metre and kilometre formatting as
                            // the label: 800 gives 800 m and 12500 gives 12.50 km. A target of
                            // zero leaves only the Objetivo prefix.
                            objetivoSesion = new DecimalFormat("#0").format(mTarget.getDistance()) + " ";
                            if (getActivity() != null) {
                                objetivoSesion = objetivoSesion + getActivity().getResources().getString(R.string.DISTANCE_UNIT_M);
                            }

                        } else if (mTarget.getDistance() >= 1000) {

                            objetivoSesion = new DecimalFormat("#0.00").format(mTarget.getDistance() / 1000.0) + " ";
                            if (getActivity() != null) {
                                objetivoSesion = objetivoSesion + getActivity().getResources().getString(R.string.DISTANCE_UNIT_KM);
                            }

                        }

                        objetivoSesion = "Objetivo: " + objetivoSesion;

                        if (mTarget.getDistance() > 0) {
                            progreso = (int) ((mSessionValues.getDistance() * 100) / mTarget.getDistance());
                        }
                    }

                    // Slope sessions always show the distance text in place of the elapsed time.
                    transcurrido = progresionTarget;

                    break;

                default:

                    // Free sessions, and any other type, prefer a time target over a distance
                    // target; only a distance target replaces the elapsed time with the distance
                    // text.
                    modoSesion = "Libre";

                    if (mTarget.isTime()) {
                        objetivoSesion = "Objetivo: " + (mTarget.getTimeInSeconds() / 60) + " min";

                        if (mTarget.getTimeInSeconds() > 0) {
                            progreso = (int) ((mSessionValues.getDurationSeconds() * 100) / mTarget.getTimeInSeconds());
                        }

                    } else if (mTarget.isDistance()) {
                        if ((mTarget.getDistance() > 0) && (mTarget.getDistance() < 1000)) {

                            objetivoSesion = new DecimalFormat("#0").format(mTarget.getDistance()) + " ";
                            if (getActivity() != null) {
                                objetivoSesion = objetivoSesion + getActivity().getResources().getString(R.string.DISTANCE_UNIT_M);
                            }

                        } else if (mTarget.getDistance() >= 1000) {

                            objetivoSesion = new DecimalFormat("#0.00").format(mTarget.getDistance() / 1000.0) + " ";
                            if (getActivity() != null) {
                                objetivoSesion = objetivoSesion + getActivity().getResources().getString(R.string.DISTANCE_UNIT_KM);
                            }

                        }

                        objetivoSesion = "Objetivo: " + objetivoSesion;

                        if (mTarget.getDistance() > 0) {
                            progreso = (int) ((mSessionValues.getDistance() * 100) / mTarget.getDistance());
                        }

                        transcurrido = progresionTarget;
                    }

                    break;
            }


            if (getActivity() != null) {

                RemoteViews noticontentSmall = new RemoteViews(getActivity().getPackageName(), R.layout.layout_notification_small);
                noticontentSmall.setTextViewText(R.id.modoSesion, getResources().getString(R.string.notificacion_modo_sesion, modoSesion));
                noticontentSmall.setTextViewText(R.id.objetivoTranscurrido, getResources().getString(R.string.notificacion_objetivo_sesion, transcurrido));


                // An empty target text hides its row instead of leaving a blank line.
                if (!TextUtils.isEmpty(objetivoSesion)) {
                    noticontentSmall.setTextViewText(R.id.objetivoSesion, objetivoSesion);
                } else {
                    noticontentSmall.setViewVisibility(R.id.objetivoSesion, View.GONE);
                }
                noticontentSmall.setProgressBar(R.id.progressSesion, 100, progreso, false);


                RemoteViews noticontentBig = new RemoteViews(getActivity().getPackageName(), R.layout.layout_notification_big);
                noticontentBig.setTextViewText(R.id.modoSesion, getResources().getString(R.string.notificacion_modo_sesion, modoSesion));
                noticontentBig.setTextViewText(R.id.objetivoTranscurrido, getResources().getString(R.string.notificacion_objetivo_sesion, transcurrido));

                if (!TextUtils.isEmpty(objetivoSesion)) {
                    noticontentBig.setTextViewText(R.id.objetivoSesion, objetivoSesion);
                } else {
                    noticontentBig.setViewVisibility(R.id.objetivoSesion, View.GONE);
                }

                noticontentBig.setProgressBar(R.id.progressSesion, 100, progreso, false);




                // The manager is fetched in onStart; before that no notification is posted.
                if(notificationManager == null) {
                    return;
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // In Android 8.0 And above, Notification Channel Should Correspond To Each Notification.
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(Constants.ID_CHANNEL_NOTIFICACION_SESSION);
                    // The channel is created only if missing, at low importance and without
                    // vibration, so the per-tick updates stay quiet.
                    if (notificationChannel == null) {
                        // Initialize Notification Channel
                        notificationChannel = new NotificationChannel(Constants.ID_CHANNEL_NOTIFICACION_SESSION, getResources().getString(R.string.notificacion_channel_session_name),
                                NotificationManager.IMPORTANCE_LOW);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setDescription(getResources().getString(R.string.notificacion_channel_session_descripcion));

                        // Create Notification Channel
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }


                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                    // Ongoing and not auto-cancelled, so the user cannot swipe it away; onDestroy
                    // cancels it by the same id.
                    Notification.Builder builder = new Notification.Builder(getActivity(), Constants.ID_CHANNEL_NOTIFICACION_SESSION)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setCustomContentView(noticontentSmall)
                            .setCustomBigContentView(noticontentBig)
                            .setContentIntent(pendingIntent);

                    builder.setChannelId(Constants.ID_CHANNEL_NOTIFICACION_SESSION);
                    // Send Notification.
                    notificationManager.notify(Constants.ID_NOTIFICACION_SESSION, builder.build());
                } else {

                    // Initialize notification builder.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    builder.setSmallIcon(R.drawable.ic_notification)

                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setCustomContentView(noticontentSmall)
                            .setCustomBigContentView(noticontentBig)
                            .setContentIntent(pendingIntent);

                    // Send Notification.
                    notificationManager.notify(Constants.ID_NOTIFICACION_SESSION, builder.build());
                }






            }


        } catch (Exception e){
            e.printStackTrace();
        }

         }

    /**
     * Pads time fields to at least two digits: 5 gives 05, while 123 stays 123.
     */
    private DecimalFormat mTimeFormat = new DecimalFormat("#00");

    /**
     * Samples dated zero or earlier are logged and not stored, but the session totals are still
     * updated from the current sample in both cases.
     */
    private void saveSampleAndUpdateSessionValues() {


        //guardamos los datos del sample en el dispositivo.
        if(mSessionValues.getSample().getDate()>0){

            DALNONIXServiceData managerDalnonixData = ManagerDalnonixData.getInstance(getActivity());
            managerDalnonixData.guardarSampleSesion(mUser.getId(), mSessionValues.getSample());

        } else {

            Log.e("DALNONIX_APP","Sample ignorado: "+mSessionValues.getSample().getDate()+" ET: "+mSessionValues.getSample().getElapsedTime());
        }


        mSessionValues.updateValues(mUser, ManagerDalnonixData.getInstance(getActivity()));
    }

    /**
     * Shows a progress dialog, builds the session from the user, session values and data manager
     * on a background thread, then uploads it as JSON. Success sets EXIT and presses back to
     * leave. Failure shows a non-cancellable alert whose OK reopens the save dialog so the user
     * can try again. With no activity attached, nothing is built or uploaded.
     */
    private class AsyncTaskSaveSession extends AsyncTask<Void, Void, BMSession> {

        @Override
        protected void onPreExecute() {

            if (getActivity() != null) {
                showLoading(getActivity().getString(R.string.SESSION_END_SAVING));
            }
        }

        @Override
        protected BMSession doInBackground(Void... params) {
            BMSession bmSession = null;

            if (getActivity() != null) {
                bmSession = BMSession.generateSession(mUser, mSessionValues, ManagerDalnonixData.getInstance(getActivity()));
            }
            return bmSession;
        }

        @Override
        protected void onPostExecute(final BMSession bmSession) {

            if (getActivity() != null && bmSession != null) {
                ManagerDalnonixConnection.getInstance(getActivity()).requestUploadActivity(mUser, bmSession.toJson(), new ManagerDalnonixConnection.ConnectionResponseListener() {
                    @Override
                    public void onResponseOk(Object object) {
                        Log.d("DALNONIX_APP", "SAVE SESSION OK: " + object);


                        if (getActivity() != null) {
                            hideLoading();

                            // EXIT comes first so the bind listener lets this back press through.
                            mSessionState = SESSION_STATE_EXIT;
                            getActivity().onBackPressed();
                        }
                    }

                    @Override
                    public void onResponseError(Object object, int statusCode) {
                        Log.e("DALNONIX_APP", "Error al subir la sesion...");

                        if (getActivity() != null) {
                            hideLoading();

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.SAVE_SESSION_FAILED));
                            alertDialogBuilder.setNegativeButton(R.string.OK, (dialog, which) -> onEnterButtonClicked());
                            alertDialogBuilder.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Records the slope in the current sample divided by 100 (a slopeTarget of 5 gives 0.05) and
     * sends slopeTarget itself to the trainer 500 ms later. Any send still pending is dropped, so
     * of several changes within 500 ms only the last is sent. Resetting the counter delays the
     * periodic resend.
     */
    private void changeDALNONIXTrainerSlope() {

        BMSample bmSample = mSessionValues.getSample();
        bmSample.setSlope(slopeTarget / 100);

        if (this.handlerEnvioDatosRodillo != null) {
            this.handlerEnvioDatosRodillo.removeCallbacksAndMessages(null);
            this.handlerEnvioDatosRodillo = null;
        }

        // The Handler binds to the calling thread's looper; both callers run on the main thread,
        // so the delayed send does too.
        this.handlerEnvioDatosRodillo = new Handler();
        this.handlerEnvioDatosRodillo.postDelayed(() -> {

            try {
                ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().sendValueToTrainer(0, slopeTarget);
                Log.v("DALNONIX_APP", "Pendiente enviada: " + slopeTarget + " %");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);

        numSecondRefreshDataRoller=0;

    }

    private void changeDALNONIXTrainerERG() {


        if (this.handlerEnvioDatosRodillo != null) {
            this.handlerEnvioDatosRodillo.removeCallbacksAndMessages(null);
            this.handlerEnvioDatosRodillo = null;
        }

        this.handlerEnvioDatosRodillo = new Handler();
        this.handlerEnvioDatosRodillo.postDelayed(() -> {

            try {

                // A zero power target sends the same reset command used on start and destroy
                // instead of a power value of 0.
                if(powerTarget == 0){

                    ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().sendValueToTrainer(2, 0.0);

                } else {
                    ((DALNONIXHomeActivity) getActivity()).getDalnonixSensorManager().sendValueToTrainer(1, powerTarget);
                }
                


                Log.v("DALNONIX_APP", "Potencia enviada: " + powerTarget + " W");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);

        numSecondRefreshDataRoller = 0;

    }

    /**
     * Each change from the force view is stored, sent through the debounced trainer send and
     * confirmed with a 75 ms vibration when the device has a vibrator.
     */
    private SessionForceView.SessionForceListener mSessionForceListener = new SessionForceView.SessionForceListener() {
        @Override
        public void onPowerChanged(int power) {

            powerTarget = power;
            changeDALNONIXTrainerERG();

            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(75);
            }

        }

        @Override
        public void onSlopeChanged(double slope) {

            slopeTarget = slope;
            changeDALNONIXTrainerSlope();

            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(75);
            }

        }

        @Override
        public double getActualPower() {
            // Lets the force view read the latest measured power.
            return mSessionValues.getPower();
        }

    };


    /**
     * Receives sensor and account events from the host activity once onResume registers it.
     * Readings update the current sample, which the next timer tick saves. Connection loss zeroes
     * the device's readings and restarts scanning, and back press is turned into the
     * end-of-session flow.
     */
    private DALNONIXHomeActivity.FragmentBindListener fragmentBindListener = new DALNONIXHomeActivity.FragmentBindListener() {
        @Override
        public void onDeviceConnectionError(DalnonixDevice device) {

            Log.e("DALNONIX_APP", "Dispositivo error de conexion!");

            // Zeroes each reading the lost device type supplies by replaying a zero through
            // onDataNumberReceived, so later ticks do not keep saving stale values; other device
            // types zero nothing.
            switch (device.getType()){

                case 1:
                    this.onDataNumberReceived(1, 4, 0);
                    break;
                case 2:
                    this.onDataNumberReceived(2, 3, 0);
                    break;
                case 3:
                    this.onDataNumberReceived(3, 1, 0);
                    this.onDataNumberReceived(3, 4, 0);
                    this.onDataNumberReceived(3, 2, 0);
                    break;
                case 6:
                    this.onDataNumberReceived(6, 4, 0);
                    this.onDataNumberReceived(6, 2, 0);
                    break;
            }


            // Scanning starts on the UI thread and only when no scan is running; the TimerTask
            // here serves only as a Runnable.
            getActivity().runOnUiThread(new TimerTask() {
                @Override
                public void run() {

                    ManagerDalnonixSensors managerDalnonixSensors = ((DALNONIXHomeActivity)getActivity()).getDalnonixSensorManager();

                    if (!managerDalnonixSensors.isSearching()) {
                        managerDalnonixSensors.startScanDevices(getActivity());
                    }

                }
            });


        }


        @Override
        public void onDeviceDisconnected(DalnonixDevice device) {

            Log.e("DALNONIX_APP", "Dispositivo desconectado!");

            switch (device.getType()){

                case 1:
                    this.onDataNumberReceived(1, 4, 0);
                    break;
                case 2:
                    this.onDataNumberReceived(2, 3, 0);
                    break;
                case 3:
                    this.onDataNumberReceived(3, 1, 0);
                    this.onDataNumberReceived(3, 4, 0);
                    this.onDataNumberReceived(3, 2, 0);
                    break;
                case 6:
                    this.onDataNumberReceived(6, 4, 0);
                    this.onDataNumberReceived(6, 2, 0);
                    break;
            }

            // As on a connection error, scanning restarts unless a scan is already running.
            getActivity().runOnUiThread(new TimerTask() {
                @Override
                public void run() {

                    ManagerDalnonixSensors managerDalnonixSensors = ((DALNONIXHomeActivity)getActivity()).getDalnonixSensorManager();

                    if (!managerDalnonixSensors.isSearching()) {
                        managerDalnonixSensors.startScanDevices(getActivity());
                    }

                }
            });
        }


        @Override
        public void onDataStringReceived(int deviceType, int dataType, String value) {

        }

        @Override
        public void onDataNumberReceived(int deviceType, int dataType, double value) {

            // Data type codes follow the case comments: 1 power, 4 cadence, 3 heart rate, 2 speed,
            // 10 virtual speed flag. Any value of zero or less is stored as 0.
            switch (dataType) {

                //potencia
                case 1:

                    Log.d("DALNONIX_APP", "POWER: " + value);

                    if (value > 0) {
                        mSessionValues.getSample().setPower(value);
                        numSecondsZeroPower = 0;

                        // A positive power reading ends an auto-pause only while its alert is
                        // still open and the session is not finishing; a pause from the save
                        // dialog is not lifted here.
                        if(mPaused && mSessionState != SESSION_STATE_FINISHING){

                                if(mDialogPause != null) {
                                    mPaused = false;
                                    // mPaused clears at once on this callback's thread, while the
                                    // alert is dismissed on the UI thread and checked again there
                                    // in case it already closed.
                                    getActivity().runOnUiThread(() -> {
                                        if(mDialogPause != null) {
                                            mDialogPause.dismiss();
                                            mDialogPause = null;
                                        }
                                    });
                                }
                        }
                    } else{
                        mSessionValues.getSample().setPower(0);
                    }

                    break;

                //cadencia
                case 4:

                    Log.d("DALNONIX_APP", "CADENCE: " + value);

                    // Cadence from device type 1 or 6 is always used; cadence from other devices
                    // is used only while neither 1 nor 6 is connected.
                    boolean saveCadence = deviceType == 1
                            || deviceType == 6
                            || (!ManagerDalnonixSensors.getInstance().isDeviceTypeConected(1)
                            && !ManagerDalnonixSensors.getInstance().isDeviceTypeConected(6));

                    if (saveCadence) {

                        if (value > 0) {
                            mSessionValues.getSample().setCadence(value);
                        } else {
                            mSessionValues.getSample().setCadence(0);
                        }
                    }

                    break;

                //pulso
                case 3:

                    Log.d("DALNONIX_APP", "HEART RATE: " + value);

                    if (value > 0) {
                        mSessionValues.getSample().setHeartRate(value);
                    } else {
                        mSessionValues.getSample().setHeartRate(0);
                    }
                    break;

                //velocidad
                case 2:

                    Log.d("DALNONIX_APP", "SPEED: " + value);

                    boolean saveSpeed = false;

                    // Speed from device type 3 always counts; speed from other devices counts only
                    // while no type 3 device is connected.
                    if (deviceType == 3
                            || !ManagerDalnonixSensors.getInstance().isDeviceTypeConected(3)) {
                        saveSpeed = true;
                    }

                    if (saveSpeed) {
                        if (value > 0) {
                            mSessionValues.getSample().setSpeed(value);
                            // Speed in km/h divided by 3.6 gives metres per second, stored as this
                            // sample's distance: 18 km/h gives 5.
                            mSessionValues.getSample().setFlatDistance(value / 3.6);
                            mSessionValues.setSampleDistance(value / 3.6);
                        } else {
                            mSessionValues.getSample().setSpeed(0);
                            mSessionValues.getSample().setFlatDistance(0);
                        }
                    }


                    break;

                //velocidad virtual
                case 10:

                    // Only a value of exactly 1 sets the flag.
                    mSessionValues.getSample().setVirtualSpeed(value == 1);

                    break;

                default:
                    break;
            }




        }

        @Override
        public void onStartSearching() {

        }

        @Override
        public void onStopSearching() {

            // When a scan ends without a type 3 device connected but a trainer address is stored,
            // scanning restarts so the app keeps looking for it.
            DALNONIXHomeActivity dalnonixHomeActivity = (DALNONIXHomeActivity)getActivity();

            ManagerDalnonixSensors managerDalnonixSensors = dalnonixHomeActivity.getDalnonixSensorManager();

            //buscamos dispositivos, si tenemos  una direccion en el share preferences  del rodillo
            //pero la sesión actual no se beneficia de este rodillo, lo buscamos.
            boolean searchDevices = !TextUtils.isEmpty(UtilDalnonix.getTrainerAddress(getActivity())) && !managerDalnonixSensors.isDeviceTypeConected(3);

            if (searchDevices) {
                managerDalnonixSensors.startScanDevices(getActivity());
            }

        }

        @Override
        public void onDeviceConnected(DalnonixDevice device) {

        }

        @Override
        public void onDeviceFound(DalnonixDevice device) {

        }

        @Override
        public void onRefreshUser(DalnonixUser user) {

            // A null user keeps the previous one and is reported to Crashlytics; the KPI
            // indicators reload in both cases.
            if (user != null) {
                mUser = user;
            } else {
                Crashlytics.logException(new Exception("Entrenamiento refrescado con un usuario nulo"));
            }

            kpisView.loadIndicators(mUser);
        }

        @Override
        public void onRefreshTarget(BMTarget bmTarget) {

            // Only the force view is reconfigured; the chart and mTrainerSession keep the setup
            // from onCreateView.
            mTarget = bmTarget;
            sessionForceView.config(mTarget, mSessionForceListener);


        }

        @Override
        public boolean backPressed() {

            boolean backPressed = false;

            // Consumes back press and opens the save dialog unless the state is EXIT, which is set
            // just before this fragment's own onBackPressed calls.
            if (mSessionState != SESSION_STATE_EXIT) {
                onEnterButtonClicked();
                backPressed = true;
            }

            return backPressed;
        }
    };


    /**
     * Once bound, ClearNotificationService is also started, so its life is not tied only to this
     * binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            if (getActivity() != null) {
                getActivity().startService(new Intent(getActivity(), ClearNotificationService.class));
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Binds the service and fetches the notification manager that sendStatusSessionNotification
     * needs; onDestroy undoes the binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(getActivity() != null) {
            getActivity().bindService(new Intent(getActivity(), ClearNotificationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            UtilAnalitycs.trackSelectContent(getActivity(), "DALNONIX_ENTRENAMIENTO", "Entrenamiento", "fragment");
        }
    }

    /**
     * A running session is marked PAUSED so a later startSession on this instance would keep its
     * values. Teardown then unbinds the service, printing and ignoring any exception from
     * unbindService, resets the trainer load, stops the timer, releases the wake lock and cancels
     * the ongoing notification.
     */
    @Override
    public void onDestroy() {



        if(mSessionState == SESSION_STATE_RUNNING){
            mSessionState = SESSION_STATE_PAUSED;
        }

        DALNONIXHomeActivity dalnonixHomeActivity = (DALNONIXHomeActivity) getActivity();

        if(dalnonixHomeActivity!=null) {
            try {
                dalnonixHomeActivity.unbindService(serviceConnection);
            } catch (Exception e){
                e.printStackTrace();
            }

            //RESET SLOPE to ZERO
            dalnonixHomeActivity.getDalnonixSensorManager().sendValueToTrainer(2, 0.0);

        }



        stopSession();

        mWakeLock.release();

        if(notificationManager!=null) {
            notificationManager.cancel(Constants.ID_NOTIFICACION_SESSION);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers the bind listener on every resume and hides the toolbar and navigation menu
        // while the session screen is in front.
        if(getActivity() != null){
            ((DALNONIXHomeActivity) getActivity()).setFragmentBindListener(fragmentBindListener);

            //Se oculta
            ((DALNONIXHomeActivity) getActivity()).getToolbarView().setVisibility(View.GONE);

            //Disable menu
            ((DALNONIXHomeActivity) getActivity()).setEnableNavegationMenu(false);
        }
    }

    /**
     * Restores the toolbar and menu hidden in onResume; the bind listener stays registered.
     */
    @Override
    public void onPause() {
        ((DALNONIXHomeActivity) getActivity()).getToolbarView().setVisibility(View.VISIBLE);

        //Enable menu
        ((DALNONIXHomeActivity) getActivity()).setEnableNavegationMenu(true);

        super.onPause();


    }
}
