package com.dalnonix.bkoolmobile.general;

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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Clase con métodos ayudantes
 * Métodos de ayuda para la carga de imagenes, (uri, contexto, vista)
 * Incluye métodos para la asignación al caché
 */

public class UtilImageCache {

    /**
     * Folder name under whichever cache root is in use; both roots use the same name.
     */
    private static final String DIR_TEMP_IMAGE = "TempImagesCore";
    /**
     * Keyed by the full Uri string. There is one cache per process, created on first use.
     */
    private static LruCache<String, BitmapDrawable> mLruCache;

    /**
     * On a cache hit the listener runs at once on the calling thread. On a miss it runs later on
     * the main thread after the download, and not at all if the download fails. Downloads started
     * here are always stored in the disk and memory caches.
     */
    public static void loadImagen(Context context, Uri imagenUrl, OnImagenListener listener) {
        BitmapDrawable imagenCache = loadImagenFromCache(context, imagenUrl);

        if (imagenCache != null) {
            if (listener != null) {
                listener.onImagenCargada(imagenCache);
            }
        } else {
            if (imagenUrl != null) {
                new TareaDescargaImagenUrl(context, listener).executeOnExecutor(TareaDescargaImagenUrl.THREAD_POOL_EXECUTOR, imagenUrl);
            } else {
                Log.e("DALNONIX_APP", "Se necesita una Uri que no sea null...");
            }
        }
    }

    /**
     * Método para obtener una imagen de la librería LRUCache y en su defecto descargarla en memoria.
     *
     * @param context    contexto donde ejecutar la tarea
     * @param imagenUrl  (Uri) Uri de la imagen a descargar
     * @param imageView  (AppCompatImageView) En la que es necesario proporcionar la imagen
     */
    public static void loadImagen(Context context, Uri imagenUrl, AppCompatImageView imageView) {
        // Caches by default.
        loadImagen(context, imagenUrl, imageView, true);
    }

    /**
     * Método para obtener una imagen de la librería LRUCache y en su defecto descargarla en memoria.
     *
     * @param context    contexto donde ejecutar la tarea
     * @param imagenUrl  (Uri) Uri de la imagen a descargar
     * @param imageView  (AppCompatImageView) En la que es necesario proporcionar la imagen
     * @param cacheable (boolean)
     */
    public static void loadImagen(Context context, Uri imagenUrl, AppCompatImageView imageView, boolean cacheable) {

        BitmapDrawable imagenCache;
        // With cacheable false, the caches are neither read here nor written by the download task.
        if (cacheable) {
            imagenCache = loadImagenFromCache(context, imagenUrl);
        } else {
            imagenCache = null;
        }

        if (imagenCache != null) {
            // imageView must be non-null on a cache hit; the download path checks for null itself.
            imageView.setImageDrawable(imagenCache);
        } else {
            if (imagenUrl != null) {
                new TareaDescargaImagenUrl(context, imageView, cacheable).executeOnExecutor(TareaDescargaImagenUrl.THREAD_POOL_EXECUTOR, imagenUrl);
            } else {
                Log.e("DALNONIX_APP", "Se necesita una Uri que no sea null...");
            }
        }
    }

    /**
     * Método para obtener un drawable de tipo BitmapDrawable usando un objeto URL
     * NOTA: Se recomienda ejecutar en un hilo secundario
     *
     * @param context contexto donde ejecutar la tarea
     * @param urlImg objeto URL con la direccion de la imagen
     * @return BitmapDrawable
     */
    public static BitmapDrawable loadImagenFromUrl(Context context, URL urlImg) {
        try {
            BitmapDrawable imagen = null;
            // Network I/O, so this must not run on the main thread. Returns null when there is no
            // active connection or on any error, including a response that does not decode as an
            // image.
            if (redDiponible(context)) {
                HttpURLConnection conn = (HttpURLConnection) urlImg.openConnection();
                try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream())) {
                    imagen = (BitmapDrawable) BitmapDrawable.createFromStream(in, urlImg.getFile());
                } finally {
                    conn.disconnect();
                }

            } else {
                Log.e("DALNONIX_APP", "ERROR: La red no esta disponible...");
            }

