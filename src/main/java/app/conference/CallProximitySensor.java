/*
 * Keeps the screen dark while something covers the proximity sensor during a call. After register
 * attaches the listener, each reading below the sensor's maximum range counts as near and takes a
 * proximity screen-off wake lock. A reading at or above that range counts as far and releases the
 * lock. The isNear flag makes sure only a change of state touches the lock. Call unregister to
 * stop listening and drop any lock still held.
 */
package app.conference;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import org.norlevan.ngn.utils.LogUtil;

import app.notification.AppContext;

public class CallProximitySensor implements SensorEventListener {

	private Sensor proximitySensor;
    private float maxRange;
    private boolean isNear;
    private PowerManager.WakeLock wakeLock;
    private final SensorManager sensorManager = (SensorManager) AppContext.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    
	public void register() {
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximitySensor != null) {
			// A maximum range is only known once a sensor exists, so near and far are judged only
			// after register has found a sensor; on a device with no proximity sensor nothing is
			// registered.
			maxRange =  proximitySensor.getMaximumRange();
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void unregister() {
		sensorManager.unregisterListener(this);
        proximitySensor = null;
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

	public void acquireWakeLock() {
        // Any lock the field already holds is released before it is replaced, so the field never
        // loses track of a held lock.
        if (wakeLock != null) {
            wakeLock.release();
        }
        PowerManager powerManager = (PowerManager) AppContext.getAppContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.pelnerio.facepro:conference");
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
	        if (event.values != null && event.values.length > 0) {
	        	// For example, with maxRange 5.0, a reading of 0.0 is near and takes the lock,
	        	// while a reading of 5.0 is not below the range, so it counts as far and releases
	        	// it.
	        	if (event.values[0] < maxRange) {
	        		if ( !isNear) {
	        			isNear = true;
	        			acquireWakeLock();
	        		}
	        	} else {
	        		if (isNear) {
	        			isNear = false;
	        			releaseWakeLock();
	        		}
	        	}
	        }
        } catch (Exception ex) {
        	// A failure while handling a reading is logged and the reading is dropped, so the
        	// listener keeps working for later readings.
        	LogUtil.error("CallProximitySensorListener", "Error:" + ex.getMessage());
        }
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
