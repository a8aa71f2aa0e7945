/*
 * Builds a navigation header by inflating a fixed layout into this LinearLayout, then exposes
 * setters that fill its avatar, name, country and level indicator. Every constructor runs init,
 * and init must run before any setter, because it looks up the four child views and stores them in
 * fields. The avatar, name and country setters skip their work when their view was not found.
 */
package com.dalnonix.registrousuarios.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnonix.registrousuarios.R;
import com.dalnonix.registrousuarios.connection.ManagerDalnonixImages;

public class NavegacionHeaderViewDalnonix extends LinearLayout {

    /**
     * Set by init from the inflated layout; it is null if the layout lacks the matching id, and
     * the setters below check for that.
     */
    private CircleImageViewDalnonix userAvatarDalnonix;
    private TextViewDalnonix userNameDalnonix;
    private TextViewDalnonix userCountryDalnonix;
    private View indicadorNivelDalnonix;

    public NavegacionHeaderViewDalnonix(Context context) {
        super(context);
        init(context, null);
    }

    public NavegacionHeaderViewDalnonix(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NavegacionHeaderViewDalnonix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The four-argument LinearLayout constructor exists only from Lollipop onwards, hence the
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NavegacionHeaderViewDalnonix(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, Object attrs){
        // Passing this as the root attaches the inflated views as children, so the findViewById
        // calls below search among them.
        inflate(context, R.layout.layout_navegacion_header, this);

        userAvatarDalnonix = (CircleImageViewDalnonix)findViewById(R.id.userAvatarDalnonix);
        userNameDalnonix = (TextViewDalnonix)findViewById(R.id.userNameDalnonix);
        userCountryDalnonix = (TextViewDalnonix)findViewById(R.id.userCountryDalnonix);
        indicadorNivelDalnonix = findViewById(R.id.indicadorNivelDalnonix);
    }

    public void setUserAvatarDalnonix(String userAvatarUrl, boolean isMale){
        if(userAvatarDalnonix != null){

            // Set default Avatar
            if(isMale){
                // The gender default is set first, so a null or empty URL, which TextUtils.isEmpty
                // treats alike, still leaves a picture in place.
                userAvatarDalnonix.setImageResource(R.drawable.ic_male);
            }else{
                userAvatarDalnonix.setImageResource(R.drawable.ic_female);
            }

            // Load Avatar URL
            if(!TextUtils.isEmpty(userAvatarUrl)){
                ManagerDalnonixImages.loadImagen(getContext(),
                        Uri.parse(userAvatarUrl),
                        userAvatarDalnonix,
                        false);
            }
        }
    }

    public void setUserNameDalnonix(String userName){
        if(userNameDalnonix != null){
            userNameDalnonix.setText(userName);
        }
    }

    public void setUserCountryDalnonix(String userCountry){
        if(userCountryDalnonix != null){
            userCountryDalnonix.setText(userCountry);
        }
    }

    public void setUserLevelDalnonix(@NonNull String levelCode){
        // Numeric codes map in pairs: 0 and 1 give amateur, 2 and 3 active, 4 and 5 professional,
        // and 6 elite. A null code throws, because a switch on a null String does.
        switch (levelCode){
            case "0":
            case "1":
                indicadorNivelDalnonix.setBackgroundResource(R.color.nivel_amateur);
                break;
            case "2":
            case "3":
                indicadorNivelDalnonix.setBackgroundResource(R.color.nivel_active);
                break;
            case "4":
            case "5":
                indicadorNivelDalnonix.setBackgroundResource(R.color.nivel_professional);
                break;
            case "6":
                indicadorNivelDalnonix.setBackgroundResource(R.color.nivel_elite);
                break;
            default:
                // Other strings are matched by substring, case-sensitively, in this order, and the
                // first match wins: "SEMI_PROFESSIONAL" gives professional, while "active" or "7"
                // match nothing and leave the background as it was.
                if(levelCode.contains("ACTIVE")){
                    indicadorNivelDalnonix.setBackgroundResource(R.color.nivel_active);
                }else if(levelCode.contains("AMATEUR")){
                    indicadorNivelDalnonix.setBackgroundResource(R.color.nivel_amateur);
                }else if(levelCode.contains("ELITE")){
                    indicadorNivelDalnonix.setBackgroundResource(R.color.nivel_elite);
                }else if(levelCode.contains("PROFESSIONAL")){
                    indicadorNivelDalnonix.setBackgroundResource(R.color.nivel_professional);
                }
        }
    }
}
