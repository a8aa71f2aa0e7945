/*
 * Fetches a user's activity history with an authenticated GET and turns the JSON reply into a
 * DalnonixUserHistory. doInBackground takes the bearer token from the DalnonixUser given to the
 * constructor and reads the whole body. On 200 or 201 it parses the totals plus one
 * DalnonixUserHistoryActivity per array element into the ResultRequest; other codes only log the
 * error body. The result then reaches the listener through the inherited onPostExecute.
 */
package com.dalnonix.registrousuarios.connection.tasks.activities;

import android.util.Log;

import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.bean.DalnonixUserHistory;
import com.dalnonix.registrousuarios.bean.DalnonixUserHistoryActivity;
import com.dalnonix.registrousuarios.bean.ResultRequest;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixConnection;
import com.dalnonix.registrousuarios.connection.tasks.RequestTaskDalnonixApi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistorialTaskDalnonixApi extends RequestTaskDalnonixApi {

    /**
     * Supplies the access token; a null user makes the Authorization line throw, which the outer
     * catch turns into a null result.
     */
    private DalnonixUser dalnonixUser;
    public HistorialTaskDalnonixApi(String urlRequest, ManagerDalnonixConnection.ConnectionResponseListener connectionResponseListener, DalnonixUser dalnonixUser) {
        super(urlRequest, connectionResponseListener);
        this.dalnonixUser = dalnonixUser;
    }

    /**
     * Obtenemos el historial de actividades del usuario
     */
    @Override
    protected ResultRequest doInBackground(Object... params) {

        InputStream iStream = null;
        HttpsURLConnection urlConnection = null;
        ResultRequest resultRequest = null;

        try {
            // GET sends no body, so output stays disabled.
            urlConnection = getHttpsURLConnection("GET", false);

            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestProperty("Authorization", "Bearer " + dalnonixUser.getTokenAccess());

            // Iniciamos coneccion
            urlConnection.connect();

            // Respuesta HTTP
            int responseCode = urlConnection.getResponseCode();
            // Stays null unless the whole body parses. The listener then gets onResponseError
            // with code -1.
            DalnonixUserHistory dalnonixUserHistory = null;
            // Nos aseguramos de recibir la respuesta del Servidor
            resultRequest = new ResultRequest();
            String line;
            // The status is recorded before any body is read; getResponseCode blocked until it
            // arrived, within the timeouts set in getHttpsURLConnection.
            resultRequest.setCode(responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                iStream = urlConnection.getInputStream();
                if (iStream != null) {
                    StringBuilder sb = new StringBuilder();
                    // No charset is given, so the platform default is used; readLine drops line
                    // breaks, which joins the lines but leaves JSON meaning unchanged.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    Log.v("DALNONIX_REGISTRO_LIB", sb.toString());
                    try {

                        JSONObject jObjData = new JSONObject(sb.toString());
                        dalnonixUserHistory = new DalnonixUserHistory();
                        // Missing keys do not fail here: optString gives "" and optInt gives 0.
                        dalnonixUserHistory.setTotalDistance(jObjData.optString("totalDistance"));
                        dalnonixUserHistory.setTotalNoOfActivities(jObjData.optInt("totalNoOfActivities"));
                        dalnonixUserHistory.setTotalTime(jObjData.optString("totalTime"));

                        ArrayList<DalnonixUserHistoryActivity> activities = new ArrayList<>();
                        // optJSONArray returns null when activities is missing or not an array,
                        // which leaves an empty list rather than a failure.
                        JSONArray jArrActivities = jObjData.optJSONArray("activities");
                        if(jArrActivities != null){
                            for (int i = 0, len = jArrActivities.length(); i < len; i++) {
                                JSONObject jActivity = jArrActivities.getJSONObject(i);
                                DalnonixUserHistoryActivity dalnonixUserHistoryActivity = new DalnonixUserHistoryActivity();
                                dalnonixUserHistoryActivity.setActivity(jActivity.optString("activity"));
                                // A missing number gives NaN from optDouble, and it stays NaN
                                // after the cast to float.
                                dalnonixUserHistoryActivity.setCalories((float) jActivity.optDouble("calories"));
                                // A new parser is built per activity in the device locale; a
                                // missing date gives "" and parse throws ParseException, so one
                                // unparseable date drops the whole history through the catch
                                // below.
                                dalnonixUserHistoryActivity.setDate(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(jActivity.optString("date")));
                                dalnonixUserHistoryActivity.setDistance((float) jActivity.optDouble("distance"));
                                dalnonixUserHistoryActivity.setEffort(jActivity.optInt("effort"));
                                dalnonixUserHistoryActivity.setId(jActivity.optString("id"));
                                dalnonixUserHistoryActivity.setName(jActivity.optString("name"));
                                dalnonixUserHistoryActivity.setScore(jActivity.optInt("score"));
                                dalnonixUserHistoryActivity.setTime(jActivity.optInt("time"));
                                dalnonixUserHistoryActivity.setTotalAscent((float) jActivity.optDouble("totalAscent"));
                                dalnonixUserHistoryActivity.setTotalDistance((float) jActivity.optDouble("totalDistance"));
                                dalnonixUserHistoryActivity.setTotalTime(jActivity.optInt("totalTime"));
                                dalnonixUserHistoryActivity.setType(jActivity.optString("type"));

                                activities.add(dalnonixUserHistoryActivity);
                            }
                        }
                        dalnonixUserHistory.setActivities(activities);

                        // Set last, so after any parse failure the result carries no history
                        // object.
                        resultRequest.setObject(dalnonixUserHistory);
                    }catch (Exception e){
                        e.printStackTrace();
                        // A body that does not parse is reported as a failed request.
                        resultRequest.setCode(-1);
                    }

                }
            }else{
                // For other codes the body comes from getErrorStream, which can be null when the
                // server sent none; it is only logged, and the result keeps just the HTTP code.
                iStream = urlConnection.getErrorStream();
                if (iStream != null) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    Log.e("DALNONIX_REGISTRO_LIB", sb.toString());
                }
            }

            // The finally block still runs before this value is returned, closing the stream and
            // the connection.
            return resultRequest;


        } catch (Exception ex) {
            // Reached on connection, timeout or read failures; resultRequest is null if the
            // failure came before it was created, otherwise it is returned with the HTTP code
            // already set.
            ex.printStackTrace();
        } finally {
            // Cierro la coneccion
            if (iStream != null) {
                try {
                    // Closing the raw stream is enough; the reader built on it is not closed
                    // separately.
                    iStream.close();
                } catch (Exception ex) {
                    // NADA
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return resultRequest;
    }
}
