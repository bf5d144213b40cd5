/*
 * Stand-in for info.mqtt.android.service.Ack (not served): how MqttAndroidClient acknowledges
 * messages that arrive. AUTO_ACK: as soon as the callback has been handed the message.
 */
package info.mqtt.android.service;

/**
 * The library's Ack also has MANUAL_ACK; only AUTO_ACK exists here.
 */
public enum Ack {
    AUTO_ACK
}
