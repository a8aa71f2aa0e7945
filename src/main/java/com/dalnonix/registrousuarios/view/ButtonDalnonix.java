/*
 * Maps small integer font codes to asset font paths and applies the chosen typeface to a button.
 * Each constructor runs init once the superclass is built. init reads the code from the inflation
 * attributes and passes it to setTypefaceDalnonix, which takes the Typeface from the static cache
 * in DalnonixTypefacesUtil, so buttons with the same font share one loaded object.
 */
package com.dalnonix.registrousuarios.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.dalnonix.registrousuarios.R;
import com.dalnonix.registrousuarios.utils.DalnonixTypefacesUtil;

/**
 * AppCompatButton whose typeface comes from the fontButtonDalnonix XML attribute, loaded through the
 * shared typeface cache.
 */
public class ButtonDalnonix extends AppCompatButton{

    /**
     * Codes 0 to 5 are compared with the value getInt reads from the XML attribute, so a layout
     * value outside this range selects no font.
     */
    public static final int FONT_OPENSANS_BOLD = 0;

    public static final int FONT_OPENSANS_CONDENSED = 1;

    public static final int FONT_OPENSANS_CONDENSED_LIGHT = 2;

    public static final int FONT_OPENSANS_CONDENSED_BOLD = 3;

    public static final int FONT_OPENSANS_LIGTH = 4;

    public static final int FONT_OPENSANS_REGULAR = 5;

    /**
     * Passes null, so init does nothing here; call setTypefaceDalnonix afterwards to get a custom
     * font.
     */
    public ButtonDalnonix(Context context) {
        super(context);
        init(context, null);
    }

    public ButtonDalnonix(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ButtonDalnonix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * A code with no matching case falls through the switch, so the current typeface stays; for
     * example, 6 changes nothing.
     */
    public void setTypefaceDalnonix(int fontCode){
        switch (fontCode){
            case FONT_OPENSANS_BOLD:
                setTypeface(DalnonixTypefacesUtil.getDalnonixTypeFace(getContext(), DalnonixTypefacesUtil.OPENSANS_BOLD));
                break;
            case FONT_OPENSANS_CONDENSED:
                setTypeface(DalnonixTypefacesUtil.getDalnonixTypeFace(getContext(), DalnonixTypefacesUtil.OPENSANS_CONDENSED));
                break;
            case FONT_OPENSANS_CONDENSED_LIGHT:
                setTypeface(DalnonixTypefacesUtil.getDalnonixTypeFace(getContext(), DalnonixTypefacesUtil.OPENSANS_CONDENSED_LIGHT));
                break;
            case FONT_OPENSANS_CONDENSED_BOLD:
                setTypeface(DalnonixTypefacesUtil.getDalnonixTypeFace(getContext(), DalnonixTypefacesUtil.OPENSANS_CONDENSED_BOLD));
                break;
            // LIGTH is the constant's name as declared; it loads the OPENSANS_LIGHT asset.
            case FONT_OPENSANS_LIGTH:
                setTypeface(DalnonixTypefacesUtil.getDalnonixTypeFace(getContext(), DalnonixTypefacesUtil.OPENSANS_LIGHT));
                break;
            case FONT_OPENSANS_REGULAR:
                setTypeface(DalnonixTypefacesUtil.getDalnonixTypeFace(getContext(), DalnonixTypefacesUtil.OPENSANS_REGULAR));
                break;
        }
    }

    /**
     * Only XML inflation supplies attrs. A button built in code keeps the default typeface until
     * setTypefaceDalnonix is called. Without the attribute, bold is used.
     */
    private void init(Context context, AttributeSet attrs){
        if(attrs != null){
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ButtonDalnonix, 0, 0);

            // The finally block recycles the TypedArray even if loading the font throws, because a
            // TypedArray must be handed back after use.
            try {
                int fontCode = a.getInt(R.styleable.ButtonDalnonix_fontButtonDalnonix, FONT_OPENSANS_BOLD);
                setTypefaceDalnonix(fontCode);
            } finally {
                a.recycle();
            }
        }
    }
}
