/*
 * Gives tests the details of a local MQTT broker and a TLS context that trusts it. broker() runs
 * the setup script, fails the test unless the script exits with 0, and then reads the properties
 * file the script leaves behind. trusting() turns the truststore path and password from those
 * properties into an SSLContext. Call broker() first and pass its result to trusting().
 */
package com.miverel.esafemepro.support;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test support: the mosquitto broker that .ci/mqtt-broker starts (run here when it is not
 * running), TLS on loopback with its own certificate, and a password.
 */
public final class MqttBroker {

    private MqttBroker() {
    }

    /**
     * Needs the "truststore" and "truststorePassword" properties. Without either one, getProperty
     * returns null and the method fails.
     */
    public static SSLContext trusting(Properties broker) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(broker.getProperty("truststore"))) {
            trustStore.load(in, broker.getProperty("truststorePassword").toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Sets no key managers, so the context checks the server against the truststore's
        // certificates but offers no client certificate. The null third argument leaves the choice
        // of random source to the provider.
        sslContext.init(null, factory.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * The broker of target/mqtt-broker.properties, started by .ci/mqtt-broker if it is not running.
     */
    public static Properties broker() throws IOException, InterruptedException {
        // inheritIO shows the script's output in the test log. waitFor blocks until the script
        // ends, so the properties file has been written before it is read.
        Process process = new ProcessBuilder("bash", ".ci/mqtt-broker").inheritIO().start();
        assertEquals("bash .ci/mqtt-broker", 0, process.waitFor());
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("target/mqtt-broker.properties"))) {
            properties.load(in);
        }
        return properties;
    }
}
