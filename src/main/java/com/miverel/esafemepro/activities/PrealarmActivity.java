/*
 * Shows a full-screen pre-alarm overlay and reports the user's answer to MainService. onCreate
 * adds the inflated layout to the WindowManager, styles it from intent extras, starts sound,
 * vibration and volume changes, and binds to MainService. It starts a countdown thread and a
 * camera-flash thread. Swiping a slider, entering the PIN, moving the device or reaching the
 * timeout sends the matching message code through a Messenger and then calls finish. onDestroy
 * clears the volatile running flag so both threads end, undoes the audio, vibration and flash
 * effects, reports MSG_PREALARM_STOPPED and unbinds.
 */
package com.miverel.esafemepro.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.ncorti.slidetoact.SlideToActView;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.managers.FlashLight;
import com.miverel.esafemepro.managers.FlashLightCamera;
import com.miverel.esafemepro.managers.FlashLightCamera2;
import com.miverel.esafemepro.managers.ScreenFlash;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.BitmapUtils;
import com.miverel.esafemepro.utils.OverlayView;
import com.miverel.esafemepro.utils.StringParser;
import com.miverel.esafemepro.utils.blurlockview.BlurLockView;
import com.miverel.esafemepro.utils.blurlockview.Password;
import com.miverel.pti.motion.MotionDetector;
import com.miverel.pti.motion.MotionListener;

import java.net.MalformedURLException;
import java.net.URL;

public class PrealarmActivity extends AppCompatActivity {
    private static final String TAG = "Prealarm";

    private final static int MSG_UPDATE_VIEW = 1;

    /**
     * A timeout of this value means no countdown: no timer thread is started, and the circle
     * progress stays hidden.
     */
    public final static int DURATION_INFINITE = 0;

    /**
     * The layout is attached to the WindowManager as its own overlay window, not set as the
     * activity's content view, so onDestroy must remove it explicitly.
     */
    private View prealarmView;

    /**
     * Shared by the UI thread and the timer and flash threads. Set true in onCreate before either
     * thread starts; onDestroy sets it false to end both loops.
     */
    private volatile boolean running = false;

    private TextView titleTextView;
    private WebView webView;
    private ImageButton buttonMap;
    private TextView messageTextView;
    private CircleProgressView circleProgressView;
    private SlideToActView slideToActView;
    private SlideToActView slideToActView2;
    private BlurLockView blurLockView;
    private ImageButton buttonMute;

    private MotionDetector motionDetector;

    private String title_text;
    private int title_color;
    private int title_background;
    private float title_size;
    private int title_style;
    private String message_text;
    private int message_color;
    private int message_background;
    private float message_size;
    private int message_style;
    private String slider1_text;
    private int slider1_color;
    private int slider1_background;
    private String slider2_text;
    private int slider2_color;
    private int slider2_background;

    private boolean showCircleProgress = false;

    private int timeout = DURATION_INFINITE;
    /**
     * Percentage of the music stream's maximum volume; -1 leaves the volume unchanged.
     */
    private int volume = -1;
    /**
     * Raw resource id of the alarm sound, or 0 for none.
     */
    private int sound = 0;
    private boolean vibrator = false;
    private boolean flash_camera = false;
    private boolean flash_screen = false;
    private boolean button_mute = false;

    private int button_mute_background;
    private int button_mute_icon_color;
    private int button_map_background;
    private int button_map_icon_color;

    /**
     * Message codes sent to MainService for each outcome; -1 means nothing is sent for that
     * outcome.
     */
    private int msgSlideComplete = -1;
    private int msgSlideComplete2 = -1;
    /**
     * Not read from the extras: a slider sets it just before it opens the PIN pad, so a correct
     * PIN reports that slider's code.
     */
    private int msgPinCorrect = -1;
    private int msgTimeout = -1;
    private String metadata = "";
    private int id = -1;
    private Uri uri;

