/*
 * Runs a non-cancelable dialog through four modes: an initial prompt, a progress phase, a success
 * result and a failure result. Pressing continue sends the value 4, 0.0 to the trainer through the
 * ManagerDalnonixSensors singleton and enters progress mode. Progress mode animates the bar over
 * one minute and schedules two timer tasks: at 15 s it calls the listener's onDesbloqueoEnviado,
 * and at 60 s it reveals a cancel button that leads to failure mode. The host calls
 * setDatoRodilloRecibido when data arrives, which switches to success only while progress mode is
 * active.
 */
package com.dalnonix.bkoolmobile.fragments.dialogs;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.general.UtilAnalitycs;
import com.dalnonix.sensors.ManagerDalnonixSensors;

import java.util.Timer;
import java.util.TimerTask;

public class BusquedaDesbloqueoDialogFragment extends DialogFragment {

    public final static String TAG = "BusquedaDesbloqueoDialogFragment";

    /**
     * Mode values stored in modeDialog; setDatoRodilloRecibido reads modeDialog to accept data
     * only during MODE_PROGRESS.
     */
    private final static int MODE_INIT = 0;
    private final static int MODE_PROGRESS = 1;
    private final static int MODE_FIN_OK = 2;
    private final static int MODE_FIN_KO = 3;
    /**
     * Upper bound of the progress bar. The animator runs from 1 to this value linearly over
     * TIEMPO_ESPERA, so 30 s in the bar sits near 500.
     */
    private final static int MAX_RANGE = 1000;
    private final static long TIEMPO_ESPERA = 60000; // 1 minuto
    private ProgressBar progressDesbloqueo;
    private TextView textoInfo;
    private TextView textoTitleInfo;
    private ImageView imagenResultado;
    private Button bCancel;
    private Button bContinue;
    private ValueAnimator animator;
    private Timer timer;
    private int modeDialog;
    private BusquedaDesbloqueoListener busquedaDesbloqueoListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Back presses and outside touches do not close the dialog, so only the buttons set in
        // setMode can leave it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_busqueda_desbloqueo, parent, false);
        progressDesbloqueo = (ProgressBar)view.findViewById(R.id.progressDesbloqueo);
        textoTitleInfo = (TextView)view.findViewById(R.id.textoTitleInfo);
        textoInfo = (TextView)view.findViewById(R.id.textoInfo);
        imagenResultado = (ImageView)view.findViewById(R.id.imagenResultado);
        bCancel =(Button)view.findViewById(R.id.bCancel);
        bContinue=(Button)view.findViewById(R.id.bContinue);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setMode touches every view field, so it can only run after onCreateView has bound them.
        setMode(MODE_INIT);
    }

    @Override
    public void onStart() {
       super.onStart();
       UtilAnalitycs.trackSelectContent(getActivity(),"BUSQUEDA","Desbloquear rodillo", "fragment_dialog" );
       // getDialog() is null when the fragment is shown embedded rather than as a dialog;
       // otherwise the window is stretched to full width.
       if(getDialog()!=null && getDialog().getWindow()!=null){
           getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
       }
    }

    @Override
    public void onDestroy() {
        // The timer thread ends with the dialog, whatever screen it was on.
        if(timer!=null){
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Records the mode first, then reconfigures texts, visibility and click listeners for that
     * mode. It touches views, so every call must happen on the UI thread, which is why the timer
     * tasks and setDatoRodilloRecibido post through runOnUiThread.
     */
    private void setMode(int mode){
        modeDialog = mode;
        switch (mode){
            case MODE_INIT:
                textoTitleInfo.setText(R.string.liberar_rodillo_title);
                textoInfo.setVisibility(View.VISIBLE);
                textoInfo.setText(R.string.liberar_rodillo_descripcion);
                progressDesbloqueo.setVisibility(View.GONE);
                bCancel.setVisibility(View.VISIBLE);
                bCancel.setOnClickListener(view -> dismiss());
                bContinue.setVisibility(View.VISIBLE);
                bContinue.setOnClickListener(view -> {
                    UtilAnalitycs.trackAction(getActivity(), "BTN_DESBLOQUEAR_RODILLO", "Desbloquear rodillo", "busqueda" );
                    // The command to the trainer is sent before the switch, so the progress timing
                    // starts once it has been issued.
                    ManagerDalnonixSensors.getInstance().sendValueToTrainer(4, 0.0);
                    setMode(MODE_PROGRESS);
                });
                break;
            case MODE_PROGRESS:
                textoTitleInfo.setText(R.string.liberar_rodillo_proceso_title);
                textoInfo.setVisibility(View.GONE);
                progressDesbloqueo.setVisibility(View.VISIBLE);
                progressDesbloqueo.setMax(MAX_RANGE);
                bCancel.setVisibility(View.GONE);
                bContinue.setVisibility(View.GONE);
                // Progress follows elapsed time only, not any reply from the trainer.
                animator = ValueAnimator.ofInt(1, MAX_RANGE);
                animator.setDuration(TIEMPO_ESPERA); // 1 min
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(animation -> {
                    int value = (int) animation.getAnimatedValue();
                    progressDesbloqueo.setProgress(value);
                });
                animator.start();
                // A single Timer thread runs both tasks below; it is the same timer that onDestroy
                // and MODE_FIN_OK cancel.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's background thread, so the work is posted
                        // to the UI thread. It is skipped when the fragment is already detached
                        // and getActivity() returns null.
                        if(getActivity()!=null) {
                            getActivity().runOnUiThread(() -> {
                                if(busquedaDesbloqueoListener!=null)busquedaDesbloqueoListener.onDesbloqueoEnviado();
                            });
                        }
                    }
                }, 15000); // 15 segundos
                // If no success arrived within the full wait, the cancel button reappears, now
                // leading to failure mode instead of dismissing. The progress bar stays visible
                // until it is pressed.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(getActivity()!=null) {
                            getActivity().runOnUiThread(() -> {
                                bCancel.setVisibility(View.VISIBLE);
                                bCancel.setOnClickListener(view -> setMode(MODE_FIN_KO));
                            });
                        }
                    }
                }, TIEMPO_ESPERA);
                break;
            case MODE_FIN_OK:
                // Update listeners are removed before cancel so the bar gets no further progress
                // writes. Cancelling the timer drops pending tasks, so success before 15 s means
                // onDesbloqueoEnviado is never called.
                if(animator!=null){
                    animator.removeAllUpdateListeners();
                    animator.cancel();
                }
                if(timer!=null){
                    timer.purge();
                    timer.cancel();
                }
                textoTitleInfo.setText(R.string.liberar_rodillo_terminado_title);
                textoInfo.setVisibility(View.GONE);
                progressDesbloqueo.setVisibility(View.GONE);
                imagenResultado.setVisibility(View.VISIBLE);
                imagenResultado.setImageResource(R.drawable.ic_action_ok);
                bCancel.setVisibility(View.GONE);
                bContinue.setVisibility(View.VISIBLE);
                bContinue.setOnClickListener(view -> dismiss());
                break;
            // Reached only from the cancel button shown at the end of the wait, after both timer
            // tasks have run.
            case MODE_FIN_KO:
                textoTitleInfo.setText(R.string.liberar_rodillo_error_title);
                textoInfo.setVisibility(View.VISIBLE);
                textoInfo.setText(R.string.liberar_rodillo_error_descripcion);
                progressDesbloqueo.setVisibility(View.GONE);
                imagenResultado.setVisibility(View.VISIBLE);
                imagenResultado.setImageResource(R.drawable.ic_action_ko);
                bCancel.setVisibility(View.GONE);
                bContinue.setVisibility(View.VISIBLE);
                bContinue.setOnClickListener(view -> dismiss());
                break;
            default:
                break;
        }
    }

    /**
     * Callable from any thread, because the mode change is posted to the UI thread. Outside
     * progress mode, or while detached, it does nothing, so data arriving before continue or after
     * a result leaves the dialog unchanged.
     */
    public void setDatoRodilloRecibido(){
        if(modeDialog==MODE_PROGRESS && getActivity()!=null){
            getActivity().runOnUiThread(() -> setMode(MODE_FIN_OK));
        }
    }

    /**
     * A null listener is allowed; the 15 s callback is then skipped.
     */
    public void setBusquedaDesbloqueoListener(BusquedaDesbloqueoListener listener){
        busquedaDesbloqueoListener = listener;
    }

    public interface BusquedaDesbloqueoListener{
        void onDesbloqueoEnviado();
    }
}
