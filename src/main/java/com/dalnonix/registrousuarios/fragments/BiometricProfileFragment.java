/*
 * Collects gender, weight, height, birth date and the physical-conditions confirmation for the
 * user whose registration is unfinished, then sends them to the server. onCreate loads that user
 * into mUser, and onResume leaves the screen if there is none. Views are bound in onCreateView and
 * wired in onViewCreated. A view's selected state marks it as invalid: focus and unit-spinner
 * listeners set it per field, and comprobarCampos sets it for every failing field on submit. On a
 * successful response the server's copy of the user is stored and the registration manager is told
 * of the login; on an error only the loading dialog closes.
 */
package com.dalnonix.registrousuarios.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalnonix.registrousuarios.ManagerDalnonixRegistroUsuarios;
import com.dalnonix.registrousuarios.R;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.data.ManagerDalnonixDataRegistro;
import com.dalnonix.registrousuarios.fragments.dialog.ExitBiometricProfileFragment;
import com.dalnonix.registrousuarios.utils.DalnonixUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BiometricProfileFragment extends Fragment {

    public static final String TAG = "BiometricProfileFragment";

    /**
     * The unfinished-registration user, read in onCreate and possibly null. onEnterButtonClicked
     * modifies it in place before sending it.
     */
    private DalnonixUser mUser;

    private Toolbar toolbarView;
    private AppCompatSpinner spGender;
    private EditText txtWeight;
    private AppCompatSpinner spWeight;
    private EditText txtHeight;
    private AppCompatSpinner spHeight;
    private Button btnBornDate;
    private LinearLayout llPhysicConditions;
    private AppCompatCheckBox switchPhysicConditions;
    private Button btnEnter;

    /**
     * Stays null until a date is picked. comprobarCampos refuses to submit while it is null, so
     * onEnterButtonClicked can format it without checking.
     */
    private Calendar mBornDate = null;

    /**
     * Created lazily by mostrarCargando and set back to null by ocultarCargando, so the next load
     * builds a fresh dialog.
     */
    protected ProgressDialog mProgressDialog;

    public static BiometricProfileFragment getInstance(){
        return new BiometricProfileFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = ManagerDalnonixDataRegistro.getInstance(getActivity()).obtenerUsuarioSinFinRegistro();

        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setBackgroundDrawableResource(R.color.blackA40);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_biometric_profile,container,false);
        toolbarView = (Toolbar) rootView.findViewById(R.id.toolbarView);
        spGender = (AppCompatSpinner) rootView.findViewById(R.id.spGender);
        txtWeight = (EditText) rootView.findViewById(R.id.txtWeight);
        spWeight = (AppCompatSpinner) rootView.findViewById(R.id.spWeight);
        txtHeight = (EditText) rootView.findViewById(R.id.txtHeight);
        spHeight = (AppCompatSpinner) rootView.findViewById(R.id.spHeight);
        btnBornDate = (Button) rootView.findViewById(R.id.btnBornDate);
        llPhysicConditions = (LinearLayout) rootView.findViewById(R.id.llPhysicConditions);
        switchPhysicConditions = (AppCompatCheckBox) rootView.findViewById(R.id.switchPhysicConditions);
        btnEnter = (Button) rootView.findViewById(R.id.btnEnter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbarView.setTitle(R.string.register_info_sport_profile);
        toolbarView.setNavigationIcon(R.drawable.ic_close);
        toolbarView.setBackgroundResource(R.color.grayActionbar);
        toolbarView.setTitleTextColor(ActivityCompat.getColor(getActivity(), R.color.white));
        toolbarView.setNavigationContentDescription(R.string.register_info_sport_profile);
        // Closing does not leave the screen directly. It opens ExitBiometricProfileFragment
        // through the activity's framework FragmentManager rather than the support one.
        toolbarView.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ExitBiometricProfileFragment exitBiometricProfileFragment = ExitBiometricProfileFragment.getInstance();
                exitBiometricProfileFragment.show(getActivity().getFragmentManager(),"ExitBiometricProfileFragment");
            }
        });
        // Top padding equal to the status bar height moves the toolbar's contents below the status
        // bar.
        toolbarView.setPadding( 0, DalnonixUtils.getStatusBarHeight(getActivity()),0,0);


        btnBornDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarFechaNaciemiento();
            }
        });

        // Tapping anywhere on the row toggles the checkbox, which in turn fires mCheckedListener.
        llPhysicConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPhysicConditions.setChecked(!switchPhysicConditions.isChecked());
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEnterButtonClicked();
            }
        });

        // Both numeric fields share one listener, which revalidates a field when it loses focus
        // and clears its error mark when it gains focus.
        txtWeight.setOnFocusChangeListener(mFieldOnFocusChangeListener);
        txtHeight.setOnFocusChangeListener(mFieldOnFocusChangeListener);
        switchPhysicConditions.setOnCheckedChangeListener(mCheckedListener);

        initSpinners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onEnterButtonClicked writes to mUser, so when no unfinished user exists the screen is
        // left with a back press.
        if (mUser == null){
            Log.e("DALNONIX_REGISTRO_LIB", "UNEXPECTED user not exists");
            getActivity().onBackPressed();
        }
    }


    private void initSpinners() {
        // The spinner positions carry meaning elsewhere. onEnterButtonClicked indexes this same
        // array by the gender position. For weight and height, position 0 is treated as kg or cm
        // and position 1 as lb or ft.
        String[] genders = getResources().getStringArray(R.array.register_info_gender);
        ArrayAdapter<String> adapterGender = new ArrayAdapter<String>(getActivity(), R.layout.item_form_spinner, R.id.tvSpinner, genders);
        adapterGender.setDropDownViewResource(R.layout.item_form_spinner_item);
        spGender.setBackgroundDrawable(null);
        spGender.setAdapter(adapterGender);

        String[] weightUnits = getResources().getStringArray(R.array.register_info_weight);
        ArrayAdapter<String> adapterWeight = new ArrayAdapter<String>(getActivity(), R.layout.item_form_spinner, R.id.tvSpinner, weightUnits);
        adapterWeight.setDropDownViewResource(R.layout.item_form_spinner_item);
        spWeight.setBackgroundDrawable(null);
        spWeight.setAdapter(adapterWeight);
        // Changing the unit revalidates the text already typed against the newly chosen unit.
        spWeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                actualizarEstadoCampos(txtWeight);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        String[] heightUnits = getResources().getStringArray(R.array.register_info_height);
        ArrayAdapter<String> adapterHeight = new ArrayAdapter<String>(getActivity(), R.layout.item_form_spinner, R.id.tvSpinner, heightUnits);
        adapterHeight.setDropDownViewResource(R.layout.item_form_spinner_item);
        spHeight.setBackgroundDrawable(null);
        spHeight.setAdapter(adapterHeight);
        spHeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                actualizarEstadoCampos(txtHeight);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    //region Funciones de cálculos

    /**
     * Muestra un DatePickerDialog para la selección de fecha de nacimiento
     */
    private void mostrarFechaNaciemiento(){
        // With no date chosen yet, the picker opens 14 years before today; for example, in year Y
        // it opens on the same day and month of year Y-14. Once a date exists, fechaNacimiento is
        // the same object as mBornDate, and the subtraction is skipped.
        Calendar fechaNacimiento = (mBornDate != null) ? mBornDate: Calendar.getInstance();
        if (mBornDate == null)
            fechaNacimiento.add(Calendar.YEAR, -14);


        DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Created on the first pick. Only the year, month and day are set, so the other
                // fields keep the time at which it was created.
                if (mBornDate == null)
                    mBornDate = Calendar.getInstance();
                mBornDate.set(Calendar.YEAR, year);
                mBornDate.set(Calendar.MONTH, monthOfYear);
                mBornDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The same dd/MM/yyyy pattern that onEnterButtonClicked uses to store the date on
                // the user.
                SimpleDateFormat mFormatActual = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                btnBornDate.setText(mFormatActual.format(mBornDate.getTime()));

                // Marks the button as invalid as soon as DalnonixUtils.isAge rejects the date, before
                // the form is submitted.
                btnBornDate.setSelected(!DalnonixUtils.isAge(mBornDate));
            }
        }, fechaNacimiento.get(Calendar.YEAR), fechaNacimiento.get(Calendar.MONTH), fechaNacimiento.get(Calendar.DAY_OF_MONTH));
        mDatePicker.show();

    }

    //endregion


    private void onEnterButtonClicked() {
        // When validation fails, comprobarCampos has already shown the error and marked the
        // fields, so nothing is sent.
        if (comprobarCampos()) {
            // Unparseable text falls back to 0.
            double weight = DalnonixUtils.parseDouble(txtWeight.getText().toString(), 0);
            double height = DalnonixUtils.parseDouble(txtHeight.getText().toString(), 0);

            // Position 1 means lb or ft, which is converted to kg or cm; position 0 values are
            // used as entered.
            double weightkg = (spWeight.getSelectedItemPosition() == 1) ? DalnonixUtils.convertLbToKg(weight) : weight ;
            double heightcm = (spHeight.getSelectedItemPosition() == 1) ? DalnonixUtils.convertFtToCm(height) : height ;

            String[] genders = getResources().getStringArray(R.array.register_info_gender);
            String gender = genders[spGender.getSelectedItemPosition()];

            // The selected label is compared with the localized MALE string, and any other label
            // is sent as "FEMALE".
            mUser.setGender((gender.equals(getString(R.string.MALE)) ? "MALE" : "FEMALE" ));
            // The int cast truncates: 70.9 kg is stored as 70 and 175.6 cm as 175.
            mUser.setWeight((int) weightkg);
            mUser.setHeight((int)heightcm);

            SimpleDateFormat mFormatActual = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            mUser.setDateOfBirth(mFormatActual.format(mBornDate.getTime()));
            // Always true here, because comprobarCampos refuses to submit unless the
            // physical-conditions checkbox is checked.
            mUser.setRisksAccepted(true);

            // Shown before the request and closed in both response callbacks.
            mostrarCargando(getString(R.string.loading));
            ManagerDalnonixConnection.getInstance(getActivity()).requestSendProfileData(mUser, new ManagerDalnonixConnection.ConnectionResponseListener() {
                @Override
                public void onResponseOk(Object object) {
                    Log.v("DALNONIX_REGISTRO_LIB", "SE HAN ACTUALIZADO LOS DATOS DEL USUARIO.");
                    // Stores the user object returned by the server, not mUser, and casts the
                    // response to DalnonixUser.
                    ManagerDalnonixDataRegistro.getInstance(getActivity()).guardarUsuario((DalnonixUser) object);
                    ocultarCargando();
                    ManagerDalnonixRegistroUsuarios.getInstance(getActivity()).onUserLogin();
                }

                @Override
                public void onResponseError(Object object, int errorCode) {
                    // The form stays open for another attempt. The failure is only logged, with no
                    // message shown to the user.
                    Log.e("DALNONIX_REGISTRO_LIB", "NO SE HA PODIDO GUARDAR LOS DATOS: "+errorCode);
                    ocultarCargando();
                }
            });
        }
    }

    //region Funciones para el control de los campos

    /**
     * Retorna un boolean de si se han validado correctamente los datos del formulario.
     * Si no se pasa se muestra un mensaje de error.
     */
    private boolean comprobarCampos() {
        // The four checks never return early, so every invalid field is marked in a single pass.
        // textoERROR is the same string for every failure, so only whether it is non-null decides
        // the result.
        double weight = DalnonixUtils.parseDouble(txtWeight.getText().toString(), 0);
        double height = DalnonixUtils.parseDouble(txtHeight.getText().toString(), 0);

        String textoERROR = null;
        if ( !( switchPhysicConditions.isChecked() )){
            textoERROR = getString(R.string.register_info_sport_profile_error);
            llPhysicConditions.setSelected(true);
        }

        // A missing date and a date rejected by isAge are treated the same way.
        if ( (mBornDate == null) ||  !( DalnonixUtils.isAge(mBornDate) )) {
            textoERROR = getString(R.string.register_info_sport_profile_error);
            btnBornDate.setSelected(true);
        }

        // The second argument is true when position 0 (cm) is selected; for weight it means kg.
        if ( !( DalnonixUtils.isHeight(height, spHeight.getSelectedItemPosition() == 0) ) ){
            textoERROR = getString(R.string.register_info_sport_profile_error);
            txtHeight.setSelected(true);
        }

        if ( !( DalnonixUtils.isWeight(weight, spWeight.getSelectedItemPosition() == 0) ) ) {
            textoERROR = getString(R.string.register_info_sport_profile_error);
            txtWeight.setSelected(true);
        }


        // The snackbar is anchored to the toolbar and tinted red. Returning false stops
        // onEnterButtonClicked.
        if (textoERROR != null){
            Snackbar errorSnackbar = Snackbar.make(toolbarView, textoERROR, Snackbar.LENGTH_LONG);
            errorSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.redDalnonix));
            errorSnackbar.show();
            return false;
        }

        return true;
    }

    /**
     * Checking the box clears the row's error mark. Unchecking it does not restore the mark; only
     * comprobarCampos sets it again on submit.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked){
                llPhysicConditions.setSelected(false);
            }
        }
    };

    /**
     * Registered only on txtWeight and txtHeight, so the cast to EditText holds.
     */
    private View.OnFocusChangeListener mFieldOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            actualizarEstadoCampos((EditText) view);
        }
    };

    private void actualizarEstadoCampos(EditText v){
        // An unfocused field is validated only if it has text; an empty unfocused field keeps
        // whatever mark it had. A focused field always has its mark cleared.
        if ( !( v.hasFocus() ) && ( v.getText().length() > 0 )) {
            // Tipo de campo según la unidad seleccionada: 5 kg, 6 lb, 7 cm, 8 ft
            int field = 0;
            // Position 0 of the matching unit spinner selects the kg or cm type, otherwise lb or
            // ft. The type stays 0 for any other EditText.
            if (v == txtWeight)
                field = (spWeight.getSelectedItemPosition() == 0) ? DalnonixUtils.FIELD_TYPE_WEIGHT_KG : DalnonixUtils.FIELD_TYPE_WEIGHT_LB;
            else if (v == txtHeight)
                field = (spHeight.getSelectedItemPosition() == 0) ? DalnonixUtils.FIELD_TYPE_HEIGHT_CM : DalnonixUtils.FIELD_TYPE_HEIGHT_FT;

            if (DalnonixUtils.isField(v.getText().toString(), field))
                v.setSelected(false);
            else
                v.setSelected(true);
        } else if (v.hasFocus()){
            v.setSelected(false);
        }
    }

    /**
     * Muestra una progress dialog en el fragment
     * @param mensaje Mensaje a mostrar mientras está ocn la progressdialog
     */
    private void mostrarCargando(String mensaje){
        // The message is set only when the dialog is created. A later call with different text
        // reuses the existing dialog and its old message until ocultarCargando clears it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(mensaje);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    /**
     * Oculta el progressDialog si se está mostrando
     */
    private void ocultarCargando(){
        if (mProgressDialog != null && mProgressDialog.isShowing()){
            // After dismissing, the field is set to null so that the next mostrarCargando builds a
            // new dialog.
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }
    }

    //endregion
}
