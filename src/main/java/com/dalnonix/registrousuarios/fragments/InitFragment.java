package com.dalnonix.registrousuarios.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dalnonix.registrousuarios.ManagerDalnonixRegistroUsuarios;
import com.dalnonix.registrousuarios.R;
import com.dalnonix.registrousuarios.bean.ConstantesRegistro;
import com.dalnonix.registrousuarios.bean.DalnonixInfo;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class InitFragment extends Fragment {

    public static final String TAG = "InitFragment";

    private ProgressBar imageInitLoader;
    private Button bRetry;

    public static InitFragment getInstance(){
        return new InitFragment();
    }

    public InitFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_init, null);
        imageInitLoader = (ProgressBar) rootView.findViewById(R.id.imageInitLoader);
        bRetry = (Button) rootView.findViewById(R.id.bRetry);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bRetry.setVisibility(View.GONE);
        bRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry skips the version check and only repeats the session restore.
                init();
            }
        });

        imageInitLoader.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
        imageInitLoader.setVisibility(View.VISIBLE);
        // The version check runs first. If the server asks for an update, MODE_ACTUALIZAR_APP is
        // set; any other answer, an unexpected response type or an error falls through to init().
        ManagerDalnonixConnection.getInstance(getActivity()).requestCheckLastVersion(getResources().getString(R.string.id_app_dalnonix), new ManagerDalnonixConnection.ConnectionResponseListener() {
            @Override
            public void onResponseOk(Object object) {
                // As in the relogin replies, a reply that arrives once the fragment is detached is
                // ignored.
                if (!isAdded()) return;
                if (object instanceof DalnonixInfo){
                    DalnonixInfo info = (DalnonixInfo) object;
                    if (info.isActualizar()){
                        ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).setMode(ConstantesRegistro.MODE_ACTUALIZAR_APP);
                    } else {
                        init();
                    }
                } else {
                    init();
                }
            }

            @Override
            public void onResponseError(Object object, int errorCode) {
                if (!isAdded()) return;
                init();
            }
        });

    }

    private void init(){
        // A stored logged-in user is restored by relogging with its refresh token; without one the
        // flow goes straight to MODE_INIT_SELECCION.
        DalnonixUser dalnonixUser = ManagerDalnonixDataRegistro.getInstance(getContext()).obtenerUsuarioLogado();
        if (dalnonixUser != null) {
            //Se intenta hacer logar simplemente con el token refrec
            ManagerDalnonixConnection.getInstance(getActivity()).requestRelogin(dalnonixUser.getTokenRefresh(), new ManagerDalnonixConnection.ConnectionResponseListener() {
                @Override
                public void onResponseOk(Object object) {

                    // The reply may arrive after the fragment is detached, when getActivity()
                    // would be null, so such replies are ignored.
                    if (isAdded()) {
                        DalnonixUser dalnonixUserRenew = (DalnonixUser) object;
                        DalnonixUser dalnonixUserOld = ManagerDalnonixDataRegistro.getInstance(getActivity()).obtenerUsuarioLogado();

                        // Only the tokens are taken from the reply; the rest of the stored profile
                        // is kept as it was.
                        dalnonixUserOld.setTokenAccess(dalnonixUserRenew.getTokenAccess());
                        dalnonixUserOld.setTokenRefresh(dalnonixUserRenew.getTokenRefresh());

                        ManagerDalnonixDataRegistro.getInstance(getActivity()).guardarUsuario(dalnonixUserOld);

                        imageInitLoader.clearAnimation();
                        imageInitLoader.setVisibility(View.GONE);
                        bRetry.setVisibility(View.GONE);

                        ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).onUserLogin();
                    }
                }

                @Override
                public void onResponseError(Object object, int errorCode) {

                    if (isAdded()) {
                        imageInitLoader.clearAnimation();
                        imageInitLoader.setVisibility(View.GONE);

                        // With a network available, the refresh token is treated as rejected: the
                        // message shows for 1000 ms, every stored user is deleted and
                        // MODE_INIT_SELECCION is set. Offline, the stored user is kept and Retry is
                        // offered.
                        if (ManagerDalnonixConnection.isNetworkEnabled(getActivity())) {
                            Snackbar.make(imageInitLoader, R.string.init_no_sesion_yet, 1000).show();
                            ManagerDalnonixDataRegistro.getInstance(getActivity()).borrarUsuarios();
                            ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).setMode(ConstantesRegistro.MODE_INIT_SELECCION);
                        } else {
                            bRetry.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).setMode(ConstantesRegistro.MODE_INIT_SELECCION);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }


}
