/*
 * Feeds accelerometer readings to native code: startUpdates registers this listener at game rate,
 * onSensorChanged forwards the timestamp and three axes with the native pointer, and stopUpdates
 * and release undo this. A zero pointer marks a released object, after which updates cannot start
 * and events are ignored.
 */
package com.evdavia.mwl.sensor;

import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Sensor implements SensorEventListener {

    SensorManager mManager = null;
    android.hardware.Sensor mSensor = null;
    long mNativePtr = 0;
    boolean mIsUpdating = false;

    public Sensor(SensorManager manager, android.hardware.Sensor sensor, long nativePtr) {
        mManager = manager;
        mSensor = sensor;
        mNativePtr = nativePtr;
    }

    void startUpdates() {
        // A second start is ignored, as is any start after release.
        if (mIsUpdating || mNativePtr == 0) {
            return;
        }
        mIsUpdating = true;
        mManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    void stopUpdates() {
        if (!mIsUpdating) {
            return;
        }
        mIsUpdating = false;
        mManager.unregisterListener(this);
    }

    void release() {
        if (mNativePtr == 0) {
            return;
        }
        // Updates stop before the manager reference is cleared, since stopUpdates needs it; a
        // second release returns early.
        stopUpdates();
        mNativePtr = 0;
        mManager = null;
        mSensor = null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (!mIsUpdating || mNativePtr == 0) {
            return;
        }
        // Events with fewer than three values are dropped.
        if (sensorEvent.values.length < 3) {
            return;
        }
        Services.native_onAccelerometerChanged(mNativePtr, sensorEvent.timestamp, sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

    }

}
