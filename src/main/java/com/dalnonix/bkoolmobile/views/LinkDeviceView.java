/*
 * Shows one sensor device: an icon chosen by device type, a spinner or linked check chosen by
 * status, and a blue circle while selected. setDevice changes only the icon. Status and selection
 * visuals change only when refreshState is called, so callers must call it after changing the
 * device's status or the view's selected state. Two views are equal when their devices are equal,
 * and a view also equals its own device object.
 */
package com.dalnonix.bkoolmobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalnonix.bkoolmobile.R;
import com.dalnonix.sensors.beans.DalnonixDevice;

public class LinkDeviceView extends FrameLayout {

    ImageView imageDeviceBlack;
    /**
     * Public, and shown or hidden by refreshState according to isSelected().
     */
    public View blueCircle;

    ProgressBar vLoader;

    ImageView ivLinked;

    private DalnonixDevice mDevice;

    public LinkDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public LinkDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LinkDeviceView(Context
                                  context) {
        super(context);
        initView(context);
    }

    private void initView(Context context){
        //Inflo la vista
        LayoutInflater.from(context).inflate(R.layout.view_link_device, this);
        imageDeviceBlack = (ImageView) findViewById(R.id.imageDeviceBlack);

        blueCircle       = findViewById(R.id.blueCircle);

        vLoader = (ProgressBar) findViewById(R.id.vLoader);
        ivLinked = (ImageView) findViewById(R.id.ivLinked);

        // No device is set yet, so this call changes nothing and the layout's initial visibilities
        // remain.
        refreshState();
    }

    /**
     * aDevice must not be null, because updateType reads its type directly. Status visuals are not
     * refreshed here.
     */
    public void setDevice(DalnonixDevice aDevice){
        mDevice = aDevice;
        updateType();
    }

    public DalnonixDevice getDevice() {
        return mDevice;
    }

    private void updateType() {
        // Types 0–6 each map to an icon. Any other value keeps whatever image was shown before.
        switch (mDevice.getType()){
            case 0:{
                imageDeviceBlack.setImageResource(R.drawable.link_ico_unknown);
                break;

            }
            case 1:{
                imageDeviceBlack.setImageResource(R.drawable.link_ico_cadenciometro);
                break;
            }
            case 2:{
                imageDeviceBlack.setImageResource(R.drawable.link_ico_pulsometro);
                break;
            }
            case 3:{
                imageDeviceBlack.setImageResource(R.drawable.link_ico_rodillo);

                break;
            }
            case 4:{
                imageDeviceBlack.setImageResource(R.drawable.link_ico_velocimetro);
                break;
            }
            case 5:{
                imageDeviceBlack.setImageResource(R.drawable.link_ico_potenciometro);
                break;
            }
            case 6:{
                imageDeviceBlack.setImageResource(R.drawable.link_ico_cadvelocimetro);
                break;
            }
        }
    }

    /**
     * Status 2 is the linked state, the same one refreshState shows with the check mark. Requires
     * a device to be set.
     */
    public boolean isLinked(){
        return mDevice.getStatus() == 2;
    }

    public void refreshState() {
        if(mDevice != null) {
            // An unknown status leaves the spinner and check as they were, but the selection
            // circle is still updated below.
            switch (mDevice.getStatus()) {
                case 0:{ // no vinculado
                    vLoader.clearAnimation();
                    vLoader.setVisibility(INVISIBLE);
                    ivLinked.setVisibility(INVISIBLE);
                    break;
                }
                case 1:{ // vinculando
                    // The rotate animation is reloaded and started each time status 1 is
                    // refreshed.
                    vLoader.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
                    vLoader.setVisibility(VISIBLE);
                    ivLinked.setVisibility(INVISIBLE);
                    break;
                }
                case 2:{ // vinculado
                    vLoader.clearAnimation();
                    vLoader.setVisibility(INVISIBLE);
                    ivLinked.setVisibility(VISIBLE);
                    break;
                }
            }

            // Uses the view's own selected state, so call refreshState after setSelected for the
            // circle to follow.
            if(isSelected()){
                blueCircle.setVisibility(VISIBLE);
            }else {
                blueCircle.setVisibility(INVISIBLE);
            }

        }
    }
    /**Redefinicion del equals de la View para que se compare por el dispositivo asociado;
     * tambien admite comparar directamente con un DalnonixDevice
     * */

    @Override
    public boolean equals(Object obj) {
        // A view with no device equals nothing, not even itself. A view can also equal a bare
        // DalnonixDevice.
        if (obj instanceof LinkDeviceView){
            if(mDevice!=null ) {

                return mDevice.equals(((LinkDeviceView) obj).getDevice());
            }else{
                return false;
            }
        }else if(obj instanceof DalnonixDevice){
            if(mDevice!=null ) {
                return mDevice.equals(obj);
            }
            return false;
        }else {
            return false;
        }
    }
}
