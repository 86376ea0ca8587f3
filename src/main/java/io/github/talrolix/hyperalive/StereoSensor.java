/*
 * Delivers gyroscope readings to a Listener on a given Handler while enabled. setActive(true)
 * registers at UI rate and records whether registration succeeded. setActive(false) and close()
 * unregister, and events arriving while inactive are dropped.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

final class StereoSensor implements SensorEventListener, AutoCloseable {
    interface Listener { void onGyroscope(float x,float y,float z,long time); }
    private final SensorManager manager; private final Sensor gyro; private final Handler handler; private final Listener listener; private boolean active;
    StereoSensor(Context context,Handler handler,Listener listener){manager=(SensorManager)context.getSystemService(Context.SENSOR_SERVICE);gyro=manager==null?null:manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);this.handler=handler;this.listener=listener;}
    /**
     * Without a sensor manager or gyroscope, activating leaves active false; a call with the
     * current value does nothing.
     */
    void setActive(boolean value){if(active==value)return;if(value)active=gyro!=null&&manager.registerListener(this,gyro,SensorManager.SENSOR_DELAY_UI,handler);else{if(manager!=null)manager.unregisterListener(this);active=false;}}
    @Override public void onSensorChanged(SensorEvent event){if(active&&event.sensor.getType()==Sensor.TYPE_GYROSCOPE)listener.onGyroscope(event.values[0],event.values[1],event.values[2],event.timestamp);}
    @Override public void onAccuracyChanged(Sensor sensor,int accuracy){}
    @Override public void close(){setActive(false);}
}
