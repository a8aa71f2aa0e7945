package com.dalnonix.bkoolmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * IndicatorsView y UtilImageCache, que la App no usa, siguen funcionando como piezas de biblioteca.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PiezasSueltasTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void indicatorsViewOfreceLosLibresYAvisaDeLaEleccion() {
        List<Object> avisos = new ArrayList<>();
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
        vista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        vista.layout(0, 0, 480, 2400);

        RecyclerView lista = vista.findViewById(R.id.list);
        assertEquals(11, lista.getAdapter().getItemCount());
        View primera = lista.getChildAt(0);
        assertEquals(context.getString(R.string.DISTANCE), ((TextView) primera.findViewById(R.id.tvIndicator)).getText().toString());
        primera.performClick();
        vista.findViewById(R.id.flClose).performClick();
        assertEquals(2, avisos.size());
        assertEquals(1, avisos.get(0));
        assertEquals("cerrado", avisos.get(1));
    }

    @Test
    public void utilImageCacheGuardaEnMemoriaYEnDisco() {
        Uri uri = Uri.parse("http://localhost/avatar.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        BitmapDrawable imagen = new BitmapDrawable(context.getResources(), bitmap);
        assertTrue(UtilImageCache.saveImagenToCache(context, uri, imagen));
        assertSame(imagen, UtilImageCache.loadImagenFromCache(context, uri));

        // Sin la caché de memoria (sus bitmaps se reciclan) la imagen sale del disco
        UtilImageCache.clearAll();
        assertTrue(bitmap.isRecycled());
        BitmapDrawable delDisco = UtilImageCache.loadImagenFromCache(context, uri);
        assertNotSame(imagen, delDisco);
        assertFalse(delDisco.getBitmap().isRecycled());
        assertEquals(Color.RED, delDisco.getBitmap().getPixel(4, 4));
    }
}