            return imagen;

        } catch (Exception e) {
            Log.e("DALNONIX_APP", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Método para obtener una imagen de cache de memoria o del disco
     *
     * @param context contexto en el que ejecutar la tarea
     * @param imagenUri   (Uri) de la imagen a buscar en cache
     * @return Drawable de la imagen
     */
    public static BitmapDrawable loadImagenFromCache(Context context, Uri imagenUri) {
        initLruCache();

        if (imagenUri != null) {

            BitmapDrawable imagen = mLruCache.get(imagenUri.toString());
            // A recycled bitmap counts as a miss and falls through to the disk cache. A hit hands
            // out a copy, because eviction recycles the cached bitmap.
            if (imagen != null && !imagen.getBitmap().isRecycled()) {
                Log.v("DALNONIX_APP", "Imagen cargada de cache de memoria ;)");
                return new BitmapDrawable(context.getResources(), imagen.getBitmap().copy(imagen.getBitmap().getConfig(), true));
            } else {
                imagen = loadImageFromDiskCache(context, imagenUri.toString());
                if (imagen != null) {
                    // The memory cache gets its own mutable copy because eviction recycles cached
                    // bitmaps, so the drawable returned here stays usable. Promoting the image
                    // also rewrites its disk file.
                    Bitmap bitmapCopyMutable = imagen.getBitmap().copy(imagen.getBitmap().getConfig(), true);
                    saveImagenToCache(context, imagenUri, new BitmapDrawable(context.getResources(), bitmapCopyMutable));
                    Log.v("DALNONIX_APP", "Imagen cargada de cache de disco :)");
                }
                return imagen;
            }

        } else {
            return null;
        }
    }

    /**
     * Método para guardar una imagen en cache de memoria y de disco
     *
     * @param context  contexto en el que ejecutar la tarea
     * @param imagenUri    (Uri)   Imagen a cachear
     * @param drawable (Drawable) Dibujo en memoria de la imagen
     */
    public static boolean saveImagenToCache(Context context, Uri imagenUri, BitmapDrawable drawable) {
        initLruCache();

        if (imagenUri != null && drawable != null) {
            imagenCachearToDisk(context, imagenUri.toString(), drawable);
            // The disk write happens before the memory put. Putting a key that is already cached
            // recycles the old bitmap through entryRemoved; the cache hands out only copies of it.
            mLruCache.put(imagenUri.toString(), drawable);
            return true;
        }

        return false;
    }

    /**
     * Método con el cual podemos obtener la ruta del caché para determinada imagen
     * @param context Contexto de la aplicación
     * @param nombreImagen Nombre de la imagen (con extensión)
     * @return Ruta de la imagen en caché de disco
     */
    public static String getPathImageDiskCache(Context context, String nombreImagen) {

        // Uses the external cache when storage is mounted and the app data directory otherwise.
        // The same Uri can therefore map to different files as storage comes and goes.
        File cacheDir;
        if (estaDisponibleEscrituraSD()) { // Si hay SDCARD disponible
            cacheDir = new File(ContextCompat.getExternalCacheDirs(context)[0], DIR_TEMP_IMAGE);
        } else {
            cacheDir = new File(ContextCompat.getDataDir(context), DIR_TEMP_IMAGE);
        }

        // Verificamos que exista el directorio de cache, sino se crea...
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.e("DALNONIX_APP", "ERROR al crear el directorio de cache de imagenes");
            return null;
        } else {
            return cacheDir.getPath() + File.separator + nombreImagen.replaceAll("/", "_");
        }
    }

    /**
     * Método para eliminar de memoria las imagenes que estén cacheadas en memoria.
     */
    public static void clearAll() {
        if (mLruCache != null) {
            // Every evicted bitmap is recycled; drawables taken from the memory cache earlier are
            // copies and can still be drawn.
            mLruCache.evictAll();
        }
    }

    /**
     * Método para inicializar el cache de memoria (LRUCache). La memoria del caché a utilizar se calcula en
     * función del espacio máximo asignado a la VM.
     */
    private static void initLruCache() {
        if (mLruCache == null) {

            // Obtenemos la memoria maxima disponible para la VM (en KB)
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Usamos una octava parte para la cache
            final int cacheSize = memClass / 8;

            // The budget and sizeOf are both in KB. E.g. a 256 MB heap gives 262144 KB and a cache
            // of 32768 KB. A 1000x1000 ARGB_8888 bitmap counts 3906 KB, so about eight fit.
            mLruCache = new LruCache<String, BitmapDrawable>(cacheSize) {

                @Override
                protected int sizeOf(String imageUri, BitmapDrawable drawable) {
                    // Calculamos el numero de KB que consume este bitmap en la cache del sistema.
                    return drawable.getBitmap().getByteCount() / 1024;
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                    // Called alike on eviction, removal, replacement and evictAll. Recycling here
                    // is why callers receive copies rather than the cached bitmaps.
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    if (oldValue.getBitmap() != null) {
                        // Destruimos el bitmap de memoria, para que el sistema pueda reutilizar las regiones de memoria.
                        oldValue.getBitmap().recycle();
                    }
                }
            };
        }
    }

    /**
     * Método para obtener la imagen desde el caché de disco
     *
     * @param context  contexto en el que ejecutar la tarea
     * @param imagenUri    (String) Uri de la imagen a obtener desde caché
     * @return (Drawable)
     */
    private static BitmapDrawable loadImageFromDiskCache(Context context, String imagenUri) {

        if (imagenUri != null) {
            String pathDiskCache = getPathImageDiskCache(context, imagenUri);
            // A null or empty path means the folder could not be created. A missing or undecodable
            // file yields null.
            if (!TextUtils.isEmpty(pathDiskCache)) {
                return (BitmapDrawable) BitmapDrawable.createFromPath(pathDiskCache);
            }
        }
        return null;
    }

    /**
     * Método que se encarga de guardar la imagen en caché de disco
     *
     * @param context contexto donde ejecutar la tarea
     * @param imagenUri   (String) Uri de la imagen a guardar
     * @param drawable (Drawable) Drawable obtenido en memoria de la imagen
     */
    private static boolean imagenCachearToDisk(Context context, String imagenUri, BitmapDrawable drawable) {

        String pathDiskCache = getPathImageDiskCache(context, imagenUri);
        if (!TextUtils.isEmpty(pathDiskCache)) {
            File fileCache = new File(pathDiskCache);

            FileOutputStream fos = null;
            try {

                fos = new FileOutputStream(fileCache);
                // PNG is used only when the Uri string ends in "png", in any case. Everything else
                // is written as JPEG at quality 100, which drops transparency.
                drawable.getBitmap().compress(imagenUri.toLowerCase().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                return true;

            } catch (IOException e) {
                Log.e("DALNONIX_APP", String.valueOf(e.getMessage()));
                if(fos != null){
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Método que se encarga de transformar un Dibujo en un mapa de bits
     *
     * @param drawable  Instancia con el Dibujo con el que se quiere obtener el mapa de bits
     * @return (Bitmap)
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {

        // Returns the drawable's own bitmap, not a copy.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report -1. The 1x1 bitmap avoids passing zero or
        // negative sizes to createBitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Sin medidas validas se usa un bitmap de 1x1
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Método que se encarga verificar si hay tarjeta SD disponible para escritura
     *
     * @return (boolean) true si es posible escribir en la tarjeta SD
     */
    public static boolean estaDisponibleEscrituraSD() {
        String estado = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(estado);
    }

    /**
     * Método que se encarga de comprobar si es posible acceder a la red
     *
     * @param context contexto donde ejecutar la tarea
     * @return (boolean) Valor boolean con el estado de la red
     */
    public static boolean redDiponible(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean redDisponible = false;

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Checks only that an active network is connected, not that the host can be reached.
            redDisponible = ((networkInfo != null) && networkInfo.isConnected());
        }

        return redDisponible;
    }


    /**
     * Downloads one Uri per execution. userCache is true unless the cacheable constructor sets it.
     * Cache writes run on the background thread, while views and listeners are touched only in
     * onPostExecute on the main thread.
     */
    private static class TareaDescargaImagenUrl extends AsyncTask<Uri, Void, BitmapDrawable> {

        private Context context;
        private AppCompatImageView appCompatImageView;
        private OnImagenListener onImagenListener;

        private boolean userCache;


        public TareaDescargaImagenUrl(Context context, AppCompatImageView appCompatImageView) {
            userCache = true;

            this.context = context;
            this.appCompatImageView = appCompatImageView;
        }

        public TareaDescargaImagenUrl(Context context, AppCompatImageView appCompatImageView, boolean cacheable) {
            userCache = true;

            this.context = context;
            this.appCompatImageView = appCompatImageView;
            this.userCache = cacheable;
        }

        public TareaDescargaImagenUrl(Context context, AppCompatImageView appCompatImageView, OnImagenListener onImagenListener) {
            userCache = true;

            this.context = context;
            this.appCompatImageView = appCompatImageView;
            this.onImagenListener = onImagenListener;
        }

        public TareaDescargaImagenUrl(Context context, OnImagenListener onImagenListener) {
            userCache = true;

            this.context = context;
            this.onImagenListener = onImagenListener;
        }

        @Override
        protected BitmapDrawable doInBackground(Uri... params) {
            BitmapDrawable imagen = null;
            try {
                // Only params[0] is used.
                URL urlImg = new URL(params[0].toString());
                imagen = loadImagenFromUrl(context, urlImg);

                if (imagen != null && userCache) {
                    // The same copy rule as the disk path: the cache owns the copy, and the
                    // original goes to the view or listener.
                    Bitmap bitmapCopyMutable = imagen.getBitmap().copy(imagen.getBitmap().getConfig(), true);
                    BitmapDrawable bitmapCopyDrawable = new BitmapDrawable(context.getResources(), bitmapCopyMutable);

                    UtilImageCache.saveImagenToCache(context, params[0], bitmapCopyDrawable);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            return imagen;
        }

        @Override
        protected void onPostExecute(BitmapDrawable bitmapDrawable) {
            if (bitmapDrawable != null) {

                if (appCompatImageView != null) {
                    appCompatImageView.setImageResource(0);
                    appCompatImageView.setImageDrawable(bitmapDrawable);
                }

                if (onImagenListener != null) {
                    onImagenListener.onImagenCargada(bitmapDrawable);
                }


            } else {
                Log.e("DALNONIX_APP", "No se ha podido obtener la imagen...");
            }
        }
    }

    /**
     * Interfaz para comunicar a la actividad la correcta descarga de una imagen en cache
     */
    public interface OnImagenListener {
        /**
         * Metodo que se ejecuta cuando se ha cargado la imagen
         * @param drawable (Drawable) Imagen cargada
         */
        void onImagenCargada(Drawable drawable);
    }
}
