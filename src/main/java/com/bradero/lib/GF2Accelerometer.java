/*
 * Forwards accelerometer readings to the native engine while registered. enable registers this
 * listener at game rate when the device has the sensor, disable unregisters it, and each event
 * passes the three axis values with the event timestamp.
 */
package com.bradero.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the accelerometer's readings to the native engine while enabled.
 */
public class GF2Accelerometer implements SensorEventListener {

    private final SensorManager m_sensorManager;

    private static native void nativeOnSensorChanged(float x, float y, float z, long timestamp);

    public GF2Accelerometer(Context context)
    {
        m_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void enable()
    {
        Sensor accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is registered, so no readings ever reach the engine.
        if (accelerometer != null)
            m_sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void disable()
    {
        m_sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Indexes 0 to 2 are the x, y and z axes of an accelerometer event.
        nativeOnSensorChanged(event.values[0], event.values[1], event.values[2], event.timestamp);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}
