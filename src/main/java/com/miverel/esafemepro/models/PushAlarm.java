/*
 * Holds how one pushed alarm is shown and signalled: title and message text with colours, sizes
 * and styles, acknowledge and reject buttons, sound, volume, vibration, flashes, and mute and map
 * buttons, plus id, date and identification. Instances come from the no-argument constructor with
 * setters, from a string map, from a JSONObject, or from a Parcel. The map and JSON constructors
 * read the same keys and start from one shared set of defaults. They keep a default when a number
 * fails to parse, and use an "alarm" flag only as the fallback for absent keys. Parcel writing and
 * reading share one field order, and sorting uses id alone.
 */
package com.miverel.esafemepro.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each of the four constructors opens with the same block of default assignments, so a change to a
 * default has to be repeated in all of them to keep instances from different sources alike.
 */
public class PushAlarm implements Parcelable, Comparable<PushAlarm> {

    private String titleText;
    /**
     * Colour fields hold ARGB ints; payload colours of up to six hex digits come out fully opaque
     * because of the hex rule in the constructors.
     */
    private int titleColor;
    private int titleBackground;
    private float titleSize;
    /**
     * Style numbers come from getStyle and range from 0 to 3, with 0 for normal or any unknown
     * name.
     */
    private int titleStyle;
    private String messageText;
    private int messageColor;
    private int messageBackground;
    private float messageSize;
    private int messageStyle;
    private String buttonAckText;
    private int buttonAckColor;
    private int buttonAckBackground;
    private String buttonNackText;
    private int buttonNackColor;
    private int buttonNackBackground;
    private int duration;
    /**
     * Set from the volume key when present, otherwise to 100 or -1 depending on volume_max or the
     * alarm flag; the no-argument constructor leaves 100.
     */
    private int volume;
    /**
     * Holds what RawSoundFiles.get returned for the requested or fallback sound number; it stays
     * -1 when a sound key is present but not an integer, and in the no-argument constructor.
     */
    private int sound;
    private boolean vibrator;
    private boolean flashCamera;
    private boolean flashScreen;
    private boolean buttonMute;
    private int buttonMuteBackground;
    private int buttonMuteIconColor;
    private int buttonMapBackground;
    private int buttonMapIconColor;
    /**
     * Like date and indoor, this is filled only by a setter or a parcel; the map and JSON
     * constructors leave it at its default.
     */
    private String metadata;
    /**
     * Starts at -1 and changes only through setId or a parcel; the payload constructors never read
     * it, and compareTo orders alarms by it.
     */
    private int id;
    private long date;
    private boolean indoor;
    /**
     * Left out of the default blocks, so it is 0 unless an identification key parses as a long,
     * the setter runs, or a parcel supplies it.
     */
    private long identification;

    /**
     * Opaque ARGB orange, used as the default title background, message text colour, and
     * background of the ack, nack, mute and map buttons.
     */
    private final static int ORANGE = 0xFFFF8000;

    /**
     * Builds an alarm with blank texts, the stock colours, size 16, volume 100 and sound -1, for
     * callers that fill it through setters.
     */
    public PushAlarm() {
        this.titleText = "";
        this.titleColor = Color.WHITE;
        this.titleBackground = ORANGE;
        this.titleSize = 16;
        this.titleStyle = 0;
        this.messageText = "";
        this.messageColor = ORANGE;
        this.messageBackground = Color.WHITE;
        this.messageSize = 16;
        this.messageStyle = 0;
        this.buttonAckText = "";
        this.buttonAckColor = Color.WHITE;
        this.buttonAckBackground = ORANGE;
        this.buttonNackText = "";
        this.buttonNackColor = Color.WHITE;
        this.buttonNackBackground = ORANGE;
        this.duration = 0;
        this.volume = 100;
        this.sound = -1;
        this.vibrator = false;
        this.flashCamera = false;
        this.flashScreen = false;
        this.buttonMute = false;
        this.buttonMuteBackground = ORANGE;
        this.buttonMuteIconColor = Color.WHITE;
        this.buttonMapBackground = ORANGE;
        this.buttonMapIconColor = Color.WHITE;
        this.metadata = "";
        this.id = -1;
        this.date = 0;
        this.indoor = false;
    }

