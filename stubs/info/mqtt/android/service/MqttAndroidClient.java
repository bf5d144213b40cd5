/*
 * Stand-in for info.mqtt.android.service.MqttAndroidClient (not served): the members the app calls,
 * handed on to Eclipse Paho's MqttAsyncClient, which keeps its state in memory. As the app expects
 * of the Android client, the callback and the action listeners run on the main thread.
 */
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

    private final MqttAsyncClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * context and ackType are ignored here. The library's client binds to its MqttService through
     * the context, and uses ackType to choose between automatic and manual acknowledgement.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(final MqttCallback callback) {
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (callback instanceof MqttCallbackExtended)
                    mainHandler.post(() -> ((MqttCallbackExtended) callback).connectComplete(reconnect, serverURI));
            }

            @Override
            public void connectionLost(Throwable cause) {
                mainHandler.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                mainHandler.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                mainHandler.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    public IMqttToken connect(MqttConnectOptions options) throws MqttException {
        MqttToken token = new MqttToken(client.getClientId());
        client.connect(options, null, relay(token));
        return token;
    }

    public IMqttToken disconnect() throws MqttException {
        MqttToken token = new MqttToken(client.getClientId());
        client.disconnect(null, relay(token));
        return token;
    }

    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        MqttToken token = new MqttToken(client.getClientId());
        client.subscribe(topic, qos, null, relay(token));
        return token;
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) throws MqttException {
        return client.publish(topic, message);
    }

    /**
     * Passes the end of an action to the listener the caller sets on the token it was given.
     */
    private IMqttActionListener relay(final MqttToken token) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                mainHandler.post(() -> {
                    if (token.getActionCallback() != null)
                        token.getActionCallback().onSuccess(token);
                });
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                mainHandler.post(() -> {
                    if (token.getActionCallback() != null)
                        token.getActionCallback().onFailure(token, exception);
                });
            }
        };
    }
}
