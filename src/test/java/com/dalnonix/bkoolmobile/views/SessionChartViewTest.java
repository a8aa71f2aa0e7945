package com.dalnonix.bkoolmobile.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dalnonix.bkoolmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * La gráfica de la sesión pinta con su color lo ya recorrido y con el fondo lo que falta.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionChartViewTest {

    @Test
    public void pintaLosDatosAnadidos() {
        Context context = RuntimeEnvironment.getApplication();
        SessionChartView chart = new SessionChartView(context);
        chart.initChart(10, 0, 100, 10, R.color.blueDalnonix, 0);
        chart.addData(50f, 5); // posiciones 0..4 a 50

        chart.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 200, 100);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));

        // Margen de 24 px (marginBig) a izquierda, arriba y derecha: el 50 queda en y = 62, y la
        // posición 4 (la última rellenada) en x = 91.
        int azul = ContextCompat.getColor(context, R.color.blueDalnonix);
        int fondo = ContextCompat.getColor(context, R.color.graph_background);
        assertEquals(azul, bitmap.getPixel(50, 85));   // bajo la línea, ya recorrido
        assertEquals(fondo, bitmap.getPixel(50, 40));  // encima de la línea
        assertNotEquals(azul, bitmap.getPixel(150, 85)); // aún por recorrer
    }
}