    /**
     * Music stream volume saved before it was changed, restored in onDestroy; -1 means it was
     * never changed.
     */
    private int currentStreamVolume = -1;
    private ScreenFlash screenFlash;
    private MediaPlayer mp;
    private Handler handlerTimer;

    /**
     * Counts timeout down once per second and posts MSG_UPDATE_VIEW after each step, so the UI
     * updates on the handler's thread. For timeout 3, it posts after each second with values 2, 1
     * and 0, and the handler finishes the activity at 0.
     */
    private final Runnable runnableTimer = new Runnable() {
        @Override
        public void run() {
            while ((timeout > 0) && running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                timeout--;
                if (timeout >= 0) {
                    handlerTimer.sendEmptyMessage(MSG_UPDATE_VIEW);
                }
            }
        }
    };

    /**
     * Blinks the camera flash at 500 ms on and 500 ms off, so one cycle takes one second. Without
     * flash hardware, flashLight is null and the loop only sleeps until running goes false.
     */
    private final Runnable runnableFlash = new Runnable() {
        @Override
        public void run() {
            // Uses the camera2-based flashlight on API 23 and newer, and the legacy camera class
            // on older devices.
            FlashLight flashLight =
                    flash_camera && (PrealarmActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) ?
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new FlashLightCamera2(PrealarmActivity.this) : new FlashLightCamera()) : null;
            if (flashLight != null) {
                flashLight.open();
            }
            while (running) {
                if (flashLight != null) {
                    flashLight.turnOn();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (flashLight != null) {
                    flashLight.turnOff();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Released only after the loop ends, so the camera is held for the whole pre-alarm.
            if (flashLight != null) {
                flashLight.close();
            }
        }
    };

    private boolean isBound = false;
    private Messenger mainService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prealarmView = LayoutInflater.from(this).inflate(R.layout.prealarm_view, null);

        // Touch-non-modal, shown over the lock screen and turning the screen on. TYPE_SYSTEM_ERROR
        // is replaced by TYPE_APPLICATION_OVERLAY from API 26, where the older system types are
        // not allowed for apps.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.UNKNOWN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        wm.addView(prealarmView, params);

        running = true;
        titleTextView = prealarmView.findViewById(R.id.tv_title);
        webView = prealarmView.findViewById(R.id.webview);
        buttonMap = prealarmView.findViewById(R.id.btn_map);
        messageTextView = prealarmView.findViewById(R.id.tv_message);
        circleProgressView = prealarmView.findViewById(R.id.circle_progress);
        slideToActView = prealarmView.findViewById(R.id.slide_to_act);
        slideToActView2 = prealarmView.findViewById(R.id.slide_to_act_2);
        blurLockView = prealarmView.findViewById(R.id.blur_lock_view);
        buttonMute = prealarmView.findViewById(R.id.btn_mute);

        /* Get parameters from the intent */
        Bundle b = getIntent().getExtras();
        // Each default is read from the inflated widget, so a missing extra keeps the layout's
        // look. The title and root view backgrounds are cast to ColorDrawable, so these defaults
        // rely on plain color backgrounds in the layout.
        if (b != null) {
            title_text = b.getString("title_text", "");
            title_color = b.getInt("title_color", titleTextView.getCurrentTextColor());
            title_background = b.getInt("title_background", ((ColorDrawable) titleTextView.getBackground()).getColor());
            // The text size is in pixels, so dividing by scaledDensity gives sp to match the
            // COMPLEX_UNIT_SP call below. For example, 48 px at scaledDensity 2 is 24 sp.
            title_size = b.getFloat("title_size", (titleTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity));
            title_style = b.getInt("title_style", titleTextView.getTypeface().getStyle());
            message_text = b.getString("message_text", "");
            message_color = b.getInt("message_color", messageTextView.getCurrentTextColor());
            message_background = b.getInt("message_background", ((ColorDrawable) prealarmView.getBackground()).getColor());
            message_size = b.getFloat("message_size", (messageTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity));
            message_style = b.getInt("message_style", Typeface.NORMAL);
            slider1_text = b.getString("slider1_text", "");
            slider1_color = b.getInt("slider1_color", slideToActView.getInnerColor());
            slider1_background = b.getInt("slider1_background", slideToActView.getOuterColor());
            slider2_text = b.getString("slider2_text", "");
            slider2_color = b.getInt("slider2_color", slideToActView2.getInnerColor());
            slider2_background = b.getInt("slider2_background", slideToActView2.getOuterColor());
            showCircleProgress = b.getBoolean("show_circle_progress", false);
            timeout = b.getInt("timeout", DURATION_INFINITE);
            // An explicit volume extra wins. Otherwise volume_max=true gives 100, and false gives
            // -1, which leaves the volume alone.
            volume = b.getInt("volume", b.getBoolean("volume_max", false) ? 100 : -1);
            sound = b.getInt("sound", 0);
            vibrator = b.getBoolean("vibrator", false);
            flash_camera = b.getBoolean("flash_camera", false);
            flash_screen = b.getBoolean("flash_screen", false);
            button_mute = b.getBoolean("button_mute", false);
            button_mute_background = b.getInt("button_mute_background", getResources().getColor(R.color.colorPrimary));
            button_mute_icon_color = b.getInt("button_mute_icon_color", getResources().getColor(R.color.white));
            button_map_background = b.getInt("button_map_background", getResources().getColor(R.color.colorPrimary));
            button_map_icon_color = b.getInt("button_map_icon_color", getResources().getColor(R.color.white));
            msgSlideComplete = b.getInt("msg_slide_complete", -1);
            msgSlideComplete2 = b.getInt("msg_slide_complete2", -1);
            msgTimeout = b.getInt("msg_timeout", -1);
            metadata = b.getString("metadata", "");
            id = b.getInt("id", -1);
        }

        /* Apply properties to widgets */
        titleTextView.setText(title_text);
        titleTextView.setTextColor(title_color);
        titleTextView.setBackgroundColor(title_background);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, title_size);
        // Passing the current typeface keeps its family and applies only the requested style.
        titleTextView.setTypeface(titleTextView.getTypeface(), title_style);

        webView.setVisibility(View.GONE);
        setColorFilter(buttonMap.getBackground(), button_map_background);
        buttonMap.setColorFilter(button_map_icon_color);
        buttonMap.setVisibility(View.GONE);

        // Toggles the embedded map. The map page is loaded only when the view is being shown and a
        // URL was found in the message.
        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.getVisibility()==View.VISIBLE) {
                    webView.setVisibility(View.GONE);
                } else {
                    if (uri!=null) {
                        String z = uri.getQueryParameter("z");
                        // Pulls latitude and longitude out of the q query parameter, which has the
                        // form "lat,lng", using the two captured groups.
                        final String[] q = StringParser.parse("(-?\\d*\\.?\\d*),(-?\\d*\\.?\\d*)", uri.getQueryParameter("q"));
                        webView.setWebViewClient(new WebViewClient());
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setVerticalScrollBarEnabled(true);
                        webView.requestFocus();
                        webView.getSettings().setDefaultTextEncodingName("utf-8");
                        // The WebView has no size until it has been laid out, so loading waits for
                        // the first layout pass after it becomes visible. The listener removes
                        // itself, so it loads the page only once per click.
                        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                float width = webView.getWidth();
                                float height = webView.getHeight();
                                webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // Loads a bundled HTML map page with the coordinates, zoom, title
                                // and the view size converted to dp.
                                webView.loadUrl("file:///android_asset/Carto.html?"
                                        + "Lat=" + q[0]
                                        + "&Lng=" + q[1]
                                        + "&Zoom=" + z
                                        + "&Comment=" + title_text
                                        + "&Width=" + BitmapUtils.convertPixelsToDp(width, PrealarmActivity.this) + "px"
                                        + "&Height=" + BitmapUtils.convertPixelsToDp(height, PrealarmActivity.this) + "px");
                            }
                        });
                    }
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Splits the message into lines, keeps ordinary lines as text, and lifts out URL lines. If
        // several lines parse as URLs, the last one becomes the map location.
        String[] str = message_text.split("\n");
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : str) {
            try {
                // a line that is a valid URL becomes the map location instead of message text
                new URL(s);
                uri = Uri.parse(s);
                buttonMap.setVisibility(View.VISIBLE);
            } catch (MalformedURLException e) {
                stringBuilder.append(s).append("\n");
            }
        }

        messageTextView.setText(stringBuilder.toString());
        messageTextView.setTextColor(message_color);
        prealarmView.setBackgroundColor(message_background);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, message_size);
        messageTextView.setTypeface(messageTextView.getTypeface(), message_style);

        circleProgressView.setOnProgressChangedListener(new CircleProgressView.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(float value) {

            }
        });
        // The value is set before the max. The circle counts down from the full timeout, and the
        // handler lowers the value each second.
        circleProgressView.setValue(timeout);
        circleProgressView.setMaxValue(timeout);
        circleProgressView.setTextMode(TextMode.VALUE);

        // Set circle progress visibility and make changes to constraint view if showing
        if (showCircleProgress && (timeout != DURATION_INFINITE)) {
            ConstraintLayout mainLayout = prealarmView.findViewById(R.id.prealarm_view);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mainLayout);
            // Anchors the message's bottom to the circle's top so the message does not overlap the
            // visible circle.
            constraintSet.connect(R.id.tv_message, ConstraintSet.BOTTOM, R.id.circle_progress, ConstraintSet.TOP, 0);
            constraintSet.applyTo(mainLayout);
        } else {
            circleProgressView.setVisibility(View.GONE);
        }

        slideToActView.setText(slider1_text);
        slideToActView.setInnerColor(slider1_color);
        slideToActView.setOuterColor(slider1_background);
        // A configured 4-digit PIN makes the slide open the PIN pad instead of acting at once. The
        // slider is reset so it can be swiped again if the pad is cancelled.
        slideToActView.setOnSlideCompleteListener((slideView) -> {
            if (LoneWorkerParameters.getInstance(this).getPrealarmPinCode().length() == 4) {
                slideView.resetSlider();
                msgPinCorrect = msgSlideComplete;
                setVisibilityPinLockView(View.VISIBLE);
            } else {
                if (msgSlideComplete != -1) sendMessage2Service(msgSlideComplete, metadata);
                finish();
            }
        });
        // An empty label hides the slider, which makes that action unavailable.
        if (slider1_text.isEmpty()) slideToActView.setVisibility(View.GONE);

        slideToActView2.setText(slider2_text);
        slideToActView2.setInnerColor(slider2_color);
        slideToActView2.setOuterColor(slider2_background);
        slideToActView2.setOnSlideCompleteListener((slideView) -> {
            if (LoneWorkerParameters.getInstance(this).getPrealarmPinCode().length() == 4) {
                slideView.resetSlider();
                msgPinCorrect = msgSlideComplete2;
                setVisibilityPinLockView(View.VISIBLE);
            } else {
                if (msgSlideComplete2 != -1) sendMessage2Service(msgSlideComplete2, metadata);
                finish();
            }
        });
        if (slider2_text.isEmpty()) slideToActView2.setVisibility(View.GONE);

        blurLockView.setVisibility(View.GONE);
        // The left button is Cancel: it hides the pad and brings back the message and slider
        // without sending anything.
        blurLockView.setOnLeftButtonClickListener(() -> setVisibilityPinLockView(View.GONE));
        blurLockView.setOnPasswordInputListener(new BlurLockView.OnPasswordInputListener() {
            @Override
            public void correct(String inputPassword) {
                // A correct PIN reports the message of the slider that opened the pad.
                if (msgPinCorrect != -1) sendMessage2Service(msgPinCorrect, metadata);
                finish();
            }

            @Override
            public void incorrect(String inputPassword) {
                // A wrong PIN only shows a toast, and the pad stays open for another try.
                Toast.makeText(PrealarmActivity.this, getResources().getString(R.string.incorrect_code), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void input(String inputPassword) {
            }
        });
        blurLockView.setType(Password.NUMBER, true);
        // The pad checks entered digits against the stored pre-alarm PIN, the same value the
        // sliders test for length 4.
        final String pin = LoneWorkerParameters.getInstance(this).getPrealarmPinCode();
        blurLockView.setCorrectPassword(pin);
        blurLockView.setTitle(getResources().getString(R.string.unlock_code));
        blurLockView.setLeftButton(getResources().getString(R.string.cancel));
        blurLockView.setRightButton(getResources().getString(R.string.correct));

        // Scales the requested percentage to the device's stream range with integer division. For
        // 50% of a maximum of 15: 50*15/100 = 7. A SecurityException, which can occur for example
        // in Do Not Disturb, leaves the volume unchanged.
        if (volume != -1) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / 100, AudioManager.FLAG_PLAY_SOUND);
            } catch (SecurityException e) {

            }
        }

        if (sound > 0) {
            // MediaPlayer.create prepares the raw resource, so start can follow at once. Looping
            // keeps the sound going until mute or onDestroy.
            mp = MediaPlayer.create(this, sound);
            mp.setLooping(true);
            mp.start();
        }

        if (vibrator) vibrate();

        setColorFilter(buttonMute.getBackground(), button_mute_background);
        buttonMute.setColorFilter(button_mute_icon_color);
        // Muting stops the player. Unmuting builds a new player, because a stopped MediaPlayer
        // cannot be started again without preparing it. The old one is released first to free it.
        buttonMute.setOnClickListener(view -> {
            if ((mp != null) && (mp.isPlaying())) {
                mp.stop();
                buttonMute.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            } else {
                buttonMute.setImageResource(android.R.drawable.ic_lock_silent_mode);
                if (sound > 0) {
                    if (mp != null) mp.release();
                    mp = MediaPlayer.create(this, sound);
                    mp.setLooping(true);
                    mp.start();
                }
            }
        });
        if (!button_mute) buttonMute.setVisibility(View.GONE);

        // Flag 0 binds without creating the service, so onServiceConnected runs only if
        // MainService is running or is started later. Until then, sendMessage2Service does
        // nothing.
        bindService(new Intent(this, MainService.class), serviceConnection, 0);

        // Built on the UI thread in onCreate, so its callback runs there. It must exist before the
        // timer thread starts, because that thread calls it directly. It reads the shared timeout
        // field and ignores the message contents.
        handlerTimer = new Handler((Message msg) -> {
            if (msg.what == MSG_UPDATE_VIEW) {
                if (circleProgressView != null) circleProgressView.setValue(timeout);
                if (timeout == 0) {
                    if (msgTimeout != -1) sendMessage2Service(msgTimeout, metadata);
                    finish();
                }
            }

            return true;
        });

        if (timeout != DURATION_INFINITE) {
            new Thread(runnableTimer).start();
        }

        if (flash_camera) {
            new Thread(runnableFlash).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "stop");
        running = false;

        // The overlay was added through the WindowManager, so without this removal it would stay
        // on screen after the activity ends.
        if (prealarmView != null) {
            new OverlayView(this).remove(prealarmView);
        }

        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }

        // restore volume to its previous setting
        if (currentStreamVolume != -1) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentStreamVolume, AudioManager.FLAG_PLAY_SOUND);
            } catch (SecurityException e) {

            }
        }

        // Stops the one-minute vibration early if it is still running.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();

        if (screenFlash != null) {
            screenFlash.stop();
            screenFlash = null;
        }

        // tell MainService the pre-alarm view is closing
        sendMessage2Service(Constant.MSG_PREALARM_STOPPED);
        // Unbound even when the service never connected or has disconnected, as bindService
        // registered the connection either way.
        unbindService(serviceConnection);
        isBound = false;

        if (motionDetector != null) {
            motionDetector.stop();
            motionDetector = null;
        }
    }

    /**
     * Showing the pad hides the message, the circle and slider 1, and hiding it shows them again.
     * The circle comes back only if it was enabled, and slider 1 only if it has text. Slider 2 is
     * left as it is.
     */
    private void setVisibilityPinLockView(int visibilityPinLockView) {
        if (messageTextView != null)
            messageTextView.setVisibility((visibilityPinLockView == View.VISIBLE) ? View.GONE : View.VISIBLE);
        // Checking showCircleProgress stops the pad's hide path from showing a circle that was
        // never enabled.
        if (circleProgressView != null && showCircleProgress) {
            circleProgressView.setVisibility((visibilityPinLockView == View.VISIBLE) ? View.GONE : View.VISIBLE);
        }
        if (slideToActView != null)
            slideToActView.setVisibility((visibilityPinLockView == View.VISIBLE) || slider1_text.isEmpty() ? View.GONE : View.VISIBLE);
        if (blurLockView != null) blurLockView.setVisibility(visibilityPinLockView);
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A single one-minute pulse at default strength, cancelled in onDestroy. The
                // pre-API-26 call takes the same duration in milliseconds.
                vibrator.vibrate(VibrationEffect.createOneShot(60000, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(60000);
            }
        }
    }

    /**
     * SRC_ATOP tints only the drawable's visible pixels, so a round button background keeps its
     * shape. API 29 and newer use BlendModeColorFilter, and older versions use the PorterDuff
     * overload.
     */
    public void setColorFilter(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_ATOP));
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Sends a bare message code with no payload. It does nothing when the service is not bound,
     * and a RemoteException is ignored, so delivery is best effort.
     */
    private void sendMessage2Service(int msgReply) {
        if (isBound && (mainService != null)) {
            try {
                Message msg = Message.obtain(null, msgReply);
                mainService.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * With metadata present, the message carries a Bundle in obj holding the metadata under "data"
     * and this pre-alarm's id under "id". Empty metadata falls back to a bare code.
     */
    private void sendMessage2Service(int msgReply, String data) {
        if (data.isEmpty()) {
            sendMessage2Service(msgReply);
        } else {
            if (isBound && (mainService != null)) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("data", data);
                    bundle.putInt("id", id);
                    Message msg = Message.obtain(null, msgReply, 0, 0, bundle);
                    mainService.send(msg);
                } catch (RemoteException e) {

                }
            }
        }
    }

    /**
     * Tracks the Messenger to MainService. Features that need the service, such as motion
     * acknowledgement and screen flash, start here rather than in onCreate.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "MainService is connected");
            isBound = true;
            mainService = new Messenger(service);

            /* An immobility pre-alarm can be acknowledged by moving the device */
            if ((title_text.equals(getResources().getString(R.string.immobility_detected))) && LoneWorkerParameters.getInstance().getImmobilityPrealarmAckByMove()) {
                startAckPrealarmByMove();
            }
            if (flash_screen) {
                // Reuses an existing ScreenFlash if the service reconnects, so a second flasher is
                // not created.
                if (screenFlash == null) screenFlash = new ScreenFlash(PrealarmActivity.this);
                screenFlash.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "MainService is disconnected");
            // Clearing these makes later sends do nothing until a reconnect.
            isBound = false;
            mainService = null;
        }
    };

    /**
     * Any detected movement above the 0.3 threshold sends slider 1's message and closes the
     * pre-alarm without asking for the PIN. The detector is stopped in onDestroy.
     */
    private void startAckPrealarmByMove() {
        motionDetector = new MotionDetector(this);
        motionDetector.addListener((MotionListener) () -> {
            if (msgSlideComplete != -1) sendMessage2Service(msgSlideComplete, metadata);
            finish();
        });

        float level = 0.3F;
        motionDetector.start(level);
    }
}