    /**
     * Restores an instance written by writeToParcel; the default block runs first, but the reads
     * below then overwrite every field it set.
     */
    protected PushAlarm(Parcel in) {
        this.titleText = "";
        this.titleColor = Color.WHITE;
        this.titleBackground = ORANGE;
        this.titleSize = 16;
        this.titleStyle = 0;
        this.messageText = "";
        this.messageColor = ORANGE;
        this.messageBackground = Color.WHITE;
        this.messageSize = 16;
        this.messageStyle = 0;
        this.buttonAckText = "";
        this.buttonAckColor = Color.WHITE;
        this.buttonAckBackground = ORANGE;
        this.buttonNackText = "";
        this.buttonNackColor = Color.WHITE;
        this.buttonNackBackground = ORANGE;
        this.duration = 0;
        this.volume = 100;
        this.sound = -1;
        this.vibrator = false;
        this.flashCamera = false;
        this.flashScreen = false;
        this.buttonMute = false;
        this.buttonMuteBackground = ORANGE;
        this.buttonMuteIconColor = Color.WHITE;
        this.buttonMapBackground = ORANGE;
        this.buttonMapIconColor = Color.WHITE;
        this.metadata = "";
        this.id = -1;
        this.date = 0;
        this.indoor = false;

        // Reads must match writeToParcel one for one in order and type; moving or dropping one
        // shifts every later field onto the wrong bytes.
        titleText = in.readString();
        titleColor = in.readInt();
        titleBackground = in.readInt();
        titleSize = in.readFloat();
        titleStyle = in.readInt();
        messageText = in.readString();
        messageColor = in.readInt();
        messageBackground = in.readInt();
        messageSize = in.readFloat();
        messageStyle = in.readInt();
        buttonAckText = in.readString();
        buttonAckColor = in.readInt();
        buttonAckBackground = in.readInt();
        buttonNackText = in.readString();
        buttonNackColor = in.readInt();
        buttonNackBackground = in.readInt();
        duration = in.readInt();
        volume = in.readInt();
        sound = in.readInt();
        // Booleans travel as one byte each, so any non-zero byte reads back as true.
        vibrator = in.readByte() != 0;
        flashCamera = in.readByte() != 0;
        flashScreen = in.readByte() != 0;
        buttonMute = in.readByte() != 0;
        buttonMuteBackground = in.readInt();
        buttonMuteIconColor = in.readInt();
        buttonMapBackground = in.readInt();
        buttonMapIconColor = in.readInt();
        metadata = in.readString();
        id = in.readInt();
        date = in.readLong();
        indoor = in.readByte() != 0;
        // identification is read last because it is written last; a new field has to be added at
        // the same position on both sides.
        identification = in.readLong();
    }

