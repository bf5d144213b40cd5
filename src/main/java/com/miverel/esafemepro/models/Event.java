/*
 * Holds one monitoring event: a type code from the constants below, a payload, two timestamps and
 * a position fix, plus a priority and a row id used around the event store. send() and
 * sendLastTagOnly() hand the event to EventHandler for storage, from where ComProtocolManager
 * delivers it, and EventDataBase writes and reads the same fields by column. getBytes() builds the
 * text message for the server from these fields, while clone() and consume() copy the content
 * fields between instances.
 */
package com.miverel.esafemepro.models;

import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.database.EventHandler;
import com.miverel.esafemepro.managers.ComProtocolManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Event {

    /**
     * Type codes are stored in the type column, labelled by getTypeName() and written after
     * "EVENT=" in getBytes(); the values 12 and 21 have no constant here.
     */
    public final static int START = 1;
    public final static int STOP = 2;
    public final static int SOS = 3;
    public final static int FALL = 4;
    public final static int IMMOBILITY = 5;
    public final static int POSITION = 6;
    public final static int BP1 = 7;
    public final static int TIMER_ACK = 8;
    public final static int TIMER_NACK = 9;
    public final static int TAG = 10;
    public final static int SYNCHRO = 11;
    public final static int BATT_LOW = 13;
    public final static int BATT_FULL = 14;
    public final static int BATT_POWER_OK = 15;
    public final static int BATT_POWER_NOK = 16;
    public final static int LOCATION_ON = 17;
    public final static int LOCATION_OFF = 18;
    public final static int INIT = 19;
    public final static int MANUAL = 20;
    public final static int ZONE_IN = 22;
    public final static int ZONE_OUT = 23;
    public final static int BP2 = 24;
    public final static int UPDATE_APP = 25;
    public final static int TEST = 26;
    public final static int PICTURE = 27;
    public final static int TEXT = 28;
    public final static int ADDRESS = 29;
    public final static int GUARD = 30;
    public final static int FORMS = 31;
    public final static int BATT_LOW_MEDAL = 32;
    public final static int TEL_START = 33;
    public final static int TEL_STOP = 34;
    public final static int APP_TIMER_START = 35;
    public final static int PUSH_ACK = 36;
    public final static int PUSH_NACK = 37;
    public final static int PREALARM_SOS = 38;
    public final static int PREALARM_FALL = 39;
    public final static int PREALARM_IMMOBILITY = 40;
    public final static int INDOOR = 41;
    public final static int OUTDOOR = 42;
    public final static int BP3 = 43;
    public final static int BP4 = 44;
    public final static int BP5 = 45;
    public final static int NOTIF_OFF = 46;
    public final static int NO_BEACON = 47;
    public final static int ASK_FINISHED_ALARM = 48;
    public final static int END_APP = 49;
    public final static int DATA = 50;

    private int type;
    /**
     * Payload written as-is in getBytes() between the EVENT prefix and the timestamps, or alone
     * for DATA events; it goes to the BLOB column of the store.
     */
    private byte[] data;
    /**
     * Milliseconds since the epoch, as getBytes() passes it to SimpleDateFormat.format; gpsDate
     * uses the same unit.
     */
    private long sysDate;
    private int validGps;
    private long gpsDate;
    /**
     * Floats are kept to the precision getBytes() sends, five decimals for latitude and longitude.
     */
    private float latitude;
    private float longitude;
    private double altitude;
    private float speed;
    private float bearing;
    private String dest;
    /**
     * Not written to the event store, so an event read back from it has priority 0.
     */
    private int priority;
    private long id;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getSysDate() {
        return sysDate;
    }

    public void setSysDate(long sysDate) {
        this.sysDate = sysDate;
    }

    public int getValidGps() {
        return validGps;
    }

    public void setValidGps(int validGps) {
        this.validGps = validGps;
    }

    public long getGpsDate() {
        return gpsDate;
    }

    public void setGpsDate(long gpsDate) {
        this.gpsDate = gpsDate;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public String getDest() { return dest; }

    public void setDest(String dest) { this.dest = dest; }

    public int getPriority() { return priority; }

    /**
     * A priority above 0 has the connection to the server opened at once when the event is
     * stored; other events wait for an open connection or the next events count.
     */
    public void setPriority(int priority) { this.priority = priority; }

    /**
     * Row id in the event store; 0 for an event not read from it.
     */
    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    /**
     * Stores the event for the monitoring server; ComProtocolManager delivers it in order.
     */
    public void send() {
        EventHandler.saveEvent(App.getContext(), this, ComProtocolManager.getInstance().getEventHandlerReceiver());
    }

    /**
     * Like send(), but first drops the tag events still waiting, so only the last tag is delivered.
     */
    public void sendLastTagOnly() {
        EventHandler.saveLastTagEvent(App.getContext(), this, ComProtocolManager.getInstance().getEventHandlerReceiver());
    }

    public Event() {
        super();
    }

    /**
     * Sets every stored field; priority and id keep their default of 0 until set.
     */
    public Event(int type, byte[] data, long sysDate, int validGps, long gpsDate, float latitude, float longitude, double altitude, float speed, float bearing, String dest) {
        this.type = type;
        this.data = data;
        this.sysDate = sysDate;
        this.validGps = validGps;
        this.gpsDate = gpsDate;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.dest = dest;
    }

    /**
     * Labels are partly French (CHUTE, BOUTON). BATT_LOW_MEDAL, BP3, BP4, BP5, NO_BEACON,
     * ASK_FINISHED_ALARM, END_APP and any other
     * value without a branch return "UNKNOWN".
     */
    public String getTypeName() {
        if (type == START) {
            return "START";
        } else if (type == STOP) {
            return "STOP";
        } else if (type == SOS) {
            return "SOS";
        } else if (type == FALL) {
            return "CHUTE";
        } else if (type == IMMOBILITY) {
            return "IMMOBILE";
        } else if (type == POSITION) {
            return "POSITION";
        } else if (type == BP1) {
            return "BOUTON 1";
        } else if (type == TIMER_ACK) {
            return "TIMER ACK";
        } else if (type == TIMER_NACK) {
            return "TIMER NACK";
        } else if (type == TAG) {
            return "TAG";
        } else if (type == SYNCHRO) {
            return "SYNCHRO";
        } else if (type == BATT_LOW) {
            return "BATTERY LOW";
        } else if (type == BATT_FULL) {
            return "BATTERY FULL";
        } else if (type == BATT_POWER_OK) {
            return "POWER CONNECTED";
        } else if (type == BATT_POWER_NOK) {
            return "POWER DISCONNECTED";
        } else if (type == LOCATION_ON) {
            return "LOCATION ON";
        } else if (type == LOCATION_OFF) {
            return "LOCATION OFF";
        } else if (type == INIT) {
            return "INIT";
        } else if (type == MANUAL) {
            return "MANUAL";
        } else if (type == ZONE_IN) {
            return "ZONE IN";
        } else if (type == ZONE_OUT) {
            return "ZONE OUT";
        } else if (type == BP2) {
            return "BOUTON 2";
        } else if (type == UPDATE_APP) {
            return "UPDATE APPLICATIONS";
        } else if (type == TEST) {
            return "TEST";
        } else if (type == PICTURE) {
            return "PICTURE";
        } else if (type == TEXT) {
            return "TEXT";
        } else if (type == ADDRESS) {
            return "ADDRESS";
        } else if (type == GUARD) {
            return "GUARD";
        } else if (type == FORMS) {
            return "FORMS";
        } else if (type == TEL_START) {
            return "TEL START";
        } else if (type == TEL_STOP) {
            return "TEL STOP";
        } else if (type == APP_TIMER_START) {
            return "APP TIMER START";
        } else if (type == PUSH_ACK) {
            return "PUSH ACK";
        } else if (type == PUSH_NACK) {
            return "PUSH NACK";
        } else if (type == PREALARM_SOS) {
            return "PRE_ALARM SOS";
        } else if (type == PREALARM_FALL) {
            return "PRE_ALARM FALL";
        } else if (type == PREALARM_IMMOBILITY) {
            return "PRE_ALARM IMMOBILITY";
        } else if (type == INDOOR) {
            return "INDOOR";
        } else if (type == OUTDOOR) {
            return "OUTDOOR";
        } else if (type == NOTIF_OFF) {
            return "NOTIF OFF";
        } else if (type == DATA) {
            return "DATA";
        }
        // Reached for every type without a branch above, including negative and unassigned codes
        // such as 12 or 21.
        return "UNKNOWN";
    }

    @Override
    public synchronized Event clone() {
        Event res = new Event();
        res.setType(type);
        res.setData(data);
        res.setSysDate(sysDate);
        res.setValidGps(validGps);
        res.setGpsDate(gpsDate);
        res.setLatitude(latitude);
        res.setLongitude(longitude);
        res.setAltitude(altitude);
        res.setSpeed(speed);
        res.setBearing(bearing);
        res.setDest(dest);
        return res;
    }

    /**
     * Overwrites this event's content with the other's while keeping its own id and priority; only
     * this event's lock is held, so the source is read without its lock.
     */
    public synchronized void consume(Event event) {
        type = event.getType();
        data = event.getData();
        sysDate = event.getSysDate();
        validGps = event.getValidGps();
        gpsDate = event.getGpsDate();
        latitude = event.getLatitude();
        longitude = event.getLongitude();
        altitude = event.getAltitude();
        speed = event.getSpeed();
        bearing = event.getBearing();
        dest = event.getDest();
    }

    public byte[] getBytes() {
        // Both timestamps are formatted in UTC as yyyyMMddHHmmss, so 0 ms becomes 19700101000000
        // whatever the device time zone is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        ByteArrayOutputStream buffer = null;
        try {
            //construction message + date
            buffer = new ByteArrayOutputStream();
            // DATA events carry only their payload; every other type gets the EVENT=<type>, prefix
            // here and the timestamp and position fields after the payload.
            if(getType() != Event.DATA) {
                // String.getBytes() uses the platform default charset; the text here is ASCII
                // digits and letters.
                buffer.write(("EVENT=" + String.format("%d", getType()) + ",").getBytes());
            }
            // Payload bytes go in unchanged, so any commas inside them land in the comma-separated
            // message as they are.
            buffer.write(getData());
            if(getType() != Event.DATA) {
                // Example: type SOS, payload P, both dates 0, latitude 48.5, longitude 2.25,
                // altitude 35.9, speed 4.7 and bearing 90 give
                // EVENT=3,P,19700101000000,1,19700101000000,48.50000,2.25000,35,4,90, the ,1,
                // being written as a fixed value. %.5f follows the default locale, which may print
                // 48,50000, so the replace forces the dot and keeps the field count fixed. The int
                // casts truncate toward zero, so 35.9 sends 35 and -0.5 sends 0.
                String gpsInfos = "," +
                sdf.format(getSysDate()) +
                        ",1," +
                sdf.format(getGpsDate()) +
                        "," +
                String.format("%.5f", getLatitude()).replace(",", ".") +
                        "," +
                String.format("%.5f", getLongitude()).replace(",", ".") +
                        "," +
                String.format("%d", (int) getAltitude()) +
                        "," +
                String.format("%d", (int) getSpeed()) +
                        "," +
                String.format("%d", (int) getBearing());
                // The suffix goes after the payload, so the two dates and the position fix always
                // end the message.
                buffer.write(gpsInfos.getBytes());
            }
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException, so this catch is needed to compile;
            // the method then returns null instead of a partial message.
            e.printStackTrace();
            return null;
        }
        return buffer.toByteArray();
    }
}
