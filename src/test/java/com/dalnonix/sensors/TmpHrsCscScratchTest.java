package com.dalnonix.sensors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalnonix.sensors.beans.DalnonixSensorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TmpHrsCscScratchTest {
    static UUID u(int x){return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",x));}
    static BluetoothGattCharacteristic ch(int id,int props, byte[] v){
        BluetoothGattCharacteristic c=new BluetoothGattCharacteristic(u(id),props,0);
        c.addDescriptor(new BluetoothGattDescriptor(u(0x2902),0)); if(v!=null)c.setValue(v); return c;}
    @Test public void flows(){
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ManagerDalnonixSensors m = ManagerDalnonixSensors.getInstance(); m.clearAll();
        List<String> log=new ArrayList<>();
        m.setOnDevicesListener(new ManagerDalnonixSensors.OnDevicesListener(){
            public void onDeviceChangedStatus(com.dalnonix.sensors.beans.DalnonixDevice d,int a,int b){log.add("st"+d.getType()+":"+d.getStatus());}
            public void onDataStringReceived(int a,int b,String v){}
            public void onDataNumberReceived(int a,int b,double v){log.add(a+","+b+","+v);}});
        m.registerSensor(app,1);
        int[][] kinds={{2,0x180D,0x2A37},{6,0x1816,0x2A5B}};
        for(int[] k:kinds){
            BluetoothDevice bt=ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:0"+k[0]);
            DalnonixSensorDevice sd=new DalnonixSensorDevice(); sd.setDispositivo(bt); sd.setType(k[0]); m.onDeviceFound(sd);
            m.connectDevice(m.getDevices().get(m.getDevices().size()-1),1);
            BluetoothGatt g=shadowOf(bt).getBluetoothGatts().get(0);
            BluetoothGattService s=new BluetoothGattService(u(k[1]),0); BluetoothGattCharacteristic meas=ch(k[2],BluetoothGattCharacteristic.PROPERTY_NOTIFY,null); s.addCharacteristic(meas);
            BluetoothGattService b=new BluetoothGattService(u(0x180F),0); b.addCharacteristic(ch(0x2A19,BluetoothGattCharacteristic.PROPERTY_READ|BluetoothGattCharacteristic.PROPERTY_NOTIFY,new byte[]{77}));
            shadowOf(g).addDiscoverableService(s); shadowOf(g).addDiscoverableService(b);
            shadowOf(bt).simulateGattConnectionChange(0,2);
            if(k[0]==2){ meas.setValue(new byte[]{0x01,(byte)0x2C,0x01}); shadowOf(g).getGattCallback().onCharacteristicChanged(g,meas);}
            else { meas.setValue(new byte[]{0x03, (byte)0xE8,3,0,0, 0,0x28, 10,0, 0,0x28}); shadowOf(g).getGattCallback().onCharacteristicChanged(g,meas);
                   meas.setValue(new byte[]{0x03, (byte)0xED,3,0,0, 0,0x2C, 12,0, 0,0x2C}); shadowOf(g).getGattCallback().onCharacteristicChanged(g,meas);}
            m.disconnectDevice(m.getDevices().get(m.getDevices().size()-1));
            shadowOf(bt).simulateGattConnectionChange(0,0);
        }
        System.out.println("LOG "+log);
        m.clearAll(); m.setOnDevicesListener(null); shadowOf(Looper.getMainLooper()).idle();
    }
}
