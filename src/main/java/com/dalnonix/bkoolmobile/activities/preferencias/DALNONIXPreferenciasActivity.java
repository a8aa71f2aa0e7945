/*
 * Shows the about screen: it sets up a toolbar and wires four rows and the version row. Each of
 * the comments, conditions and privacy rows logs an analytics action, then sends an email or opens
 * a URL. The connectivity row opens the connectivity info screen. The version row counts taps in
 * an instance field; every tenth tap flips the beta-features flag kept by UtilDalnonix, which the
 * connectivity screen reads to decide whether its sensor switches are shown.
 */
package com.dalnonix.bkoolmobile.activities.preferencias;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.bkoolmobile.general.UtilAnalitycs;
import com.dalnonix.bkoolmobile.general.UtilDalnonix;
import com.dalnonix.registrousuarios.utils.DalnonixUtils;

/**
 * DALNONIXPreferenciasActivity
 */
public class DALNONIXPreferenciasActivity extends AppCompatActivity {

    /**
     * Taps on the version row since the last toggle. It goes back to 0 after each tenth tap, and a
     * new instance of the activity starts again at 0.
     */
    private int touchsBetaFeatures = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencias);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarView);
        toolbar.setTitle(R.string.ABOUT_DALNONIX);
        toolbar.setBackgroundResource(R.color.grayActionbar);
        toolbar.setTitleTextColor(ActivityCompat.getColor(DALNONIXPreferenciasActivity.this, R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        //Padding para entorno de Status Bar transparente
        toolbar.setPadding(0, DalnonixUtils.getStatusBarHeight(this), 0, 0);

        // The toolbar is styled before it becomes the support action bar. Its navigation icon then
        // arrives as android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(toolbar);

        LinearLayout layoutComments = (LinearLayout) findViewById(R.id.layoutComments);
        LinearLayout layoutConditions = (LinearLayout) findViewById(R.id.layoutConditions);
        LinearLayout layoutPolicy = (LinearLayout) findViewById(R.id.layoutPolicy);
        LinearLayout layoutInfoConectivity = (LinearLayout) findViewById(R.id.layoutInfoConectivity);

        TextView versionApp =  (TextView) findViewById(R.id.versionApp);

        // Each row listener logs its analytics action before acting, so the event is sent even if
        // no app can handle the email or URL.
        layoutComments.setOnClickListener(view -> {
            UtilAnalitycs.trackAction(DALNONIXPreferenciasActivity.this, "DALNONIX_PREFERENCIAS", "Ir enviar mail", "listado");
            sendEmail();
        });

        layoutConditions.setOnClickListener(view -> {
            UtilAnalitycs.trackAction(DALNONIXPreferenciasActivity.this, "DALNONIX_PREFERENCIAS", "Ir condiciones", "listado");
            UtilDalnonix.openURL(DALNONIXPreferenciasActivity.this, getString(R.string.dalnonixConditionsUrl));
        });

        layoutPolicy.setOnClickListener(view -> {
            UtilAnalitycs.trackAction(DALNONIXPreferenciasActivity.this, "DALNONIX_PREFERENCIAS", "Ir privacidad", "listado");
            UtilDalnonix.openURL(DALNONIXPreferenciasActivity.this, getString(R.string.dalnonixPrivacityUrl));
        });

        layoutInfoConectivity.setOnClickListener(view -> {
            Intent i = new Intent(DALNONIXPreferenciasActivity.this, DALNONIXPreferenciasConectividadActivity.class);
            startActivity(i);
        });

        // The version name "1.11.0" and the number 74 are fixed here and fed as format arguments
        // into the resource string.
        versionApp.setText(getResources().getString(R.string.preferencia_version_app, "1.11.0", 74));

        // Taps 1 to 7 do nothing visible. Taps 8 and 9 show a countdown, but only while beta
        // features are off. Tap 10 flips the flag either way, shows the new state and resets the
        // counter, so the next cycle again needs ten taps.
        findViewById(R.id.layoutVersion).setOnClickListener(view -> {
            touchsBetaFeatures++;
            if (touchsBetaFeatures >= 10) {
                if (UtilDalnonix.isBetaFeaturesEnable(this)) {
                    Toast.makeText(this, "Beta Features disable", Toast.LENGTH_LONG).show();
                    UtilDalnonix.setBetaFeaturesEnable(this, false);
                } else {
                    Toast.makeText(this, "Beta Features enable", Toast.LENGTH_LONG).show();
                    UtilDalnonix.setBetaFeaturesEnable(this, true);
                }
                touchsBetaFeatures = 0;
            } else
            if (touchsBetaFeatures > 7 && !UtilDalnonix.isBetaFeaturesEnable(this)) {
                // The subtraction runs before the string concatenation: on tap 8, 10 - 8 gives 2,
                // and the toast reads "2 more for enable beta features".
                Toast.makeText(this, 10 - touchsBetaFeatures + " more for enable beta features", Toast.LENGTH_LONG).show();
            }
        });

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
        // The screen view is logged on every start, including on return from the connectivity
        // screen or the email chooser.
        UtilAnalitycs.trackSelectContent(DALNONIXPreferenciasActivity.this, "DALNONIX_PREFERENCIAS", "Preferencias", "activity");
    }

    /**
     * Envia un email al correo de dalnonix
     */
    private void sendEmail() {

        // A plain-text send intent with the contact address as a one-element array, the app name
        // as subject and an empty body. It is wrapped in a chooser so the user picks the app.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.dalnonixEmailContact)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, "Enviar Email"));
    }
}