    /**
     * Builds an alarm from flat string key-value data. Each key is optional: a missing key or a
     * null value keeps the default, and a value that fails to parse as a number is ignored the
     * same way. A null map is rejected with NullPointerException after the defaults are set.
     */
    public PushAlarm(Map<String, String> data) throws NullPointerException {
        this.titleText = "";
        this.titleColor = Color.WHITE;
        this.titleBackground = ORANGE;
        this.titleSize = 16;
        this.titleStyle = 0;
        this.messageText = "";
        this.messageColor = ORANGE;
        this.messageBackground = Color.WHITE;
        this.messageSize = 16;
        this.messageStyle = 0;
        this.buttonAckText = "";
        this.buttonAckColor = Color.WHITE;
        this.buttonAckBackground = ORANGE;
        this.buttonNackText = "";
        this.buttonNackColor = Color.WHITE;
        this.buttonNackBackground = ORANGE;
        this.duration = 0;
        this.volume = 100;
        this.sound = -1;
        this.vibrator = false;
        this.flashCamera = false;
        this.flashScreen = false;
        this.buttonMute = false;
        this.buttonMuteBackground = ORANGE;
        this.buttonMuteIconColor = Color.WHITE;
        this.buttonMapBackground = ORANGE;
        this.buttonMapIconColor = Color.WHITE;
        this.metadata = "";
        this.id = -1;
        this.date = 0;
        this.indoor = false;

        Objects.requireNonNull(data);

        // Each lookup runs twice; the requireNonNull on the second get cannot fail as long as the
        // map's value does not change between the two calls.
        if (data.get("title") != null) {
            this.titleText = Objects.requireNonNull(data.get("title"));
        }
        if (data.get("title_color") != null) {
            try {
                // For a value of up to six hex digits, subtracting 0x1000000 yields an opaque ARGB
                // int. For "FF8000", 0xFF8000 is 16744448, and minus 16777216 that gives -32768,
                // which is 0xFFFF8000. Values above 7FFFFFFF and text with a leading # throw
                // NumberFormatException and leave the default.
                this.titleColor = Integer.parseInt(Objects.requireNonNull(data.get("title_color")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("title_background") != null) {
            try {
                this.titleBackground = Integer.parseInt(Objects.requireNonNull(data.get("title_background")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("title_size") != null) {
            try {
                // Parsed as a decimal float, so "18" and "18.5" both work; unparsable text keeps
                // 16.
                this.titleSize = Float.parseFloat(Objects.requireNonNull(data.get("title_size")));
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("title_style") != null) {
            // getStyle turns the style name into a number; an unknown name gives 0 rather than
            // failing.
            this.titleStyle = getStyle(Objects.requireNonNull(data.get("title_style")));
        }

        if (data.get("message") != null) {
            this.messageText = Objects.requireNonNull(data.get("message"));
        }
        if (data.get("message_color") != null) {
            try {
                this.messageColor = Integer.parseInt(Objects.requireNonNull(data.get("message_color")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("message_background") != null) {
            try {
                this.messageBackground = Integer.parseInt(Objects.requireNonNull(data.get("message_background")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("message_size") != null) {
            try {
                this.messageSize = Float.parseFloat(Objects.requireNonNull(data.get("message_size")));
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("message_style") != null) {
            this.messageStyle = getStyle(Objects.requireNonNull(data.get("message_style")));
        }

        if (data.get("button_ack") != null) {
            this.buttonAckText = Objects.requireNonNull(data.get("button_ack"));
        }
        if (data.get("button_ack_color") != null) {
            try {
                this.buttonAckColor = Integer.parseInt(Objects.requireNonNull(data.get("button_ack_color")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("button_ack_background") != null) {
            try {
                this.buttonAckBackground = Integer.parseInt(Objects.requireNonNull(data.get("button_ack_background")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }

        if (data.get("button_nack") != null) {
            this.buttonNackText = Objects.requireNonNull(data.get("button_nack"));
        }
        if (data.get("button_nack_color") != null) {
            try {
                this.buttonNackColor = Integer.parseInt(Objects.requireNonNull(data.get("button_nack_color")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("button_nack_background") != null) {
            try {
                this.buttonNackBackground = Integer.parseInt(Objects.requireNonNull(data.get("button_nack_background")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }

        // Only the exact text "0" turns the alarm flag off; any other value turns it on, and
        // without the key it is false. It sets no field itself but chooses fallbacks for volume,
        // sound, vibrator, both flashes and the mute button.
        boolean alarm;
        if (data.get("alarm") != null) {
            alarm = !Objects.requireNonNull(data.get("alarm")).equals("0");
        } else {
            alarm = false;
        }
        // Parsed as a decimal integer; unparsable text keeps 0.
        if (data.get("duration") != null) {
            try {
                this.duration = Integer.parseInt(Objects.requireNonNull(data.get("duration")));
            } catch (NumberFormatException ignored) { }
        }
        // An explicit volume wins, and if it fails to parse, the earlier default of 100 stays, not
        // the alarm-based fallback. Without it, volume_max "1" gives 100 and any other volume_max
        // gives -1. With neither key, an alarm payload gets 100 and a plain one gets -1. Example:
        // alarm "1" and no volume keys gives 100; alarm "0" gives -1.
        if (data.get("volume") != null) {
            try {
                this.volume = Integer.parseInt(Objects.requireNonNull(data.get("volume")));
            } catch (NumberFormatException ignored) { }
        } else {
            if (data.get("volume_max") != null) {
                // Only the exact text "1" selects full volume; "0" or any other text gives -1.
                if (Objects.requireNonNull(data.get("volume_max")).equals("1")) {
                    this.volume = 100;
                } else {
                    this.volume = -1;
                }
            } else {
                this.volume = alarm ? 100 : -1;
            }
        }

        // An explicit sound number is passed through RawSoundFiles.get; if it is not an integer,
        // the field keeps -1 and RawSoundFiles is not called.
        if (data.get("sound") != null) {
            try {
                this.sound = RawSoundFiles.get(Integer.parseInt(Objects.requireNonNull(data.get("sound"))));
            } catch (NumberFormatException ignored) { }
        } else {
            // Without a sound key, an alarm payload asks the LoneWorkerParameters singleton for
            // its prealarm sound, while a plain payload passes -1; either way the stored value
            // comes from RawSoundFiles.get. So building an alarm payload that has no sound key
            // depends on that singleton being reachable.
            this.sound = RawSoundFiles.get(alarm ? LoneWorkerParameters.getInstance().getPrealarmSound() : -1);
        }

        // These four switches share one rule: only "0" turns one off, any other text turns it on,
        // and a missing key copies the alarm flag.
        if (data.get("vibrator") != null) {
            this.vibrator = !Objects.requireNonNull(data.get("vibrator")).equals("0");
        } else {
            this.vibrator = alarm;
        }

        if (data.get("flash_camera") != null) {
            this.flashCamera = !Objects.requireNonNull(data.get("flash_camera")).equals("0");
        } else {
            this.flashCamera = alarm;
        }

        if (data.get("flash_screen") != null) {
            this.flashScreen = !Objects.requireNonNull(data.get("flash_screen")).equals("0");
        } else {
            this.flashScreen = alarm;
        }

        if (data.get("button_mute") != null) {
            this.buttonMute = !Objects.requireNonNull(data.get("button_mute")).equals("0");
        } else {
            this.buttonMute = alarm;
        }
        // Mute and map button colours use the same hex rule as the title colours, and they are
        // read whether or not buttonMute is on.
        if (data.get("button_mute_background") != null) {
            try {
                this.buttonMuteBackground = Integer.parseInt(Objects.requireNonNull(data.get("button_mute_background")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("button_mute_icon_color") != null) {
            try {
                this.buttonMuteIconColor = Integer.parseInt(Objects.requireNonNull(data.get("button_mute_icon_color")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }

        if (data.get("button_map_background") != null) {
            try {
                this.buttonMapBackground = Integer.parseInt(Objects.requireNonNull(data.get("button_map_background")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (data.get("button_map_icon_color") != null) {
            try {
                this.buttonMapIconColor = Integer.parseInt(Objects.requireNonNull(data.get("button_map_icon_color")), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }

        // Parsed as a decimal long; unparsable text leaves it at 0.
        if (data.get("identification") != null) {
            try {
                this.identification = Long.parseLong(Objects.requireNonNull(data.get("identification")));
            } catch (NumberFormatException ignored) { }
        }
    }

    /**
     * Mirrors the map constructor key for key, using JSONObject lookups; only the way a missing
     * value is detected differs.
     */
    public PushAlarm(JSONObject data) throws JSONException {
        this.titleText = "";
        this.titleColor = Color.WHITE;
        this.titleBackground = ORANGE;
        this.titleSize = 16;
        this.titleStyle = 0;
        this.messageText = "";
        this.messageColor = ORANGE;
        this.messageBackground = Color.WHITE;
        this.messageSize = 16;
        this.messageStyle = 0;
        this.buttonAckText = "";
        this.buttonAckColor = Color.WHITE;
        this.buttonAckBackground = ORANGE;
        this.buttonNackText = "";
        this.buttonNackColor = Color.WHITE;
        this.buttonNackBackground = ORANGE;
        this.duration = 0;
        this.volume = 100;
        this.sound = -1;
        this.vibrator = false;
        this.flashCamera = false;
        this.flashScreen = false;
        this.buttonMute = false;
        this.buttonMuteBackground = ORANGE;
        this.buttonMuteIconColor = Color.WHITE;
        this.buttonMapBackground = ORANGE;
        this.buttonMapIconColor = Color.WHITE;
        this.metadata = "";
        this.id = -1;
        this.date = 0;
        this.indoor = false;

        // isNull is true both for a missing key and for an explicit JSON null, so either keeps the
        // default. getString returns non-string values such as numbers as their text, so
        // "duration": 30 and "duration": "30" read alike.
        if (!data.isNull("title")) {
            this.titleText = data.getString("title");
        }
        if (!data.isNull("title_color")) {
            try {
                // Same hex-to-opaque-colour rule as the map constructor: a six-digit value such as
                // "FFFFFF" becomes 0xFFFFFFFF.
                this.titleColor = Integer.parseInt(data.getString("title_color"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("title_background")) {
            try {
                this.titleBackground = Integer.parseInt(data.getString("title_background"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("title_size")) {
            try {
                this.titleSize = Float.parseFloat(data.getString("title_size"));
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("title_style")) {
            this.titleStyle = getStyle(data.getString("title_style"));
        }

        if (!data.isNull("message")) {
            this.messageText = data.getString("message");
        }
        if (!data.isNull("message_color")) {
            try {
                this.messageColor = Integer.parseInt(data.getString("message_color"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("message_background")) {
            try {
                this.messageBackground = Integer.parseInt(data.getString("message_background"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("message_size")) {
            try {
                this.messageSize = Float.parseFloat(data.getString("message_size"));
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("message_style")) {
            this.messageStyle = getStyle(data.getString("message_style"));
        }

        if (!data.isNull("button_ack")) {
            this.buttonAckText = data.getString("button_ack");
        }
        if (!data.isNull("button_ack_color")) {
            try {
                this.buttonAckColor = Integer.parseInt(data.getString("button_ack_color"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("button_ack_background")) {
            try {
                this.buttonAckBackground = Integer.parseInt(data.getString("button_ack_background"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }

        if (!data.isNull("button_nack")) {
            this.buttonNackText = data.getString("button_nack");
        }
        if (!data.isNull("button_nack_color")) {
            try {
                this.buttonNackColor = Integer.parseInt(data.getString("button_nack_color"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("button_nack_background")) {
            try {
                this.buttonNackBackground = Integer.parseInt(data.getString("button_nack_background"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }

        boolean alarm;
        // Same alarm rule: only the text "0" clears it, and a missing or null key means false.
        if (!data.isNull("alarm")) {
            alarm = !data.getString("alarm").equals("0");
        } else {
            alarm = false;
        }
        if (!data.isNull("duration")) {
            try {
                this.duration = Integer.parseInt(data.getString("duration"));
            } catch (NumberFormatException ignored) { }
        }
        // Volume precedence matches the map constructor: the volume key first, then volume_max,
        // then the alarm flag.
        if (!data.isNull("volume")) {
            try {
                this.volume = Integer.parseInt(data.getString("volume"));
            } catch (NumberFormatException ignored) { }
        } else {
            if (!data.isNull("volume_max")) {
                if (data.getString("volume_max").equals("1")) {
                    this.volume = 100;
                } else {
                    this.volume = -1;
                }
            } else {
                this.volume = alarm ? 100 : -1;
            }
        }

        // Same sound handling as the map constructor; only the alarm branch touches
        // LoneWorkerParameters.
        if (!data.isNull("sound")) {
            try {
                this.sound = RawSoundFiles.get(Integer.parseInt(data.getString("sound")));
            } catch (NumberFormatException ignored) { }
        } else {
            this.sound = RawSoundFiles.get(alarm ? LoneWorkerParameters.getInstance().getPrealarmSound() : -1);
        }

        if (!data.isNull("vibrator")) {
            this.vibrator = !data.getString("vibrator").equals("0");
        } else {
            this.vibrator = alarm;
        }

        if (!data.isNull("flash_camera")) {
            this.flashCamera = !data.getString("flash_camera").equals("0");
        } else {
            this.flashCamera = alarm;
        }

        if (!data.isNull("flash_screen")) {
            this.flashScreen = !data.getString("flash_screen").equals("0");
        } else {
            this.flashScreen = alarm;
        }

        if (!data.isNull("button_mute")) {
            this.buttonMute = !data.getString("button_mute").equals("0");
        } else {
            this.buttonMute = alarm;
        }
        if (!data.isNull("button_mute_background")) {
            try {
                this.buttonMuteBackground = Integer.parseInt(data.getString("button_mute_background"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("button_mute_icon_color")) {
            try {
                this.buttonMuteIconColor = Integer.parseInt(data.getString("button_mute_icon_color"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }

        if (!data.isNull("button_map_background")) {
            try {
                this.buttonMapBackground = Integer.parseInt(data.getString("button_map_background"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }
        if (!data.isNull("button_map_icon_color")) {
            try {
                this.buttonMapIconColor = Integer.parseInt(data.getString("button_map_icon_color"), 16) - 0x1000000;
            } catch (NumberFormatException ignored) { }
        }

        // As in the map constructor, identification stays 0 unless the value parses as a long.
        if (!data.isNull("identification")) {
            try {
                this.identification = Long.parseLong(data.getString("identification"));
            } catch (NumberFormatException ignored) { }
        }
    }

    public String getTitleText() {
        return titleText;
    }

    /**
     * Setters store values as given without checks; a null text is written by writeToParcel and
     * comes back from the parcel as null.
     */
    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleBackground() {
        return titleBackground;
    }

    public void setTitleBackground(int titleBackground) {
        this.titleBackground = titleBackground;
    }

    public float getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(float titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleStyle() {
        return titleStyle;
    }

    public void setTitleStyle(int titleStyle) {
        this.titleStyle = titleStyle;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public int getMessageColor() {
        return messageColor;
    }

    public void setMessageColor(int messageColor) {
        this.messageColor = messageColor;
    }

    public int getMessageBackground() {
        return messageBackground;
    }

    public void setMessageBackground(int messageBackground) {
        this.messageBackground = messageBackground;
    }

    public float getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(float messageSize) {
        this.messageSize = messageSize;
    }

    public int getMessageStyle() {
        return messageStyle;
    }

    public void setMessageStyle(int messageStyle) {
        this.messageStyle = messageStyle;
    }

    public String getButtonAckText() {
        return buttonAckText;
    }

    public void setButtonAckText(String buttonAckText) {
        this.buttonAckText = buttonAckText;
    }

    public int getButtonAckColor() {
        return buttonAckColor;
    }

    public void setButtonAckColor(int buttonAckColor) {
        this.buttonAckColor = buttonAckColor;
    }

    public int getButtonAckBackground() {
        return buttonAckBackground;
    }

    public void setButtonAckBackground(int buttonAckBackground) {
        this.buttonAckBackground = buttonAckBackground;
    }

    public String getButtonNackText() {
        return buttonNackText;
    }

    public void setButtonNackText(String buttonNackText) {
        this.buttonNackText = buttonNackText;
    }

    public int getButtonNackColor() {
        return buttonNackColor;
    }

    public void setButtonNackColor(int buttonNackColor) {
        this.buttonNackColor = buttonNackColor;
    }

    public int getButtonNackBackground() {
        return buttonNackBackground;
    }

    public void setButtonNackBackground(int buttonNackBackground) {
        this.buttonNackBackground = buttonNackBackground;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getSound() {
        return sound;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    public boolean isVibrator() {
        return vibrator;
    }

    public void setVibrator(boolean vibrator) {
        this.vibrator = vibrator;
    }

    public boolean isFlashCamera() {
        return flashCamera;
    }

    public void setFlashCamera(boolean flashCamera) {
        this.flashCamera = flashCamera;
    }

    public boolean isFlashScreen() {
        return flashScreen;
    }

    public void setFlashScreen(boolean flashScreen) {
        this.flashScreen = flashScreen;
    }

    public boolean isButtonMute() {
        return buttonMute;
    }

    public void setButtonMute(boolean buttonMute) {
        this.buttonMute = buttonMute;
    }

    public int getButtonMuteBackground() {
        return buttonMuteBackground;
    }

    public void setButtonMuteBackground(int buttonMuteBackground) {
        this.buttonMuteBackground = buttonMuteBackground;
    }

    public int getButtonMuteIconColor() {
        return buttonMuteIconColor;
    }

    public void setButtonMuteIconColor(int buttonMuteIconColor) {
        this.buttonMuteIconColor = buttonMuteIconColor;
    }

    public int getButtonMapBackground() {
        return buttonMapBackground;
    }

    public void setButtonMapBackground(int buttonMapBackground) {
        this.buttonMapBackground = buttonMapBackground;
    }

    public int getButtonMapIconColor() {
        return buttonMapIconColor;
    }

    public void setButtonMapIconColor(int buttonMapIconColor) {
        this.buttonMapIconColor = buttonMapIconColor;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isIndoor() {
        return indoor;
    }

    public void setIndoor(boolean indoor) {
        this.indoor = indoor;
    }

    public long getIdentification() {
        return identification;
    }

    public void setIdentification(long identification) {
        this.identification = identification;
    }

    /**
     * Writes every field in one fixed order that the Parcel constructor reads back; flags is not
     * consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(titleText);
        dest.writeInt(titleColor);
        dest.writeInt(titleBackground);
        dest.writeFloat(titleSize);
        dest.writeInt(titleStyle);
        dest.writeString(messageText);
        dest.writeInt(messageColor);
        dest.writeInt(messageBackground);
        dest.writeFloat(messageSize);
        dest.writeInt(messageStyle);
        dest.writeString(buttonAckText);
        dest.writeInt(buttonAckColor);
        dest.writeInt(buttonAckBackground);
        dest.writeString(buttonNackText);
        dest.writeInt(buttonNackColor);
        dest.writeInt(buttonNackBackground);
        dest.writeInt(duration);
        dest.writeInt(volume);
        dest.writeInt(sound);
        // Booleans go out as a single byte, 1 or 0, matching the != 0 test on the reading side.
        dest.writeByte((byte) (vibrator ? 1 : 0));
        dest.writeByte((byte) (flashCamera ? 1 : 0));
        dest.writeByte((byte) (flashScreen ? 1 : 0));
        dest.writeByte((byte) (buttonMute ? 1 : 0));
        dest.writeInt(buttonMuteBackground);
        dest.writeInt(buttonMuteIconColor);
        dest.writeInt(buttonMapBackground);
        dest.writeInt(buttonMapIconColor);
        dest.writeString(metadata);
        dest.writeInt(id);
        dest.writeLong(date);
        dest.writeByte((byte) (indoor ? 1 : 0));
        dest.writeLong(identification);
    }

    /**
     * Lets Android rebuild instances, and arrays of them, from a Parcel; createFromParcel hands
     * the parcel to the protected constructor.
     */
    public static final Creator<PushAlarm> CREATOR = new Creator<PushAlarm>() {
        @Override
        public PushAlarm createFromParcel(Parcel in) {
            return new PushAlarm(in);
        }

        @Override
        public PushAlarm[] newArray(int size) {
            return new PushAlarm[size];
        }
    };

    /**
     * Orders by id alone, ascending; Integer.compare avoids the overflow that subtracting ids
     * could cause. Alarms still at the default -1 sort ahead of ids 0 and above, and two alarms
     * with equal ids compare as 0 whatever their other fields.
     */
    @Override
    public int compareTo(PushAlarm alarm) {
        return Integer.compare(this.getId(), alarm.getId());
    }

    /**
     * Turns a style name into a number in two steps. The first switch gives bold 0, italic 1, bold
     * italic 2, normal 3 and anything else -1. The second shifts 0, 1 and 2 up by one and sends
     * everything else to 0. Result: bold 1, italic 2, bold italic 3, and normal or any unknown
     * name 0. Matching is exact and case-sensitive, so "Bold" gives 0. A null name would throw,
     * which the callers avoid by checking for null first.
     */
    private int getStyle(String s) {

        int style;

        switch (s) {
            case "bold":
                style = 0;
                break;
            case "italic":
                style = 1;
                break;
            case "bold italic":
                style = 2;
                break;
            case "normal":
                style = 3;
                break;
            default:
                style = -1;
                break;
        }

        switch (style) {
            case 0:
                style = 1;
                break;
            case 1:
                style = 2;
                break;
            case 2:
                style = 3;
                break;
            default:
                style = 0;
                break;
        }

        return style;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
