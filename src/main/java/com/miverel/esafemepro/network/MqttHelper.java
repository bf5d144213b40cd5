package com.miverel.esafemepro.network;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.utils.Log;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Wraps one MqttAndroidClient over SSL; each connect() call disconnects and replaces the client
 * held here.
 */
public class MqttHelper {

    private static final String TAG = MqttHelper.class.getSimpleName();

    /**
     * Quality of service for subscriptions; 1 asks for at-least-once delivery, so the same message
     * may arrive more than once.
     */
    private static final int QOS = 1;
    private final Context context;
    private MqttAndroidClient client;
    /**
     * Holds pending connect retries; a new one is created on each failed attempt and is cleared by
     * disconnect() and by a successful subscribe().
     */
    private Handler handler;

    public MqttHelper(Context context) {
        this.context = context;
    }

    public void connect(String ip, int port, String username, String password, MqttCallbackExtended callback) {
        Log.d(TAG, "connecting to " + "ssl://" + ip + ":" + port + " ...");

        // The client held so far is disconnected before it is replaced.
        disconnect();

        // The stored licence is the MQTT client id this client presents to the broker.
        String licence = Preferences.getLicence();
        client = new MqttAndroidClient(context, "ssl://" + ip + ":" + port, licence, Ack.AUTO_ACK);
        client.setCallback(callback);

        try {
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            // A keep-alive interval of 0 turns off the MQTT ping, so a silent dead link is only
            // noticed when a send or read fails.
            mqttConnectOptions.setKeepAliveInterval(0);
            // Automatic reconnect only covers links lost after a successful connect; a first
            // connect that fails is handled by the 30-second retry in onFailure.
            mqttConnectOptions.setAutomaticReconnect(true);

            // Null or empty username and password are left unset rather than sent as empty
            // credentials.
            if (!TextUtils.isEmpty(username)) {
                mqttConnectOptions.setUserName(username);
            }
            if (!TextUtils.isEmpty(password)) {
                mqttConnectOptions.setPassword(password.toCharArray());
            }
            client.connect(mqttConnectOptions).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.d(TAG, "connected");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable e) {
                    Log.d(TAG, "connect failed, " + e.toString());

                    // Retry the connection after 30 seconds
                    handler = new Handler();
                    handler.postDelayed(() -> {
                        try {
                            // `this` is this same listener, so each later failure schedules
                            // another retry 30 seconds on, until one succeeds or the retry is
                            // removed; the lambda reads the client field when it runs.
                            client.connect(mqttConnectOptions).setActionCallback(this);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }, 30000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        if (client == null) return;
        // Drops any pending retry so the client is not reconnected after an explicit disconnect,
        // even when the disconnect itself fails.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        try {
            client.disconnect().setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.d(TAG, "disconnected");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable e) {
                    Log.d(TAG, "disconnection failed");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void subscribe(String topic) {
        if(client == null) return;
        try {
            client.subscribe(topic, QOS).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.d(TAG, "subscribed to " + topic);

                    // A completed subscription shows the link is up, so any retry still queued
                    // from an earlier failed connect is dropped.
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable e) {
                    Log.d(TAG, "subscribed failed");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMsg(String payload, String topic) {
        MqttMessage mqttMessage = new MqttMessage();
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        mqttMessage.setPayload(payload.getBytes());
        try {
            // The returned delivery token is ignored, so a failure reported after this call
            // returns is not seen here.
            client.publish(topic, mqttMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the message callback on the live client; before connect() it has no effect, and
     * connect() installs its own callback argument.
     */
    public void setCallback(MqttCallbackExtended callback) {
        if (client != null) {
            client.setCallback(callback);
        }
    }
}
