package com.miverel.esafemepro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.PushAlarm;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Against the mosquitto broker that .ci/mqtt-broker starts (run here when it is not running):
 * TLS on loopback with its own certificate, which this JVM is told to trust, and a password.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttPushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MqttHelper mqttHelper;
    private MqttClient server;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        if (mqttHelper != null)
            mqttHelper.disconnect();
        if (server != null && server.isConnected()) {
            server.disconnect();
            server.close();
        }
    }

    @Test
    public void anAlarmPublishedOnTheS2DTopicBecomesAPushAlarmBroadcastAndItsAckReachesTheBroker() throws Exception {
        Properties broker = broker();
        System.setProperty("javax.net.ssl.trustStore", broker.getProperty("truststore"));
        System.setProperty("javax.net.ssl.trustStorePassword", broker.getProperty("truststorePassword"));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "pro.xml"))) {
            writer.write("<xmlPRO><mqttServer>" + broker.getProperty("host") + "</mqttServer><mqttPort>" + broker.getProperty("port")
                    + "</mqttPort><mqttUser>" + broker.getProperty("user") + "</mqttUser><mqttPassword>" + broker.getProperty("password")
                    + "</mqttPassword></xmlPRO>");
        }
        ProParameters pro = ProParameters.getInstance();
        pro.load();
        Preferences.setLicence("MA" + UUID.randomUUID().toString().substring(0, 7));
        String user = pro.getMqttUser();
        String s2d = "S2D/" + user + "/" + Preferences.getLicence() + "/";
        String d2s = "D2S/" + user + "/" + Preferences.getLicence() + "/ESAFEMEPRO/ACK";

        // The monitoring side: another client of the broker, listening for acknowledgements.
        BlockingQueue<String> acks = new LinkedBlockingQueue<>();
        server = new MqttClient("ssl://" + broker.getProperty("host") + ":" + broker.getProperty("port"), "server", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(broker.getProperty("user"));
        options.setPassword(broker.getProperty("password").toCharArray());
        options.setSocketFactory(trusting(broker).getSocketFactory());
        server.connect(options);
        server.subscribe(d2s, 1, (topic, message) -> acks.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

        // The app's side, as MainService joins it: subscribe once connected, and on a push with a
        // PushId parse it and acknowledge it.
        String[] arrived = new String[1];
        mqttHelper = new MqttHelper(context);
        mqttHelper.connect(pro.getMqttServer(), pro.getMqttPort(), pro.getMqttUser(), pro.getMqttPassword(), new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                mqttHelper.subscribe(s2d + "#");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws JSONException {
                arrived[0] = topic;
                JSONObject json = new JSONObject(new String(message.getPayload()));
                new RemoteMessageParser().parse(context, json);
                mqttHelper.sendMsg(json.optString("PushId"), d2s);
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });

        // Retained, so the app gets it whether it subscribes before or after.
        MqttMessage push = new MqttMessage(("{\"PushId\":\"p-17\",\"alarm\":\"1\",\"title\":\"Evacuate\","
                + "\"message\":\"Leave building B\",\"title_color\":\"FF0000\",\"duration\":\"30\"}").getBytes(StandardCharsets.UTF_8));
        push.setRetained(true);
        server.publish(s2d + "alarm", push);
        try {
            waitFor(() -> arrived[0] != null);
        } finally {
            server.publish(s2d + "alarm", new byte[0], 1, true);
        }

        assertEquals(s2d + "alarm", arrived[0]);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.miverel.esafemepro.PUSH_ALARM".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(intent);
        PushAlarm alarm = intent.getParcelableExtra("push_alarm");
        assertEquals("Evacuate", alarm.getTitleText());
        assertEquals("Leave building B", alarm.getMessageText());
        assertEquals(0xFFFF0000, alarm.getTitleColor());
        assertEquals(30, alarm.getDuration());
        assertTrue(alarm.getMetadata().contains("p-17"));
        assertEquals("p-17", acks.poll(10, TimeUnit.SECONDS));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static SSLContext trusting(Properties broker) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(broker.getProperty("truststore"))) {
            trustStore.load(in, broker.getProperty("truststorePassword").toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, factory.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * The broker of target/mqtt-broker.properties, started by .ci/mqtt-broker if it is not running.
     */
    public static Properties broker() throws IOException, InterruptedException {
        Process process = new ProcessBuilder("bash", ".ci/mqtt-broker").inheritIO().start();
        assertEquals("bash .ci/mqtt-broker", 0, process.waitFor());
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("target/mqtt-broker.properties"))) {
            properties.load(in);
        }
        return properties;
    }
}
