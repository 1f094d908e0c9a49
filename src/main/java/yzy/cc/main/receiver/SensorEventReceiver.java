/*
 * Wraps the system sensor service to listen for steps and passes every sensor event to one
 * optional callback. The constructor only fetches the service. registerStep must be called before
 * any events arrive: it prefers the step counter and falls back to the step detector. unRegister
 * stops the events, and flush asks the service to deliver batched events early.
 */
package yzy.cc.main.receiver;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.support.v4.app.ActivityCompat;

public class SensorEventReceiver implements SensorEventListener2 {
    private SensorManager sensorManager;
    private Context context;
    private SensorEventCallback sensorEventCallback;

    public SensorEventReceiver(Context context) {
        this.context = context;
        if (sensorManager != null) {
            sensorManager = null;
        }
        sensorManager = ActivityCompat.getSystemService(context, SensorManager.class);
    }

    public void setSensorEventCallback(SensorEventCallback sensorEventCallback) {
        this.sensorEventCallback = sensorEventCallback;
    }

    public void flush() {
        sensorManager.flush(this);
    }

    public void registerStep() {
        Sensor detector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        Sensor counters = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // If the device has neither sensor, nothing is registered and the callback is never
        // called.
        if (counters != null) {
            sensorManager.registerListener(this, counters, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (detector != null) {
            sensorManager.registerListener(this, detector, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegister() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Events that arrive before a callback is set are dropped. The raw event is passed on, so
        // the receiver must check the sensor type itself.
        if (sensorEventCallback != null)
            sensorEventCallback.onSensorCallback(sensorEvent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onFlushCompleted(Sensor sensor) {

    }

    /**
     * Implemented by the caller; it receives the unmodified SensorEvent from whichever step sensor
     * was registered.
     */
    public interface SensorEventCallback {
        void onSensorCallback(SensorEvent sensorEvent);
    }
}
