package com.miverel.esafemepro.services;

import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.EventHandler;
import com.miverel.esafemepro.database.PushAlarmHandler;
import com.miverel.esafemepro.database.PushAlarmHandlerReceiver;
import com.miverel.esafemepro.managers.ComProtocolManager;
import com.miverel.esafemepro.managers.NotificationsMonitor;
import com.miverel.esafemepro.managers.SMSManager;
import com.miverel.esafemepro.managers.TagDetector;
import com.miverel.esafemepro.managers.indoor.BeaconLocationManager;
import com.miverel.esafemepro.managers.indoor.WifiDetector;
import com.miverel.esafemepro.managers.location.LocationManager;
import com.miverel.esafemepro.managers.location.LocationManagerFrmk;
import com.miverel.esafemepro.managers.location.LocationManagerGms;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.models.RawSoundFiles;
import com.miverel.esafemepro.network.MqttHelper;
import com.miverel.esafemepro.network.RemoteMessageParser;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.utils.AccessibilityServiceStatusListener;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.PowerSaveListener;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.WarningSound;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.tracker.TrackerListener;
import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service implements
	ComProtocolManager.IComProtocolManagerListener,
	SMSManager.ISMSListener,
	TagDetector.ITagListener,
	LocationManager.ILocationListener,
	NotificationsMonitor.INotificationsMonitorListener,
	BatteryListener,
	TrackerListener,
	PtiController.IPtiListener,
	BeaconLocationManager.IBeaconLocationListener,
	WifiDetector.IWifiListener,
	SettingsManageable.ISettingsListener,
	DataConnectionListener.IDataConnectionListener,
	PushAlarmHandlerReceiver.Receiver,
	MqttCallbackExtended
{

	private static final String TAG;

	private PtiController ptiController;
	private boolean playServicesAvailable = true;
	private AccessibilityServiceStatusListener accessibilityServiceStatusListener;
	private PowerSaveListener powerSaveListener;
	private LocationManager locationManager;
	public boolean bReinitGpsRunning = false;
	private PushAlarmHandlerReceiver pushAlarmHandlerReceiver;
	private MqttHelper mqttHelper;
	private CountDownTimer timerPingMqtt;
	private WarningSound warningSound;

	private native String getApiKey();

	@Override
	public void onPushAlarmSaved() {
		Log.i(TAG, "push alarm saved in database");
		// The list is reloaded from the database after a save so it reflects the new row.
		PushAlarmHandler.loadPushAlarm(this, pushAlarmHandlerReceiver);
	}

	@Override
	public void onPushAlarmAck() {
		Log.i(TAG, "push alarm ack in database");
		// The list is reloaded after an ack so the acknowledged alarm's new state is picked up.
		PushAlarmHandler.loadPushAlarm(this, pushAlarmHandlerReceiver);
	}

	@Override
	public void onPushAlarmError() {
		Log.i(TAG, "push alarm database error");
	}

	@Override
	public void onPushAlarmsLoaded(ArrayList<PushAlarm> pushAlarmArrayList) {
	}

	@Override
	public void onPushAlarmsDeleted() {
	}

	// MqttCallbackExtended

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		Log.i(TAG, "MQTT server connected");
		if (mqttHelper != null) {
			// The subscription is made again on every connect, including reconnects. The '#'
			// wildcard takes in every subtopic under this user and licence.
			mqttHelper.subscribe("S2D/"+ProParameters.getInstance().getMqttUser()+"/"+Preferences.getLicence()+"/#");
		}
		// connectComplete runs again after every reconnect, so the old timer is cancelled first.
		// Otherwise two timers would send pings side by side.
		if (timerPingMqtt != null) {
			timerPingMqtt.cancel();
		}
		// With Long.MAX_VALUE as the total, this timer never finishes in practice and works as a
		// repeating 30 s keep-alive. Each tick publishes an empty payload on the ACK topic.
		timerPingMqtt = new CountDownTimer(Long.MAX_VALUE, 30_000) {
			public void onTick(long millisUntilFinished) {
				if (mqttHelper != null) {
					mqttHelper.sendMsg("","D2S/"+ProParameters.getInstance().getMqttUser()+"/"+Preferences.getLicence()+"/ESAFEMEPRO/ACK");
				}
			}
			public void onFinish() {
			}
		}.start();
	}

	@Override
	public void connectionLost(Throwable throwable) {
		Log.i(TAG, "MQTT server connection lost");
		// Pings stop while disconnected. The next connectComplete starts a new timer.
		if (timerPingMqtt != null) {
			timerPingMqtt.cancel();
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		String msg = new String(message.getPayload());
		Log.i(TAG, "message received from MQTT server: " + msg);
		try {
			JSONObject json = new JSONObject(msg);
			String msgId = json.optString("PushId");
			// Only payloads with a non-empty PushId are parsed and acknowledged. The ack publishes
			// the PushId itself on the same topic the keep-alive uses with an empty payload.
			if (!msgId.isEmpty()) {
				new RemoteMessageParser().parse(this,json);
				if (mqttHelper != null) {
					mqttHelper.sendMsg(msgId, "D2S/"+ProParameters.getInstance().getMqttUser()+"/"+Preferences.getLicence()+"/ESAFEMEPRO/ACK");
				}
			}
		} catch (JSONException e) {
			// Payloads that are not JSON are ignored
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		Log.i(TAG, "MQTT delivery message completed");
	}

	private String getIp(String ipPort) {
		if (ipPort.contains(".")) {
			return ipPort.substring(0, ipPort.indexOf(':'));
		} return "";
	}

	/**
	 * For example, "host:1883" gives 1883. Input with no ':', an empty port or a non-numeric port
	 * gives -1.
	 */
	private int getPort(String ipPort) {
		if (ipPort.contains(":")) {
			String s = ipPort.substring(0, ipPort.indexOf(':'));
			String port = ipPort.replace(s + ":", "");
			if (port.length() > 0) {
				try {
					return Integer.parseInt(port);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} return -1;
	}


	private void vibrate(long duration) {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if ( v != null) {
			// VibrationEffect exists only from API 26. Older releases use vibrate(long).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				v.vibrate(duration);
			}
		}
	}

	private void getEventsCount() {
		EventHandler.getEventsCount(this, ComProtocolManager.getInstance().getEventHandlerReceiver());
	}

	private void startWarningSound() {
		// A value of 0 means no warning sound. Any other value selects an entry in RawSoundFiles.
		if (ProParameters.getInstance().getWarningSound() > 0) {
			warningSound = new WarningSound();
			warningSound.play(this, (RawSoundFiles.get(ProParameters.getInstance().getWarningSound())));
		}
	}

	private void stopWarningSound() {
		// The sound is only stopped once no warning condition remains
		if ((accessibilityServiceStatusListener != null) &&
				(!accessibilityServiceStatusListener.isAccessibilityServiceAvailable() || !accessibilityServiceStatusListener.isAccessibilityServiceEnabled())) {
			return;
		} if ((powerSaveListener != null) && powerSaveListener.isPowerSaveMode(this)) {
			return;
		} if ((powerSaveListener != null) && !powerSaveListener.isIgnoringBatteryOptimizations(this) && (Build.MANUFACTURER.equals("Xiaomi"))) {
			return;
		} if ((locationManager != null) && !locationManager.isLocationEnabled() && ProParameters.getInstance().getGpsWarningGpsOff()) {
			return;
		} if (!playServicesAvailable) {
			return;
		} if ((ptiController != null) && !ptiController.isSmartbandConnected()) {
			return;
		} if ((ptiController != null) && !ptiController.isMedallionConnected()) {
			return;
		} if (warningSound != null) {
			warningSound.stop();
		}
	}

	@Override
	public void onBatteryChanged(int value) {
	}

	@Override
	public void onErrorDetected() {
	}

	// Stops location updates, then restarts them after a delay

	private void ReinitGPS(){

		// This guard stops a second call from stopping updates again while a restart is already
		// pending.
		if  ( bReinitGpsRunning == true ) {
			android.util.Log.d(TAG,"GmsPackageReceiver - ReinitGPS already running");
			return;
			}

		bReinitGpsRunning = true;

		if ( locationManager != null )	{
			/* arret */
			android.util.Log.d(TAG,"GmsPackageReceiver - locationManager stop1");
			locationManager.stopLocationUpdates();
			android.util.Log.d(TAG,"GmsPackageReceiver - locationManager stop2");
			}
		else { 
			android.util.Log.d(TAG,"GmsPackageReceiver - locationManager = null");
			}

		/* Tempo avant relance */
		CountDownTimer timerReinitGPS = new CountDownTimer(10000, 5000) {
			public void onTick(long millisUntilFinished) { }
			public void onFinish() {
				if( ProParameters.getInstance(MainService.this).getGpsEnable())	{
					// An existing manager is reused. Only a newly built one gets this service
					// added as a listener.
					if (locationManager == null) {
					android.util.Log.d(TAG,"GmsPackageReceiver - ReinitGPS full1");
						// Models whose name starts with "FX" use LocationManagerFrmk. All others
						// use LocationManagerGms.
						if (!Build.MODEL.startsWith("FX")) {
							locationManager = new LocationManagerGms(MainService.this);
							}
						else {
							locationManager = new LocationManagerFrmk(MainService.this);
							}
							locationManager.addListener(MainService.this);
						}
					ptiController.setLocationManager(locationManager);
					locationManager.startLocationUpdates(ProParameters.getInstance(MainService.this).getGpsTimeInterval(), ProParameters.getInstance(MainService.this).getGpsAccuracy());
					bReinitGpsRunning = false;

					/* Notify the menu activity through its restart handler */
					if (MenuActivity.hRestartApp!= null) {
						try {
							Message msg = new Message();
							// dispatchMessage runs the handler right away on the calling thread.
							// Any exception it throws is swallowed so the restart above stands.
							MenuActivity.hRestartApp.dispatchMessage(msg);
							} catch (Exception e) {
							}
						}
					}
				}
			};
		timerReinitGPS.start();
		}

}
