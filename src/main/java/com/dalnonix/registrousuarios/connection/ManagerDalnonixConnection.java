/*
 * Builds request URLs from string resources and starts the background tasks that talk to the login
 * and core servers, giving each task a ConnectionResponseListener. Several requests are chained:
 * one task's success callback starts the next task, and an error at any stage is forwarded to the
 * caller's listener when it is not null. requestRememberPassword and requestRegister first log in
 * with fixed client credentials to get an access token for the core call. The two server URLs are
 * shared state read at each call, so setEntornoDesarrollo affects only requests made after it.
 */
package com.dalnonix.registrousuarios.connection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnonix.registrousuarios.R;
import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.connection.tasks.activities.HistorialTaskDalnonixApi;
import com.dalnonix.registrousuarios.connection.tasks.activities.UploadTaskDalnonixApi;
import com.dalnonix.registrousuarios.connection.tasks.general.CheckLastFirmwareDalnonixApi;
import com.dalnonix.registrousuarios.connection.tasks.general.CheckLastVersionDalnonixApi;
import com.dalnonix.registrousuarios.connection.tasks.user.ActualizarUsuarioTaskDalnonixApi;
import com.dalnonix.registrousuarios.connection.tasks.user.LoginTaskDalnonixApi;
import com.dalnonix.registrousuarios.connection.tasks.user.PerfilUsuarioTaskDalnonixApi;
import com.dalnonix.registrousuarios.connection.tasks.user.RegistroUsuarioTaskDalnonixApi;
import com.dalnonix.registrousuarios.connection.tasks.user.ReloginTaskDalnonixApi;
import com.dalnonix.registrousuarios.connection.tasks.user.RememberPasswordTaskDalnonixApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ManagerDalnonixConnection {

    /**
     * Callbacks the tasks use to report a result. Callers here cast response to DalnonixUser where
     * a user is expected, and this class passes errorCode through unchanged.
     */
    public interface ConnectionResponseListener {
        void onResponseOk(Object response);
        void onResponseError(Object response, int errorCode);
    }

    /**
     * Created lazily. The Context given to the first getInstance call is the one kept, and
     * contexts passed on later calls are ignored.
     */
    private static ManagerDalnonixConnection instancia = null;

    public static ManagerDalnonixConnection getInstance(Context context) {
        if (instancia == null) {
            instancia = new ManagerDalnonixConnection(context);
        }
        return instancia;
    }

    private Context context;
    /**
     * Base URLs loaded from resources. Each request method appends a path resource to one of them
     * when it is called.
     */
    private String urlServerLogin, urlServerCore;

    private ManagerDalnonixConnection(Context context) {
        this.context = context;

        urlServerLogin = context.getString(R.string.urlServerLogin);
        urlServerCore = context.getString(R.string.urlServerCore);
    }

    /**
     * Establece las urls de los servidores de login y core según sea el entorno de desarrollo.
     */
    public void setEntornoDesarrollo(boolean desarrollo) {
        // true picks the _develop resources; false restores the same pair the constructor loads.
        if (desarrollo) {
            urlServerLogin = context.getString(R.string.urlServerLogin_develop);
            urlServerCore = context.getString(R.string.urlServerCore_develop);
        } else {
            urlServerLogin = context.getString(R.string.urlServerLogin);
            urlServerCore = context.getString(R.string.urlServerCore);
        }
    }

    /**
     * Runs in two steps. The login task authenticates against the login server, then
     * requestProfileUser fetches the returned user's profile. The caller's listener receives the
     * profile task's outcome, not the bare login result.
     */
    public void requestLogin(String username, String password, ConnectionResponseListener connectionResponseListener) {
        final String urlLogin = urlServerLogin + context.getResources().getString(R.string.path_login);

        LoginTaskDalnonixApi loginTaskDalnonixApi = new LoginTaskDalnonixApi(username, password, urlLogin, new ConnectionResponseListener() {
            @Override
            public void onResponseOk(Object response) {
                DalnonixUser usuarioLogueado = (DalnonixUser) response;
                // The caller's listener is passed on as it is, even when null.
                requestProfileUser(usuarioLogueado, connectionResponseListener);
            }

            @Override
            public void onResponseError(Object response, int errorCode) {
                // A null listener is allowed, and in that case the error is dropped.
                if (connectionResponseListener != null) {
                    connectionResponseListener.onResponseError(response, errorCode);
                }
            }
        });
        // Runs on AsyncTask's shared thread pool, so it can run alongside other requests instead
        // of queueing on the serial default executor. The single null fills the varargs parameter.
        loginTaskDalnonixApi.executeOnExecutor(LoginTaskDalnonixApi.THREAD_POOL_EXECUTOR, (Object) null);
    }

    /**
     * Runs in one step. The refresh token goes to the relogin path, the task reports straight to
     * the caller's listener, and no profile fetch follows.
     */
    public void requestRelogin(String tokenRefresh, ConnectionResponseListener connectionResponseListener) {
        final String urlRelogin = urlServerLogin + context.getResources().getString(R.string.path_relogin);

        ReloginTaskDalnonixApi reloginTaskDalnonixApi = new ReloginTaskDalnonixApi(tokenRefresh, urlRelogin, connectionResponseListener);
        reloginTaskDalnonixApi.executeOnExecutor(ReloginTaskDalnonixApi.THREAD_POOL_EXECUTOR, (Object) null);
    }

    /**
     * Runs in two steps. A client login yields an access token, which then authorizes the
     * core-server request that triggers the password reminder for mailRemember.
     */
    public void requestRememberPassword(final String mailRemember, final ConnectionResponseListener connectionResponseListener) {
        final String urlLogin = urlServerLogin + context.getResources().getString(R.string.path_login);

        // Logs in with fixed client credentials rather than the user's, so the token obtained
        // belongs to the client.
        LoginTaskDalnonixApi loginTaskDalnonixApi = new LoginTaskDalnonixApi("CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER", urlLogin, new ConnectionResponseListener() {
            @Override
            public void onResponseOk(Object response) {
                String mailRememberUTF8 = "";
                try {
                    // URLEncoder form-encodes the value before it goes into the path. Spaces
                    // become "+" and reserved characters are percent-escaped, so "ana lopez"
                    // becomes "ana+lopez". Every Java platform must support utf-8, so the
                    // empty-string fallback is not expected to be used.
                    mailRememberUTF8 = URLEncoder.encode(mailRemember, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // path_remember_password is a format resource that takes the encoded mail as its
                // argument, and the result is appended to the core server URL.
                final String urlRemember = urlServerCore + context.getResources().getString(R.string.path_remember_password, mailRememberUTF8);

                DalnonixUser dalnonixUserCliente = (DalnonixUser) response;
                RememberPasswordTaskDalnonixApi rememberPasswordTaskDalnonixApi = new RememberPasswordTaskDalnonixApi(dalnonixUserCliente.getTokenAccess(), urlRemember, connectionResponseListener);
                rememberPasswordTaskDalnonixApi.executeOnExecutor(RememberPasswordTaskDalnonixApi.THREAD_POOL_EXECUTOR, (Object) null);
            }

            @Override
            public void onResponseError(Object response, int errorCode) {
                if (connectionResponseListener != null) {
                    connectionResponseListener.onResponseError(response, errorCode);
                }
            }
        });
        loginTaskDalnonixApi.executeOnExecutor(LoginTaskDalnonixApi.THREAD_POOL_EXECUTOR, (Object) null);
    }

    /**
     * Fetches the user's profile from the core server. The username is URL-encoded into the path,
     * and the DalnonixUser passed in goes to the task along with the listener.
     */
    public void requestProfileUser(final DalnonixUser dalnonixUser, final ConnectionResponseListener connectionResponseListener) {
        String userNameUTF8 = "";
        try {
            userNameUTF8 = URLEncoder.encode(dalnonixUser.getUsername(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String urlProfileUser = urlServerCore + context.getResources().getString(R.string.path_profile_user, userNameUTF8);

        PerfilUsuarioTaskDalnonixApi perfilUsuarioTaskDalnonixApi = new PerfilUsuarioTaskDalnonixApi(dalnonixUser, urlProfileUser, connectionResponseListener);
        perfilUsuarioTaskDalnonixApi.executeOnExecutor(PerfilUsuarioTaskDalnonixApi.THREAD_POOL_EXECUTOR, (Object) null);
    }

    /**
     * Realiza la acción de registro dentro del servidor
     */
    public void requestRegister(final DalnonixUser dalnonixUser, final String password, final ConnectionResponseListener connectionResponseListener) {
        // Four stages run in order: a client login for a token, creation of the user on the core
        // server with that token, a login with the new user's credentials, and merging of the
        // session tokens into the registered user. A failure at any stage goes to the caller's
        // listener and stops the chain.
        final String urlLogin = urlServerLogin + context.getResources().getString(R.string.path_login);

        LoginTaskDalnonixApi loginTaskDalnonixApi = new LoginTaskDalnonixApi("CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER", urlLogin, new ConnectionResponseListener() {
            @Override
            public void onResponseOk(Object response) {
                final String urlRegister = urlServerCore + context.getResources().getString(R.string.path_create_user);

                final DalnonixUser dalnonixUserCliente = (DalnonixUser) response;
                // Registration body for the create-user path. userOrigin is always "MOBILE", and
                // the plain password comes from the method argument.
                JSONObject jsonDatosRegistro = new JSONObject();
                try {
                    jsonDatosRegistro.put("firstName", dalnonixUser.getFirstName());
                    jsonDatosRegistro.put("surname", dalnonixUser.getSurname());
                    jsonDatosRegistro.put("username", dalnonixUser.getUsername());
                    jsonDatosRegistro.put("password", password);
                    jsonDatosRegistro.put("userOrigin", "MOBILE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Uses the client's access token rather than a user token, since the user does not
                // exist yet at this point.
                RegistroUsuarioTaskDalnonixApi registroUsuarioTaskDalnonixApi = new RegistroUsuarioTaskDalnonixApi(jsonDatosRegistro, dalnonixUserCliente.getTokenAccess(), urlRegister, new ConnectionResponseListener() {
                    @Override
                    public void onResponseOk(Object response) {
                        final DalnonixUser dalnonixUsuarioRegistrado = (DalnonixUser) response;

                        // Si todo va bien en el registro pasamos a loguearnos para obtener el token
                        requestLogin(dalnonixUser.getUsername(), password, new ConnectionResponseListener() {
                            @Override
                            public void onResponseOk(Object response) {
                                DalnonixUser dalnonixUsuarioLogueado = (DalnonixUser) response;

                                // The registered user from the creation step keeps its own data
                                // but takes all five session fields from the login result. That
                                // result itself comes from the profile step inside requestLogin.
                                dalnonixUsuarioRegistrado.setTokenRefresh(dalnonixUsuarioLogueado.getTokenRefresh());
                                dalnonixUsuarioRegistrado.setTokenAccess(dalnonixUsuarioLogueado.getTokenAccess());
                                dalnonixUsuarioRegistrado.setTokenType(dalnonixUsuarioLogueado.getTokenType());
                                dalnonixUsuarioRegistrado.setTokenId(dalnonixUsuarioLogueado.getTokenId());
                                dalnonixUsuarioRegistrado.setSessionState(dalnonixUsuarioLogueado.getSessionState());
                                // Marked as not having finished registration before it is
                                // delivered to the caller.
                                dalnonixUsuarioRegistrado.setRegisterEnded(false);

                                if (connectionResponseListener != null) {
                                    connectionResponseListener.onResponseOk(dalnonixUsuarioRegistrado);
                                }
                            }

                            @Override
                            public void onResponseError(Object response, int errorCode) {
                                if (connectionResponseListener != null) {
                                    connectionResponseListener.onResponseError(response, errorCode);
                                }
                            }
                        });

                    }

                    @Override
                    public void onResponseError(Object response, int errorCode) {
                        if (connectionResponseListener != null) {
                            connectionResponseListener.onResponseError(response, errorCode);
                        }
                    }
                });
                registroUsuarioTaskDalnonixApi.executeOnExecutor(RegistroUsuarioTaskDalnonixApi.THREAD_POOL_EXECUTOR, (Object) null);
            }

            @Override
            public void onResponseError(Object response, int errorCode) {
                if (connectionResponseListener != null) {
                    connectionResponseListener.onResponseError(response, errorCode);
                }
            }
        });
        // Nothing is sent until this client login starts, because every later stage runs only from
        // its callbacks.
        loginTaskDalnonixApi.executeOnExecutor(LoginTaskDalnonixApi.THREAD_POOL_EXECUTOR, (Object) null);
    }

    /**
     * Sends the user's data to the update path for that username. The task gets the whole
     * DalnonixUser and reports to the listener directly.
     */
    public void requestSendProfileData(DalnonixUser dalnonixUser, ConnectionResponseListener connectionResponseListener) {
        String userNameUTF8 = "";
        try {
            userNameUTF8 = URLEncoder.encode(dalnonixUser.getUsername(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String urlSendProfile = urlServerCore + context.getResources().getString(R.string.path_update_user, userNameUTF8);

        ActualizarUsuarioTaskDalnonixApi actualizarUsuarioTaskDalnonixApi = new ActualizarUsuarioTaskDalnonixApi(dalnonixUser, urlSendProfile, connectionResponseListener);
        actualizarUsuarioTaskDalnonixApi.executeOnExecutor(ActualizarUsuarioTaskDalnonixApi.THREAD_POOL_EXECUTOR, (Object) null);
    }

    /**
     * Uploads one activity as JSON to the activities path of the user's encoded username, passing
     * the user object to the task along with the data.
     */
    public void requestUploadActivity(DalnonixUser dalnonixUser, JSONObject jsonDatosActividad, ConnectionResponseListener connectionResponseListener) {
        String userNameUTF8 = "";
        try {
            userNameUTF8 = URLEncoder.encode(dalnonixUser.getUsername(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String urlUploadActivity = urlServerCore + context.getResources().getString(R.string.path_upload_activity, userNameUTF8);

        UploadTaskDalnonixApi uploadTaskDalnonixApi = new UploadTaskDalnonixApi(dalnonixUser, jsonDatosActividad, urlUploadActivity, connectionResponseListener);
        uploadTaskDalnonixApi.executeOnExecutor(UploadTaskDalnonixApi.THREAD_POOL_EXECUTOR, (Object) null);
    }

    /**
     * Reads the activity history from the same path used for uploads, adding a query string built
     * here.
     */
    public void requestHistory(DalnonixUser dalnonixUser, int pagina, int cantidad, ConnectionResponseListener listener) {
        String userNameUTF8 = "";
        try {
            userNameUTF8 = URLEncoder.encode(dalnonixUser.getUsername(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // summaryOnly=false is always present, so each optional parameter below can start with
        // "&".
        String urlHistorial = urlServerCore + context.getResources().getString(R.string.path_upload_activity, userNameUTF8) + "?summaryOnly=false";

        // A value of zero or less leaves the parameter out. For example, pagina=2 and cantidad=0
        // give "...?summaryOnly=false&page=2", while pagina=2 and cantidad=20 also add
        // "&pageSize=20".
        if (pagina > 0) {
            urlHistorial = urlHistorial+"&page="+pagina;
        }
        if (cantidad > 0) {
            urlHistorial = urlHistorial + "&pageSize=" + cantidad;
        }

        HistorialTaskDalnonixApi historialTaskDalnonixApi = new HistorialTaskDalnonixApi(urlHistorial, listener, dalnonixUser);
        // Started with no arguments, unlike the other tasks, because the URL and the user go in
        // through the constructor.
        historialTaskDalnonixApi.executeOnExecutor(HistorialTaskDalnonixApi.THREAD_POOL_EXECUTOR);
    }

    /**
     * Obtiene del servidor la última versión de App disponible
     */
    public void requestCheckLastVersion(String appName, ConnectionResponseListener connectionResponseListener) {
        String appNameUTF8 = "";
        try {
            appNameUTF8 = URLEncoder.encode(appName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String urlLastVevrsion = urlServerCore + context.getResources().getString(R.string.path_check_version_app, appNameUTF8);

        // The installed app's versionName from the package manager. It stays null if the package
        // lookup fails, and that null is still passed to the task.
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        CheckLastVersionDalnonixApi checkLastVersionDalnonixApi = new CheckLastVersionDalnonixApi(urlLastVevrsion, connectionResponseListener);
        // The current version is the task's execute argument, while the URL goes in through the
        // constructor.
        checkLastVersionDalnonixApi.executeOnExecutor(CheckLastVersionDalnonixApi.THREAD_POOL_EXECUTOR, versionName);
    }

    /**
     * Obtiene del servidor la última versión de Firmware disponible
     */
    public void requestCheckFirmware(String deviceModel, String currentFirmwareVersion, ConnectionResponseListener connectionResponseListener) {
        String deviceModelUTF8 = "";
        try {
            deviceModelUTF8 = URLEncoder.encode(deviceModel, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // path_last_version_firmware takes the URL-encoded device model as its argument.
        final String urlLastVevrsion = urlServerCore + context.getResources().getString(R.string.path_last_version_firmware, deviceModelUTF8);

        CheckLastFirmwareDalnonixApi checkLastFirmwareDalnonixApi = new CheckLastFirmwareDalnonixApi(urlLastVevrsion, connectionResponseListener);
        // The caller's current firmware version is the task's execute argument and is not part of
        // the URL.
        checkLastFirmwareDalnonixApi.executeOnExecutor(CheckLastFirmwareDalnonixApi.THREAD_POOL_EXECUTOR, currentFirmwareVersion);
    }

    /**
     * Static, so it can be used without the singleton. Returns true only when an active network
     * exists and reports itself connected, and false when there is no active network.
     */
    public static boolean isNetworkEnabled(Context applicationContext) {
        // Comprobamos que tengamos acceso a la red
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
