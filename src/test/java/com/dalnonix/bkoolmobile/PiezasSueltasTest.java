/*
 * Tests pieces that sit outside the main flow. Each object is built directly on the Robolectric
 * application context, with native graphics so bitmap pixels are real. The pieces are the
 * indicator picker view and its listener, the two image caches and what clearing them does to
 * bitmaps already handed out, and how the session chart fills its points when data jumps ahead. No
 * login or activity is involved; each test creates its objects and checks them right away.
 */
package com.dalnonix.bkoolmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalnonix.bkoolmobile.beans.BMIndicator;
import com.dalnonix.bkoolmobile.general.UtilImageCache;
import com.dalnonix.bkoolmobile.views.IndicatorsView;
import com.dalnonix.bkoolmobile.views.SessionChartView;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixImages;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * IndicatorsView y UtilImageCache, que la App no usa, siguen funcionando como piezas de biblioteca;
 * la caché de imágenes de cuentas y la gráfica de la sesión, probadas aparte.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PiezasSueltasTest {

    /**
     * Application context shared by every view and cache call in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void indicatorsViewOfreceLosLibresYAvisaDeLaEleccion() {
        List<Object> avisos = new ArrayList<>();
        // The listener records selected ids and a close marker in call order, so the test can
        // check both what was reported and the order.
        IndicatorsView vista = new IndicatorsView(context, 6, new int[] {6, 12, 2, 3}, new IndicatorsView.IndicatorListener() {
            @Override
            public void onIndicatorSelected(BMIndicator indicator) {
                avisos.add(indicator.getId());
            }

            @Override
            public void onIndicatorsClosed() {
                avisos.add("cerrado");
            }
        });
        // Measuring and laying out at a fixed 480 by 2400 size makes the RecyclerView bind its
        // rows; without a layout pass getChildAt(0) would have no row to return.
        vista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        vista.layout(0, 0, 480, 2400);

        RecyclerView lista = vista.findViewById(R.id.list);
        assertEquals(11, lista.getAdapter().getItemCount());
        View primera = lista.getChildAt(0);
        assertEquals(context.getString(R.string.DISTANCE), ((TextView) primera.findViewById(R.id.tvIndicator)).getText().toString());
        // Tapping the first row, Distance, reports id 1; tapping the close area then reports
        // closing, so exactly two callbacks are recorded.
        primera.performClick();
        vista.findViewById(R.id.flClose).performClick();
        assertEquals(2, avisos.size());
        assertEquals(1, avisos.get(0));
        assertEquals("cerrado", avisos.get(1));
    }

    @Test
    public void cachesDeImagenesDanCopiasQueSobrevivenAlVaciado() {
        Uri uri = Uri.parse("http://localhost/avatar.png");
        // An 8 by 8 bitmap filled red; pixel (4,4) lies inside it and is checked after each load.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        BitmapDrawable imagen = new BitmapDrawable(context.getResources(), bitmap);
        assertTrue(UtilImageCache.saveImagenToCache(context, uri, imagen));
        BitmapDrawable enMemoria = UtilImageCache.loadImagenFromCache(context, uri);
        assertEquals(Color.RED, enMemoria.getBitmap().getPixel(4, 4));

        // Vaciar la caché de memoria recicla sus bitmaps, no las copias entregadas; la imagen
        // sale entonces del disco
        UtilImageCache.clearAll();
        // Clearing recycles the bitmap that went into the memory cache, while the drawable loaded
        // earlier still holds a usable bitmap.
        assertTrue(bitmap.isRecycled());
        assertFalse(enMemoria.getBitmap().isRecycled());
        // With memory cleared, this load comes from disk as a new drawable with the same red
        // pixels.
        BitmapDrawable delDisco = UtilImageCache.loadImagenFromCache(context, uri);
        assertNotSame(imagen, delDisco);
        assertFalse(delDisco.getBitmap().isRecycled());
        assertEquals(Color.RED, delDisco.getBitmap().getPixel(4, 4));

        // La caché del módulo de cuentas (el avatar) igual
        Uri avatar = Uri.parse("http://localhost/avatar2.png");
        // The accounts module cache is checked the same way: a drawable loaded before clearAll
        // stays usable after it.
        ManagerDalnonixImages.saveImagenToCache(context, avatar, new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        BitmapDrawable mostrado = ManagerDalnonixImages.loadImagenFromCache(context, avatar);
        ManagerDalnonixImages.clearAll();
        assertFalse(mostrado.getBitmap().isRecycled());
    }

    @Test
    public void graficaQueSaltaUnaVentanaEnteraLaRellena() {
        SessionChartView chart = new SessionChartView(context);
        chart.initChart(10, 0, 100, 10, R.color.redDalnonix, -1);
        // The second sample at 25 comes more than a window of 10 after the first at 10, so all ten
        // entries in the window must read 80.
        chart.addData(50, 10);
        chart.addData(80, 25);
        ILineDataSet datos = ((LineChart) chart.findViewById(R.id.chartView)).getLineData().getDataSetByIndex(0);
        for (int i = 0; i < 10; i++) {
            assertEquals(80, datos.getEntryForIndex(i).getVal(), 0);
        }
    }
}
