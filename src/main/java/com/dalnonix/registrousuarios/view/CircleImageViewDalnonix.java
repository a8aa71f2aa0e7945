package com.dalnonix.registrousuarios.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView que pinta su imagen recortada en un círculo (avatar del usuario). La imagen se escala
 * para cubrir el círculo, centrada, como con centerCrop.
 */
public class CircleImageViewDalnonix extends AppCompatImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();

    // Último drawable convertido a bitmap, para no convertirlo en cada onDraw.
    private Drawable mDrawableActual;
    private Bitmap mBitmapActual;

    public CircleImageViewDalnonix(Context context) {
        super(context);
    }

    public CircleImageViewDalnonix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageViewDalnonix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int ancho = getWidth() - getPaddingLeft() - getPaddingRight();
        int alto = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || ancho <= 0 || alto <= 0) {
            return;
        }

        if (drawable != mDrawableActual || mBitmapActual == null) {
            mDrawableActual = drawable;
            mBitmapActual = drawableToBitmap(drawable);
        }

        float radio = Math.min(ancho, alto) / 2f;
        float centroX = getPaddingLeft() + ancho / 2f;
        float centroY = getPaddingTop() + alto / 2f;

        // Escala para que el lado menor del bitmap cubra el diámetro, y centrado en el círculo.
        float escala = (2 * radio) / Math.min(mBitmapActual.getWidth(), mBitmapActual.getHeight());
        mMatrix.setScale(escala, escala);
        mMatrix.postTranslate(centroX - mBitmapActual.getWidth() * escala / 2f,
                centroY - mBitmapActual.getHeight() * escala / 2f);

        BitmapShader shader = new BitmapShader(mBitmapActual, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
        canvas.drawCircle(centroX, centroY, radio, mPaint);
    }

    /**
     * Bitmap del drawable: el suyo si es un BitmapDrawable, o el drawable pintado en uno nuevo.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int ancho = Math.max(drawable.getIntrinsicWidth(), 1);
        int alto = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
