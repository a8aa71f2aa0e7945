package com.dalnonix.registrousuarios.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Images are looked up in the memory cache first, then the disk cache, then downloaded. Anything
 * downloaded or read from disk is stored in both caches.
 */
public class ManagerDalnonixImages {

    private static final String DIR_TEMP_IMAGE = "TempImagesCore";

    private static LruCache<String, BitmapDrawable> mLruCache = null;

    /**
     * Created lazily, on first use by any load or save method.
     */
    private static void initLruCache() {
        if (mLruCache == null) {
            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;
            mLruCache = new LruCache<String, BitmapDrawable>(cacheSize) {
                // Must use the same unit as cacheSize. Integer division means a bitmap under 1 KB
                // counts as 0.
                @Override
                protected int sizeOf(String key, BitmapDrawable bmpDrawable) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bmpDrawable.getBitmap().getByteCount() / 1024;
                }

                // Called on eviction, on replacement by put, and on evictAll. The removed bitmap
                // is recycled, which is why the cache hands out only copies of it.
                @Override
                protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    if (oldValue != null && oldValue.getBitmap() != null) {
                        oldValue.getBitmap().recycle();
                    }
                }
            };
        }
    }

    public interface OnImagenListener {
        void onImagenCargada(Drawable drawable);
    }

    /**
     * Carga la imagen de la uri proporcionada e informa al listener cuando ha sido cargada.
     */
    public static void loadImagen(Context context, final Uri uri, final OnImagenListener onImagenListener) {
        // On a cache hit the listener is called right away on the calling thread. Otherwise it is
        // called later from onPostExecute, and only if a drawable was obtained.
        BitmapDrawable bitmapDrawableCache = loadImagenFromCache(context, uri);

        if (bitmapDrawableCache != null) {
            if (onImagenListener != null) {
                onImagenListener.onImagenCargada(bitmapDrawableCache);
            }
        } else {
            if (uri != null) {
                TareaDescargaImagenUrl tareaDescargaImagenUrl = new TareaDescargaImagenUrl(context, onImagenListener);
                tareaDescargaImagenUrl.executeOnExecutor(TareaDescargaImagenUrl.THREAD_POOL_EXECUTOR, uri);
            } else {
                Log.e("DALNONIX_REGISTRO_LIB", "Se necesita una Uri que no sea null...");
            }
        }
    }

    /**
     * Permitirá inyectar la imagen en la imageview mediante el uri proporcionado.
     */
    public static void loadImagen(Context context, final Uri uri, AppCompatImageView appCompatImageView) {
        loadImagen(context, uri, appCompatImageView, true);
    }

    /**
     * Permitirá inyectar la imagen en la imageview mediante el uri proporcionado.
     */
    public static void loadImagen(Context context, final Uri uri, AppCompatImageView appCompatImageView, boolean usaCache) {

        BitmapDrawable imagenCargada = null;
        // With usaCache false, both the lookup and the caching after download are skipped.
        if (usaCache) {
            imagenCargada = loadImagenFromCache(context, uri);
        }

        if (imagenCargada != null) {
            appCompatImageView.setImageDrawable(imagenCargada);
        } else {
            if (uri != null) {
                TareaDescargaImagenUrl tareaDescargaImagenUrl = new TareaDescargaImagenUrl(context, appCompatImageView, usaCache);
                tareaDescargaImagenUrl.executeOnExecutor(TareaDescargaImagenUrl.THREAD_POOL_EXECUTOR, uri);
            } else {
                Log.e("DALNONIX_REGISTRO_LIB", "Se necesita una Uri que no sea null...");
            }
        }

    }

    /**
     * Método que descarga el Drawable de una URL. Dicha imagen debe ser accesible mediante internet.
     */
    public static BitmapDrawable loadImagenFromUrl(Context context, URL url) {
        // Returns null when there is no network, or when the connection or decode throws.
        try {
            if (redDiponible(context)) {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try (InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream())) {
                    return (BitmapDrawable) BitmapDrawable.createFromStream(inputStream, url.getFile());
                } finally {
                    urlConnection.disconnect();
                }
            } else {
                Log.e("DALNONIX_REGISTRO_LIB", "ERROR: La red no esta disponible...");
            }
        } catch (Exception e) {
            Log.e("DALNONIX_REGISTRO_LIB", String.valueOf(e.getMessage()));
        }
        return null;
    }

    /**
     * Método que carga una imagen del cache.
     */
    public static BitmapDrawable loadImagenFromCache(Context context, Uri uri) {
        initLruCache();
        BitmapDrawable bitmapDrawable = null;
        if (uri != null) {
            // Lo comprobamos en el cache de memoria...
            bitmapDrawable = mLruCache.get(uri.toString());
            // A cached drawable can already have been recycled, if another holder lost it to
            // eviction. In that case the disk copy is used instead. A hit hands out a copy, because
            // eviction recycles the cached bitmap.
            if (bitmapDrawable != null && !bitmapDrawable.getBitmap().isRecycled()) {
                Log.v("DALNONIX_REGISTRO_LIB", "Imagen cargada de cache de memoria ;)");
                return new BitmapDrawable(context.getResources(), bitmapDrawable.getBitmap().copy(bitmapDrawable.getBitmap().getConfig(), true));
            } else {
                // Lo comprobamos en el cache de disco...
                bitmapDrawable = loadImageFromDiskCache(context, uri.toString());

                // The decoded drawable is returned and a mutable copy goes into the cache.
                // Eviction then recycles only the copy, never the instance the caller holds. This
                // also rewrites the disk file.
                if (bitmapDrawable != null) {
                    // Recibimos una copia manejable del bitmap en cache
                    Bitmap bitmapCopy = bitmapDrawable.getBitmap().copy(bitmapDrawable.getBitmap().getConfig(), true);
                    // Convertimos la copia del bitmap a drawable
                    BitmapDrawable bitmapDrawableCopy = new BitmapDrawable(context.getResources(), bitmapCopy);
                    // Precachamos la copia del bitmapDrawable
                    saveImagenToCache(context, uri, bitmapDrawableCopy);
                    Log.v("DALNONIX_REGISTRO_LIB", "Imagen cargada de cache de disco :)");
                }

            }
        }
        return bitmapDrawable;
    }

    /**
     * Método que guarda una imagen en cache.
     *
     * @param context Contexto general
     * @param uri     Uri de la url o de directorio local de donde salio la imagen
     * @param bitmapDrawable   Drawable a cachear para futuras recuperaciones.
     */
    public static boolean saveImagenToCache(Context context, Uri uri, BitmapDrawable bitmapDrawable) {
        initLruCache();
        // Writes to disk first, then to memory. A put under an existing key recycles the previous
        // bitmap through entryRemoved.
        if (uri != null && bitmapDrawable != null) {
            imagenCachearToDisk(context, uri.toString(), bitmapDrawable);
            mLruCache.put(uri.toString(), bitmapDrawable);
            return true;
        }
        return false;
    }

    /**
     * Obtener el path para poder alojar la imagen en el caché de disco. El nombre del archivo se forma a partir de la url.
     */
    public static String getPathImageDiskCache(Context context, String url) {
        File direImageCache = null;
        if (estaDisponibleEscrituraSD()) {
            // Uses the first external cache directory when external storage is mounted, otherwise
            // the app data directory.
            direImageCache = new File(ContextCompat.getExternalCacheDirs(context)[0], DIR_TEMP_IMAGE);
        } else {
            direImageCache = new File(ContextCompat.getDataDir(context), DIR_TEMP_IMAGE);
        }

        if (!direImageCache.exists()) {
            if (!direImageCache.mkdirs()) {
                Log.e("DALNONIX_REGISTRO_LIB", "ERROR al crear el directorio de cache de imagenes");
                // Null means no disk path. Both disk-cache callers treat null as a miss and skip
                // the step.
                return null;
            }
        }

        String urlPathSafe = url.replaceAll("/", "_");

        return direImageCache.getPath() + File.separator + urlPathSafe;
    }

    /**
     * Método que carga una imagen de disco mediante la url proporcionada
     */
    private static BitmapDrawable loadImageFromDiskCache(Context context, String url) {
        BitmapDrawable bitmapDrawable = null;
        if (url != null) {
            // Recuperamos url de disco del bitmap
            String pathImageDisk = getPathImageDiskCache(context, url);
            if (!TextUtils.isEmpty(pathImageDisk)) {
                bitmapDrawable = (BitmapDrawable) BitmapDrawable.createFromPath(pathImageDisk);
            }
        }
        return bitmapDrawable;
    }

    /**
     * Método que permitirá almacenar la imagen en disco. Comprobará que el directorio de caché de imagenes exista.
     */
    private static boolean imagenCachearToDisk(Context context, String url, BitmapDrawable bitmapDrawable) {
        String pathImageDisk = getPathImageDiskCache(context, url);
        if (!TextUtils.isEmpty(pathImageDisk)) {
            // Cacheamos
            FileOutputStream fileOutputStream = null;
            File fileCache = new File(pathImageDisk);
            try {
                fileOutputStream = new FileOutputStream(fileCache);
                Bitmap bitmapACachear = bitmapDrawable.getBitmap();
                // PNG only when the URL ends in "png", case-insensitive. Everything else is
                // written as JPEG at quality 100, which has no alpha channel.
                if (url.toLowerCase().endsWith("png")) {
                    bitmapACachear.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } else {
                    bitmapACachear.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                }
                fileOutputStream.close();
            } catch (IOException e) {
                Log.e("DALNONIX_REGISTRO_LIB", String.valueOf(e.getMessage()));
                return false;
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            return false;
        }
        // True means that the image was written to the disk cache.
        return true;
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Simple dot, one pixel is enough.
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Métodos para comprobar el estado de la memoria externa
     */
    public static boolean estaDisponibleEscrituraSD() {
        String estado = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(estado)) {
            return true;
        }
        return false;
    }

    /**
     * Método destinado a comprobar si la red se encuentra disponible.
     */
    public static boolean redDiponible(Context context) {
        // Comprobamos que tengamos acceso a la red
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Each evicted bitmap is recycled through entryRemoved. The files in the disk cache are left
     * in place.
     */
    public static void clearAll() {
        if (mLruCache != null) {
            mLruCache.evictAll();
        }
    }

    /**
     * Tarea que permitirá descargar la imagen sin congestionarnos con el hilo principal
     */
    private static class TareaDescargaImagenUrl extends AsyncTask<Uri, Void, BitmapDrawable> {

        private Context context;
        private AppCompatImageView appCompatImageView;
        private OnImagenListener onImagenListener;
        /**
         * Defaults to true, so every constructor except the boolean one caches downloads.
         */
        private boolean userCache = true;

        /**
         * Constructor proporcionando el ImageView
         */
        public TareaDescargaImagenUrl(Context context, AppCompatImageView appCompatImageView) {
            this.context = context;
            this.appCompatImageView = appCompatImageView;
        }

        /**
         * Constructor proporcionando el ImageView y el listener
         */
        public TareaDescargaImagenUrl(Context context, AppCompatImageView appCompatImageView, OnImagenListener onImagenListener) {
            this.context = context;
            this.appCompatImageView = appCompatImageView;
            this.onImagenListener = onImagenListener;
        }

        /**
         * Constructor proporcionando el ImageView y si se usa la cache
         */
        public TareaDescargaImagenUrl(Context context, AppCompatImageView appCompatImageView, boolean userCache) {
            this.context = context;
            this.appCompatImageView = appCompatImageView;
            this.userCache = userCache;
        }

        /**
         * Constructor no proporcionando el ImageView
         */
        public TareaDescargaImagenUrl(Context context, OnImagenListener onImagenListener) {
            this.context = context;
            this.onImagenListener = onImagenListener;
        }

        @Override
        protected BitmapDrawable doInBackground(Uri... params) {
            BitmapDrawable bitmapDrawable = null;
            try {
                URL url = new URL(params[0].toString());
                bitmapDrawable = ManagerDalnonixImages.loadImagenFromUrl(context, url);

                // As in loadImagenFromCache, a copy is cached and the original is shown. Later
                // eviction therefore does not recycle the bitmap the view displays.
                if (bitmapDrawable != null && userCache) {
                    // Recibimos una copia manejable del bitmap en cache
                    Bitmap bitmapCopy = bitmapDrawable.getBitmap().copy(bitmapDrawable.getBitmap().getConfig(), true);
                    // Convertimos la copia del bitmap a drawable
                    BitmapDrawable bitmapDrawableCopy = new BitmapDrawable(context.getResources(), bitmapCopy);
                    // Precachamos el bitmapDrawable
                    ManagerDalnonixImages.saveImagenToCache(context, params[0], bitmapDrawableCopy);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            if (drawable != null) {
                if (appCompatImageView != null) {
                    // Clearing first makes setImageDrawable apply the new drawable even when the
                    // view already holds that same instance.
                    appCompatImageView.setImageResource(0);
                    appCompatImageView.setImageDrawable(drawable);
                }
                if (onImagenListener != null) {
                    onImagenListener.onImagenCargada(drawable);
                }
            } else {
                Log.e("DALNONIX_REGISTRO_LIB", "No se ha podido obtener la imagen...");
            }
        }
    }


}
