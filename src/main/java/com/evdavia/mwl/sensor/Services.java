/*
 * Static entry points for native code to check for, create, start and stop the default
 * accelerometer, whose readings come back through native_onAccelerometerChanged.
 */
package com.evdavia.mwl.sensor;

import android.content.Context;
import android.hardware.SensorManager;

public class Services {

    public static boolean isAccelerometerAvailable(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service or a missing accelerometer both give false.
        if (manager == null) {
            return false;
        }
        android.hardware.Sensor sensor = manager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when there is no accelerometer; the returned Sensor does not listen until
     * startSensorUpdates is called.
     */
    public static Sensor getAccelerometer(Context context, long nativePtr) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor defaultSensor = manager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        if (defaultSensor == null) {
            return null;
        }
        return new Sensor(manager, defaultSensor, nativePtr);
    }

    public static void startSensorUpdates(Sensor sensor) {
        sensor.startUpdates();
    }

    public static void stopSensorUpdates(Sensor sensor) {
        sensor.stopUpdates();
    }

    public static native void native_onAccelerometerChanged(long nativePtr, long timestamp, float x, float y, float z);
}
