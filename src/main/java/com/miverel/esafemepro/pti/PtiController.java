/*
 * Runs the lone-worker protection lifecycle through a small hierarchical state machine. The states
 * are Off and On, and under On either Detection (with its Timer and Suspend substates) or Alarm.
 * Public calls such as start, startTimer or startModeAlarm each become one event, and the state
 * machine answers with entry and exit hooks on this controller. Entering On registers for settings
 * reloads, connects the medallion or smartband and starts the battery monitor. Entering Detection
 * takes a wake lock and builds every enabled SOS, fall, immobility and geofence detector from
 * LoneWorkerParameters and ScalesParameters. Detector callbacks fan out to the registered
 * IPtiListener objects under the listener lock, and the SOS, fall and immobility ones are dropped
 * while the suspend flag is set.
 */
package com.miverel.esafemepro.pti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.AlertDialogActivity;
import com.miverel.esafemepro.activities.FinishedAlarmActivity;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.managers.ForegroundNotificationManager;
import com.miverel.esafemepro.managers.IncomingCallAutoPickUp;
import com.miverel.esafemepro.managers.ScreenFlash;
import com.miverel.esafemepro.managers.location.LocationManager;
import com.miverel.esafemepro.models.Area;
import com.miverel.esafemepro.models.Item;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.FileLogger;
import com.miverel.esafemepro.utils.Notification;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.Speaker;
import com.miverel.esafemepro.utils.StringParser;
import com.miverel.esafemepro.utils.Wakelock;
import com.miverel.pti.algofall.AlgoFallDetector;
import com.miverel.pti.algofall.AlgoFallListener;
import com.miverel.pti.algofall.AlgoFallSettings;
import com.miverel.pti.algofall2018.AlgoFall2018Detector;
import com.miverel.pti.algofall2018.AlgoFall2018Listener;
import com.miverel.pti.algofall2018.AlgoFall2018Settings;
import com.miverel.pti.algofall2020.AlgoFall2020Detector;
import com.miverel.pti.algofall2020.AlgoFall2020Listener;
import com.miverel.pti.algofall2020.AlgoFall2020Settings;
import com.miverel.pti.algofall2021.AlgoFall2021Detector;
import com.miverel.pti.algofall2021.AlgoFall2021Listener;
import com.miverel.pti.algofall2021.AlgoFall2021Settings;
import com.miverel.pti.algofall2022.AlgoFall2022Detector;
import com.miverel.pti.algofall2022.AlgoFall2022Listener;
import com.miverel.pti.algofall2022.AlgoFall2022Settings;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.battery.BatteryMonitor;
import com.miverel.pti.immobility.ImmobilityDetector;
import com.miverel.pti.immobility.ImmobilityListener;
import com.miverel.pti.polaroh1.PolarOH1Listener;
import com.miverel.pti.polaroh1.PolarOH1Monitor;
import com.miverel.pti.screensos.ScreenSosDetector;
import com.miverel.pti.shakesos.ShakeSosDetector;
import com.miverel.pti.shakesos.ShakeSosListener;
import com.miverel.pti.shakesos.ShakeSosSettings;
import com.miverel.pti.tiltfall.TiltFallDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives settings reloads, battery plug events and immobility events itself, while every other
 * detector reports through anonymous listeners held in fields further down. Public methods either
 * forward one event to the state machine or act on detector fields directly.
 */
public class PtiController implements SettingsManageable.ISettingsListener, BatteryListener, ImmobilityListener {

    /**
     * Tag
     */
    private static final String TAG = PtiController.class.getSimpleName();

    /**
     * Context
     */
    private final Context context;

    /**
     * Holds the current state; its entry and exit hooks call back into the private entry and exit
     * methods of this controller.
     */
    private final StateMachine sm;

    /**
     * Intent to receive by the flashScreenReceiver for stop screen display
     **/
    private static final String ACTION_PAUSE_FLASH_SCREEN = "com.miverel.esafemepro.PAUSE_FLASH_SCREEN";
    /**
     * Intent to receive by the flashScreenReceiver for resume screen display
     **/
    private static final String ACTION_RESUME_FLASH_SCREEN = "com.miverel.esafemepro.RESUME_FLASH_SCREEN";
    /**
     * Flash screen receiver
     **/
    private FlashScreenReceiver flashScreenReceiver;

    /**
     * Used only when alarm flashing is wanted without the accessibility service option; it is
     * created on the first such alarm and dropped in exitAlarm.
     */
    private ScreenFlash screenFlash;

    /**
     * Created in the constructor; startPti recreates it if it is null and enables it, and stopPti
     * speaks the final announcement through it before disabling it.
     */
    private Speaker speaker;

    /**
     * Set while Suspend is active and cleared whenever Detection is entered. SOS, fall and
     * immobility callbacks return early while it is true, but the detectors themselves keep
     * running.
     */
    private boolean suspend;

    /**
     * Partial wake lock held while Detection or one of its substates is active; exitDetection
     * releases it and clears the field.
     */
    private Wakelock wakelock;
    /**
     * Minutes given to the last startTimer call; entryTimer reads it when Timer is entered, so it
     * has to be stored before the event is sent.
     */
    private int valueTimer;

    /**
     * True when the alarm was started through startModeAlarmSos; entryAlarm reads it to decide
     * whether auto-answered calls may skip the loudspeaker.
     */
    private boolean alarmSos = false;
    /**
     * Passed to listeners by exitAlarm. Only stopModeAlarm(String) sets it, so the plain
     * stopModeAlarm() and a Stop sent during Alarm report whatever value was stored last, or null
     * if none was ever stored.
     */
    private String exitModeAlarm;
    /**
     * Alarm to exit the mode alarm
     **/
    private Alarm alarmModeAlarm;
    /**
     * Auto answer manager
     **/
    private IncomingCallAutoPickUp incomingCallAutoPickUp;
    /**
     * Receiver for screen on/off events
     **/
    private ScreenOnOffReceiver screenOnOffReceiver;
    /**
     * Notification with id 5, shown while the Timer state is active.
     */
    private Notification notifTimer;
    /**
     * Notification with id 6, created on each medallion connect and cancelled on disconnect or in
     * stopPti.
     */
    private Notification notifMedallion;
    /**
     * Notification with id 7, shared by the generic smartband detector and the Polar monitor.
     */
    private Notification notifSmartband;
    /**
     * Starts true, so a configured device counts as connected until a disconnect callback clears
     * it; isMedallionConnected reads it only when the medallion is enabled and saved.
     */
    private boolean medallionConnected = true;
    private boolean smartbandConnected = true;
    /**
     * Exists only while detection runs and the companion timer package is installed.
     */
    private ESafeMeTimerSos eSafeMeTimerSos;
    private MedallionSosDetector medallionSosDetector;
    private SmartbandSosDetector smartbandSosDetector;
    /**
     * Used instead of smartbandSosDetector when the saved smartband name starts with Polar OH1 or
     * Polar Sense; startPti sets at most one of the two.
     */
    private PolarOH1Monitor polarOH1Monitor;
    private BroadcastSos broadcastSos;
    private ScreenSosDetector screenSosDetector;
    private ShakeSosDetector shakeSosDetector;
    /**
     * Local overlay badge, used only when the accessibility service option is off; otherwise the
     * badge is shown and removed through broadcasts.
     */
    private BadgeSos badgeSos;
    /**
     * Bound to the LocationManager that is current when it is built, so a later setLocationManager
     * reaches geofencing only after this detector is recreated.
     */
    private GeofenceDetector geofenceDetector;
    private ImmobilityDetector immobilityDetector;
    private TiltFallDetector tiltFallDetector;
    /**
     * Monitor for surveillance of the device Battery Level
     **/
    private BatteryMonitor batteryMonitor;
    /**
     * Only the detector for the selected algorithm version is started, but stopDetectors stops and
     * drops all five fall detectors.
     */
    private AlgoFallDetector algoFallDetector;
    private AlgoFall2018Detector algoFall2018Detector;
    private AlgoFall2020Detector algoFall2020Detector;
    private AlgoFall2021Detector algoFall2021Detector;
    private AlgoFall2022Detector algoFall2022Detector;
    /**
     * Shared by the 2018, 2020 and 2021 fall detectors; created lazily on the first log line when
     * algorithm logging is on.
     */
    private FileLogger algoFallLogger;

    /**
     * Only used when the device model string is RG310.
     */
    private ButtonSosRG310 buttonSosRg310;

    private LocationManager locationManager;

    /**
     * Listeners
     **/
    private final List<IPtiListener> listeners = new ArrayList<>();
    /**
     * Countdown for the Timer state; its onFinish only notifies listeners and does not leave the
     * Timer state.
     */
    private CountDownTimer timer;
    /**
     * Repeats the alarm notification during Alarm; cancelled in exitAlarm.
     */
    private CountDownTimer alarmNotificationsTimer;

    /**
     * Only builds the state machine, which starts in Off, and the speaker; no detector, receiver
     * or wake lock exists until start() is called.
     */
    public PtiController(final Context context, final LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
        sm = new StateMachine(this);
        speaker = new Speaker(context);
    }

    ////////////////////////////////////////
    // Add and remove listeners to the PtiController
    ////////////////////////////////////////
    public final void addListener(final IPtiListener l) {
        // The same lock is held while every callback below iterates the list, so an add or remove
        // from another thread waits until any dispatch in progress has finished.
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public final void removeListener(final IPtiListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Callbacks fired by this controller; each one runs while the listener list is locked, on
     * whatever thread raised the underlying event.
     */
    public interface IPtiListener {
        void onMedallionConnected();

        void onMedallionDisconnected();

        void onMedallionLowBat();

        void onSmartbandConnected();

        void onSmartbandLost();

        /**
         * Receives the Sos kind of the trigger, for example SHAKE, SCREEN, BUTTON, MEDALLION,
         * LOST_SMARTBAND or CARDIAC.
         */
        void onSosDetected(final Sos pti);

        void onPtiStarted();

        void onPtiStopped();

        /**
         * Receives the requested minutes, before the notification and countdown start.
         */
        void onTimerStarted(final int nbMinutes);

        /**
         * Receives whole seconds left, not minutes, about once per second.
         */
        void onTimerUpdated(final int remainingTime);

        void onTimerElapsed();

        void onTimerStopped();

        /**
         * exitMode is the last string stored by stopModeAlarm(String), such as timeout or incoming
         * call, and may be null.
         */
        void onModeAlarmStopped(final String exitMode);

        void onFallDetected();

        void onImmobilityDetected();

        void onGeofenceOutDetected();

        void onGeofenceInDetected();

        void onESafeMeTimerStarted();
    }

    // Get possibility to know if the State Machine is on or off
    public boolean getOn() {
        // Any state other than Off counts as on, including Timer, Suspend and Alarm.
        return sm.getState() != StateMachine.State.Off;
    }

    /**
     * Only Off handles Start. It then enters On and Detection in that order, so startPti runs
     * before entryDetection and the battery monitor exists when the detectors are built.
     */
    public void start() {
        sm.start();
    }

    /**
     * On handles it by exiting from the current state up through On and returning to Off. The
     * Timer state refuses it with a toast instead.
     */
    public void stop() {
        sm.stop();
    }

    /**
     * Restarts the detectors with the current parameters. It only has an effect in Detection,
     * Timer or Suspend and is ignored in Alarm and Off.
     */
    public void update() {
        sm.update();
    }

    /**
     * alarmSos is cleared before the event because entryAlarm reads it. Sent during Alarm, the
     * event restarts the alarm; sent in Off, it is ignored.
     */
    public void startModeAlarm() {
        alarmSos = false;
        sm.startAlarm();
    }

    public void startModeAlarmSos() {
        alarmSos = true;
        sm.startAlarm();
    }

    /**
     * Only Alarm handles StopAlarm and goes back to Detection; exitModeAlarm keeps its previous
     * value.
     */
    public void stopModeAlarm() {
        sm.stopAlarm();
    }

    public void stopModeAlarm(final String exitMode) {
        this.exitModeAlarm = exitMode;
        sm.stopAlarm();
    }

    /**
     * Sent while a timer already runs, this restarts the countdown with the new value; in Alarm
     * and Off it is ignored.
     */
    public void startTimer(final int nbMinutes) {
        valueTimer = nbMinutes;
        sm.startTimer();
    }

    /**
     * Timer hands control back to Detection without re-entering it, so the detectors and the wake
     * lock keep running.
     */
    public void stopTimer() {
        sm.stopTimer();
    }

    /**
     * Ignored while a timer runs. Otherwise it only sets the suspend flag and stops no detector.
     */
    public void startSuspend() {
        sm.startSuspend();
    }

    /**
     * Only handled in Suspend, where it clears the flag and makes Detection current again.
     */
    public void stopSuspend() {
        sm.stopSuspend();
    }

    // possibility to know if the state is of the alarm or not
    public boolean isModeAlarm() {
        return sm.getState() == StateMachine.State.Alarm;
    }

    /**
     * Reports true whenever the medallion option is off or no medallion is saved, so only a
     * configured device can ever read as disconnected.
     */
    public boolean isMedallionConnected() {
        if (LoneWorkerParameters.getInstance().getMedallionSosEnable() && !Preferences.getMedallionSos().isEmpty())
            return medallionConnected;
        else
            return true;
    }

    /**
     * Same rule as for the medallion: an unconfigured smartband always reads as connected.
     */
    public boolean isSmartbandConnected() {
        if (LoneWorkerParameters.getInstance().getSmartbandSosEnable() && !Preferences.getSmartbandSos().isEmpty())
            return smartbandConnected;
        else
            return true;
    }

    /**
     * Each State has a parent, and a state that does not handle an event passes it to that parent.
     * Entering nested states runs entry on each listed state from outer to inner, and exitAll runs
     * exit from the innermost state outward. Example: from Timer, StartAlarm is passed to
     * Detection, which exits Timer and then Detection and enters Alarm, while On stays active.
     */
    private static class StateMachine {
        private PtiController controller;
        private StateMachine.State state;

        StateMachine(PtiController controller) {
            this.controller = controller;
            this.state = State.Off;
        }

        /**
         * Events to receive
         **/
        private enum Event {
            Start, Stop, Update, StartAlarm, StopAlarm, StartTimer, StopTimer, StartSuspend, StopSuspend
        }

        private void start() {
            state.process(this, Event.Start);
        }

        private void stop() {
            state.process(this, Event.Stop);
        }

        private void update() {
            state.process(this, Event.Update);
        }

        private void startAlarm() {
            state.process(this, Event.StartAlarm);
        }

        private void stopAlarm() {
            state.process(this, Event.StopAlarm);
        }

        private void startTimer() {
            state.process(this, Event.StartTimer);
        }

        private void stopTimer() {
            state.process(this, Event.StopTimer);
        }

        private void startSuspend() {
            state.process(this, Event.StartSuspend);
        }

        private void stopSuspend() {
            state.process(this, Event.StopSuspend);
        }

        // Possibility to know in which state we are
        StateMachine.State getState() {
            return state;
        }

        /**
         * Entry hooks run in argument order and only the last state becomes current, so callers
         * list outer states first. A single state is entered on top of whatever is already active.
         */
        private void enterState(StateMachine.State... states) {
            for (StateMachine.State state : states) {
                Log.i(TAG, "entry state " + state);
                state.entry(this);
            }
            // At least one state must be given; an empty call would index before the start of the
            // array.
            this.state = states[states.length - 1];
        }

        private void exit(StateMachine.State state) {
            Log.i(TAG, "exit state " + state);
            state.exit(this);
        }

        /**
         * Walks up the parent chain from current and stops after exiting until. The until state
         * must be current or one of its ancestors, otherwise the walk reaches a null parent and
         * calls exit on it.
         */
        private void exitAll(StateMachine.State current, StateMachine.State until) {
            while (true) {
                StateMachine.State state = current;
                exit(state);
                if (state == until)
                    break;
                current = state.parent;
            }
        }

        // State to enter and possibility to give different effects
        enum State {
            // State when all the elements of the state machine are desactivated
            Off(null) {
                @Override
                void entry(StateMachine context) {
                }

                @Override
                void exit(StateMachine context) {
                }

                // Only Start leaves Off; Off has no parent, so every other event is dropped with
                // false.
                @Override
                boolean process(StateMachine context, Event event) {
                    switch (event) {
                        case Start:
                            context.exit(this);
                            context.enterState(On, Detection);
                            return true;
                    }
                    return false;
                }
            },
            // State when On is activated
            On(null) {
                @Override
                void entry(StateMachine context) {
                    // Call startPti method
                    context.controller.startPti();
                }

                @Override
                void exit(StateMachine context) {
                    // Call stopPti method
                    context.controller.stopPti();
                }

                // On is never the current state itself, because it is always entered together with
                // Detection. This handler is therefore reached only through parent calls from
                // Detection, Timer, Suspend and Alarm.
                @Override
                boolean process(StateMachine context, Event event) {
                    switch (event) {
                        case Stop: {
                            // Exits everything from the current state up to and including On. For
                            // example, from Suspend it runs exitSuspend, then exitDetection, then
                            // stopPti, in that order.
                            context.exitAll(context.state, On);
                            context.enterState(Off);
                            return true;
                        }
                    }
                    return false;
                }
            },
            // State when detection by sensors is running (different to the timer set by user)
            Detection(On) {
                @Override
                void entry(StateMachine context) {
                    // Call entryDetection method
                    context.controller.entryDetection();
                }

                @Override
                void exit(StateMachine context) {
                    // Call exitDetection method
                    context.controller.exitDetection();
                }

                // Any event not handled here goes to On, so Stop from Detection or Suspend reaches
                // On's handler. The method returns true even when On ignores the event.
                @Override
                boolean process(StateMachine context, Event event) {
                    switch (event) {
                        case Update:
                            // Stopping before starting drops detectors whose option was turned off
                            // and rebuilds the remaining ones with the new settings; the timer and
                            // the suspend flag are untouched.
                            context.controller.stopDetectors();
                            context.controller.startDetectors();
                            return true;
                        case StartTimer:
                            // Timer is entered on top of Detection, which stays active, so only
                            // entryTimer runs. A suspend in progress is exited first, since Timer
                            // swallows suspend requests and the StopSuspend would never reach it.
                            if (context.state == Suspend)
                                context.exit(Suspend);
                            context.enterState(Timer);
                            return true;
                        case StartAlarm:
                            // From Timer this exits Timer and Detection, and from Suspend it exits
                            // Suspend and Detection. The alarm therefore never starts with a
                            // countdown running or the suspend flag set.
                            context.exitAll(context.state, Detection);
                            context.enterState(Alarm);
                            return true;
                        case StartSuspend:
                            // Entered on top of Detection. Sent again while already suspended, the
                            // event reaches this case through Suspend and only sets the flag
                            // again.
                            context.enterState(Suspend);
                            return true;
                    }
                    parent.process(context, event);
                    return true;
                }
            },
            Timer(Detection) {
                @Override
                void entry(StateMachine context) {
                    context.controller.entryTimer();
                }

                @Override
                void exit(StateMachine context) {
                    context.controller.exitTimer();
                }

                @Override
                boolean process(StateMachine context, Event event) {
                    switch (event) {
                        case Stop: {
                            // A running timer blocks shutdown; the timer has to be stopped first.
                            context.controller.toastStopIsForbidden();
                            return true;
                        }
                        case StartTimer: {
                            // Only Timer is exited and re-entered, so exitTimer cancels the old
                            // countdown before entryTimer starts one from the current valueTimer.
                            context.exitAll(context.state, Timer);
                            context.enterState(Timer);
                            return true;
                        }
                        // Suspend requests are swallowed while the timer runs.
                        case StartSuspend:
                            break;
                        case StopTimer: {
                            // Detection is made current without calling its entry hook, since it
                            // was never left.
                            context.exit(this);
                            context.state = Detection;
                            break;
                        }
                        default: {
                            // Update, StartAlarm and StopSuspend go to Detection. With Update the
                            // detectors restart while the countdown keeps running.
                            parent.process(context, event);
                            return true;
                        }
                    }
                    return true;
                }
            },
            Suspend(Detection) {
                @Override
                void entry(StateMachine context) {
                    context.controller.entrySuspend();
                }

                @Override
                void exit(StateMachine context) {
                    context.controller.exitSuspend();
                }

                @Override
                boolean process(StateMachine context, Event event) {
                    switch (event) {
                        case StopSuspend: {
                            // As with StopTimer, Detection becomes current again without being
                            // re-entered.
                            context.exit(this);
                            context.state = Detection;
                            return true;
                        }
                    }
                    // Other events go to Detection, so StartTimer first exits Suspend, and
                    // StartAlarm leaves through exitAll.
                    parent.process(context, event);
                    return true;
                }
            },
            Alarm(On) {
                @Override
                void entry(StateMachine context) {
                    context.controller.entryAlarm();
                }

                @Override
                void exit(StateMachine context) {
                    context.controller.exitAlarm();
                }

                @Override
                boolean process(StateMachine context, Event event) {
                    switch (event) {
                        case StartAlarm: {
                            // Restarting runs exitAlarm and then entryAlarm, which re-reads
                            // alarmSos and every alarm parameter and notifies onModeAlarmStopped
                            // once in between.
                            context.exitAll(context.state, Alarm);
                            context.enterState(Alarm);
                            return true;
                        }
                        case StopAlarm: {
                            context.exitAll(context.state, Alarm);
                            // Detection is fully re-entered, so the wake lock is taken again and
                            // every enabled detector is rebuilt.
                            context.enterState(Detection);
                            return true;
                        }
                    }
                    // Stop reaches On and shuts everything down, while Update, timer and suspend
                    // events are ignored during Alarm.
                    parent.process(context, event);
                    return true;
                }
            },
            ;

            /**
             * Null for the top-level states Off and On.
             */
            State parent;

            State(State parent) {
                this.parent = parent;
            }

            void entry(StateMachine context) {
            }

            void exit(StateMachine context) {
            }

            abstract boolean process(StateMachine context, Event event);
        }
    }

    ////////////////////////////////////////
    // Handle the starting and the stopping of the Pti
    ////////////////////////////////////////
    private void startPti() {
        // Runs as On's entry hook, once per start and before entryDetection.
        synchronized (listeners) {
            for (IPtiListener listener : listeners) {
                listener.onPtiStarted();
            }
        }
        // Registering here means onSettingsLoaded can trigger an Update only while protection is
        // on; stopPti removes both registrations.
        LoneWorkerParameters.getInstance().addListener(this);
        ScalesParameters.getInstance().addListener(this);

        if (speaker == null)
            speaker = new Speaker(context);
        speaker.allow(true);
        // A separate thread polls every 250 ms until the speaker reports ready and then speaks the
        // enable text, so the caller is not blocked.
        new Thread() {
            @Override
            public void run() {
                while (!speaker.isReady()) {
                    try {
                        sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                speaker.speak(LoneWorkerParameters.getInstance(context).getEnableText());
            }
        }.start();

        if (LoneWorkerParameters.getInstance(context).getMedallionSosEnable() && !Preferences.getMedallionSos().isEmpty()) {
            // Marked connected up front, so isMedallionConnected reads true until the detector
            // reports a disconnect.
            medallionConnected = true;
            medallionSosDetector = new MedallionSosDetector.Builder(context, medallionSosListener, Preferences.getMedallionSos()).build();
            medallionSosDetector.start();
        }

        if (LoneWorkerParameters.getInstance(context).getSmartbandSosEnable() && !Preferences.getSmartbandSos().isEmpty()) {
            // The saved device name picks the implementation: a name starting with Polar OH1 or
            // Polar Sense uses PolarOH1Monitor, and any other name uses the generic smartband
            // detector.
            if (Preferences.getNameSmartbandSos().startsWith("Polar OH1") || Preferences.getNameSmartbandSos().startsWith("Polar Sense")) {
                smartbandConnected = true;
                // An existing monitor and its listener are kept, and start is called again each
                // time.
                if (polarOH1Monitor == null) {
                    polarOH1Monitor = new PolarOH1Monitor(context);
                    polarOH1Monitor.addListener(polarOH1Listener);
                }
                // The fourth argument is the attempts setting times 10000, so 3 attempts give
                // 30000; the fifth argument is a fixed 10000.
                polarOH1Monitor.start(Preferences.getSmartbandSos(),
                        LoneWorkerParameters.getInstance(context).getSmartbandSosThreshold(),
                        LoneWorkerParameters.getInstance(context).getSmartbandCardiacArrestThreshold(),
                        LoneWorkerParameters.getInstance(context).getSmartbandSosAttemptsConnectionBeforeSos() * 10000,
                        10000);
            } else {
                smartbandConnected = true;
                smartbandSosDetector = new SmartbandSosDetector.Builder(context, smartbandSosListener, Preferences.getSmartbandSos(), LoneWorkerParameters.getInstance(context).getSmartbandSosThreshold()).build();
                smartbandSosDetector.start();
            }
        } else {
            // With the smartband disabled or unset, any detector or monitor left over from before
            // is stopped and dropped.
            if (smartbandSosDetector != null) {
                smartbandSosDetector.stop();
                smartbandSosDetector = null;
            }
            if (polarOH1Monitor != null) {
                polarOH1Monitor.stop();
                polarOH1Monitor = null;
            }
        }

        // Screen extinction in detection mode is disabled
        if (!Preferences.getScreenOff()) {
            // show message "screen extinction disabled"
            Intent intent = new Intent(context, AlertDialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", context.getResources().getString(R.string.warning));
            bundle.putString("message", context.getResources().getString(R.string.screen_phone_extinction_disable));
            bundle.putString("button_positive", "OK");
            intent.putExtras(bundle);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a context
            // that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // Register ScreenOnOffReceiver if power on, screen kept on, register or periodic register is requested
        if (Preferences.getPowerOn() || !Preferences.getScreenOff() || Preferences.getRegister() || Preferences.getPeriodicRegister() > 0) {
            // Registered at most once; stopPti unregisters it and clears the field.
            if (screenOnOffReceiver == null) {
                screenOnOffReceiver = new ScreenOnOffReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                context.registerReceiver(screenOnOffReceiver, filter);
            }
        }

        // Started here, before Detection is entered, so the tilt-fall and immobility checks in
        // startDetectors can read its plug state.
        if (batteryMonitor == null) {
            batteryMonitor = new BatteryMonitor(context);
            batteryMonitor.addListener(this);
        }
        batteryMonitor.start(20);
    }

    private void stopPti() {
        // On's exit hook. By the time it runs, exitDetection or exitAlarm has already released the
        // detectors or the alarm resources.
        synchronized (listeners) {
            for (IPtiListener listener : listeners) {
                listener.onPtiStopped();
            }
        }
        LoneWorkerParameters.getInstance().removeListener(this);
        ScalesParameters.getInstance().removeListener(this);

        // Voice synthesis to say Worker protection desactivated
        if (speaker != null) {
            // The disable text is passed to the speaker before speech is turned off.
            speaker.speak(LoneWorkerParameters.getInstance(context).getDisableText());
            speaker.allow(false);
        }
        if (medallionSosDetector != null) {
            medallionSosDetector.stop();
            medallionSosDetector = null;
        }
        if (smartbandSosDetector != null) {
            smartbandSosDetector.stop();
            smartbandSosDetector = null;
        }
        if (polarOH1Monitor != null) {
            polarOH1Monitor.stop();
            polarOH1Monitor = null;
        }
        // Connection notifications are cancelled, but the notification objects stay in their
        // fields.
        if (notifMedallion != null)
            notifMedallion.cancel();
        if (notifSmartband != null)
            notifSmartband.cancel();
        if (screenOnOffReceiver != null) {
            context.unregisterReceiver(screenOnOffReceiver);
            screenOnOffReceiver = null;
        }
        if (batteryMonitor != null) {
            batteryMonitor.stop();
            batteryMonitor = null;
        }
    }

    ////////////////////////////////////////
    // Start and stop of the detectors
    ////////////////////////////////////////
    private void startDetectors() {
        // Called by entryDetection and by Update right after stopDetectors, so most detector
        // fields are null here and get rebuilt. Each block either starts a detector with fresh
        // settings or stops it when its option is off. The medallion detector outlives detection
        // cycles and is only told to acknowledge its SOS.
        if (medallionSosDetector != null)
            medallionSosDetector.acknowledgeSos();

        // Start or stop the shakeSosDetector
        if (LoneWorkerParameters.getInstance(context).getShakeSosEnable()) {
            if (shakeSosDetector == null) {
                shakeSosDetector = new ShakeSosDetector(context);
                shakeSosDetector.addListener(new ShakeSosListener() {
                    @Override
                    public void onShakeSosDetected() {
                        Log.i(TAG, "Shake SOS is detected");
                        if (suspend)
                            return;
                        synchronized (listeners) {
                            for (IPtiListener listener : listeners) {
                                listener.onSosDetected(Sos.SHAKE);
                            }
                        }
                    }

                    @Override
                    public void onShakeSosLog(String str) {
                    }
                });
            }
            ShakeSosSettings shakeSosSettings = new ShakeSosSettings();
            shakeSosSettings.setNbPeaks(LoneWorkerParameters.getInstance().getShakeSosCounter());
            // The configured shake threshold minus 10 selects the energy level, so a threshold of
            // 15 passes 5 to ScalesParameters.
            shakeSosSettings.setHighLevel((float) ScalesParameters.getInstance(context).getEnergyShakeSosThreshold(LoneWorkerParameters.getInstance(context).getShakeSosThreshold() - 10));
            shakeSosSettings.setMinPeakDistance(100);
            shakeSosSettings.setMaxPeakDistance(300);
            shakeSosDetector.start(shakeSosSettings);
        } else {
            if (shakeSosDetector != null) {
                shakeSosDetector.stop();
                shakeSosDetector = null;
            }
        }

        // Start or stop the screenSosDetector
        if (LoneWorkerParameters.getInstance(context).getScreenSosEnable()) {
            if (screenSosDetector == null) {
                screenSosDetector = new ScreenSosDetector(context);
                screenSosDetector.addListener(() -> {
                    Log.i(TAG, "Screen SOS is detected");
                    if (suspend)
                        return;
                    synchronized (listeners) {
                        for (IPtiListener listener : listeners) {
                            listener.onSosDetected(Sos.SCREEN);
                        }
                    }
                });
            }
            screenSosDetector.start(LoneWorkerParameters.getInstance().getScreenSosCounter(), LoneWorkerParameters.getInstance().getScreenSosTimeout());
        } else {
            if (screenSosDetector != null) {
                screenSosDetector.stop();
                screenSosDetector = null;
            }
        }

        // Show or remove the badge SOS
        if (isBadgeSosEnabled()) {
            // With the accessibility service option on, another component owns the badge and is
            // only asked to show it through a broadcast.
            if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                // Broadcast a request to show the badge
                Intent intent = new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS");
                context.sendBroadcast(intent);
            } else {
                int size = BadgeSosCoordinates.getDimension(context);
                // An existing local badge is left in place.
                if (badgeSos == null) {
                    badgeSos = new BadgeSos(context, size, size, Preferences.getAlphaBadgeSos());
                    badgeSos.show(BadgeSosCoordinates.getX(context), BadgeSosCoordinates.getY(context));
                }
            }
        } else {
            if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                // Broadcast a request to remove the badge
                Intent intent = new Intent("com.miverel.esafemepro.REMOVE_BADGE_SOS");
                context.sendBroadcast(intent);
            } else {
                if (badgeSos != null) {
                    badgeSos.remove();
                    badgeSos = null;
                }
            }
        }

        // Start the broadcastSos
        if (broadcastSos == null) {
            broadcastSos = new BroadcastSos(context);
            broadcastSos.addListener(sos -> {
                Log.i(TAG, "Broadcast SOS is detected");
                if (suspend)
                    return;
                synchronized (listeners) {
                    for (IPtiListener listener : listeners) {
                        listener.onSosDetected(sos);
                    }
                }
            });
        }
        // Started only when it is not already running.
        if (!broadcastSos.isRunning())
            broadcastSos.start();

        // Start the eSafeMe timer SOS if the eSafeMe timer app is installed
        try {
            // getPackageInfo throws NameNotFoundException when the companion timer package is
            // absent; that skips this whole block and leaves the timer SOS off.
            context.getPackageManager().getPackageInfo("com.miverel.esafeme.timer", 0);
            if (eSafeMeTimerSos == null) {
                eSafeMeTimerSos = new ESafeMeTimerSos(context);
                eSafeMeTimerSos.addListener(eSafeMeTimerSosListener);
            }
            if (!eSafeMeTimerSos.isRunning()) {
                eSafeMeTimerSos.start();
            }
        } catch (final PackageManager.NameNotFoundException ignored) {
        }

        // Select the fall detection algorithm version and start or stop it
        if (LoneWorkerParameters.getInstance(context).getAlgoFallEnable()) {
            // The checks run in this order: the 2022 flag, the 2021 flag, an exact 2016, 2018 or
            // 2020 value, and then 2018 if a samples buffer exists; otherwise 2016 stays. Example:
            // neither flag is set, getAlgoFall returns some other value and a samples buffer
            // exists, so 2018 is chosen.
            String version = "2016";

            if (ScalesParameters.getInstance().isAlgoFall2022())
                version = "2022";
            else if (ScalesParameters.getInstance().isAlgoFall2021())
                version = "2021";
            else if (ScalesParameters.getInstance(context).getAlgoFall().equals("2016"))
                version = "2016";
            else if (ScalesParameters.getInstance(context).getAlgoFall().equals("2018"))
                version = "2018";
            else if (ScalesParameters.getInstance(context).getAlgoFall().equals("2020"))
                version = "2020";
            else if (ScalesParameters.getInstance(context).isSamplesBufferExist())
                version = "2018";

            switch (version) {
                case "2022":
                    if (algoFall2022Detector == null) {
                        algoFall2022Detector = new AlgoFall2022Detector(context);
                        algoFall2022Detector.addListener(new AlgoFall2022Listener() {
                            @Override
                            public void onAlgoFall2022Detected() {
                                Log.i(TAG, "Fall 2022 is detected");
                                if (suspend)
                                    return;
                                synchronized (listeners) {
                                    for (IPtiListener listener : listeners) {
                                        listener.onFallDetected();
                                    }
                                }
                            }

                            @Override
                            public void onAlgoFall2022Log(String str) {
                            }
                        });
                    }
                    // The stored fall scale is one-based and becomes a zero-based index, so scale
                    // 3 becomes 2. The 2022 lookups also take the scales string.
                    int scale = LoneWorkerParameters.getInstance().getAlgoFallScale() - 1;
                    final String scales = ScalesParameters.getInstance().getAlgoFall2022Scales();
                    Log.d(TAG, "Algofall 2022 scale = " + scales);
                    AlgoFall2022Settings algoFall2022Settings = new AlgoFall2022Settings();
                    algoFall2022Settings.setSamplesBuffer(ScalesParameters.getInstance().getAlgoFall2022SamplesBuffer(scale, scales));
                    algoFall2022Settings.setFallDetectionTimeout(ScalesParameters.getInstance().getAlgoFall2022FallDetectionTimeout(scale, scales));
                    algoFall2022Settings.setLevelThreshold(ScalesParameters.getInstance().getAlgoFall2022LevelThreshold(scale, scales));
                    algoFall2022Settings.setPscalarInterval(ScalesParameters.getInstance().getAlgoFall2022PscalarInterval(scale, scales));
                    algoFall2022Settings.setPscalarThreshold(ScalesParameters.getInstance().getAlgoFall2022PscalarThreshold(scale, scales));
                    algoFall2022Settings.setFreeFallThreshold(ScalesParameters.getInstance().getAlgoFall2022FreeFallThreshold(scale, scales));
                    algoFall2022Settings.setFreeFallMinDuration(ScalesParameters.getInstance().getAlgoFall2022FreeFallMinDuration(scale, scales));
                    algoFall2022Settings.setFreeFallMaxDuration(ScalesParameters.getInstance().getAlgoFall2022FreeFallMaxDuration(scale, scales));
                    algoFall2022Settings.setMinDelayBeforeCheckRotation(ScalesParameters.getInstance().getAlgoFall2022MinDelayBeforeCheckRotation(scale, scales));
                    algoFall2022Settings.setImmobilityThreshold(ScalesParameters.getInstance().getAlgoFall2022ImmobilityThreshold(scale, scales));
                    algoFall2022Settings.setImmobilityMinDuration(ScalesParameters.getInstance().getAlgoFall2022ImmobilityMinDuration(scale, scales));
                    algoFall2022Settings.setPscalarTimeout(ScalesParameters.getInstance().getAlgoFall2022PscalarTimeout(scale, scales));
                    algoFall2022Settings.setMaxDelayForCheckLevel(ScalesParameters.getInstance().getAlgoFall2022MaxDelayForCheckLevel(scale, scales));
                    algoFall2022Settings.setAreaTimeInterval(ScalesParameters.getInstance().getAlgoFall2022AreaTimeInterval(scale, scales));
                    algoFall2022Detector.start(algoFall2022Settings);
                    break;
                case "2021":
                    if (algoFall2021Detector == null) {
                        algoFall2021Detector = new AlgoFall2021Detector(context);
                        algoFall2021Detector.addListener(new AlgoFall2021Listener() {
                            @Override
                            public void onAlgoFall2021Detected() {
                                Log.i(TAG, "Fall is detected");
                                if (suspend)
                                    return;
                                synchronized (listeners) {
                                    for (IPtiListener listener : listeners) {
                                        listener.onFallDetected();
                                    }
                                }
                                // Acts only when a log line has already created the shared logger
                                // since logging was turned on.
                                if (Preferences.isAlgoFallLog() && algoFallLogger != null)
                                    algoFallLogger.writeOnceAt(500);
                            }

                            @Override
                            public void onAlgoFall2021Log(String str) {
                                if (Preferences.isAlgoFallLog()) {
                                    // Created lazily on the first log line. The 2018, 2020 and
                                    // 2021 detectors share this field, which keeps the file name
                                    // of whichever detector created it until fall detection is
                                    // disabled.
                                    if (algoFallLogger == null)
                                        algoFallLogger = new FileLogger(context, 1000, "algofall2021", "csv");
                                    algoFallLogger.add(str);
                                }
                            }
                        });
                    }
                    int algoFall2021Scale = LoneWorkerParameters.getInstance().getAlgoFallScale() - 1;
                    AlgoFall2021Settings algoFall2021Settings = new AlgoFall2021Settings();
                    algoFall2021Settings.setSamplesBuffer(ScalesParameters.getInstance().getAlgoFall2021SamplesBuffer(algoFall2021Scale));
                    algoFall2021Settings.setFallDetectionTimeout(ScalesParameters.getInstance().getAlgoFall2021FallDetectionTimeout(algoFall2021Scale));
                    algoFall2021Settings.setFreeFallThreshold(ScalesParameters.getInstance().getAlgoFall2021FreeFallThreshold(algoFall2021Scale));
                    algoFall2021Settings.setFreeFallMinDuration(ScalesParameters.getInstance().getAlgoFall2021FreeFallMinDuration(algoFall2021Scale));
                    algoFall2021Settings.setFreeFallMaxDuration(ScalesParameters.getInstance().getAlgoFall2021FreeFallMaxDuration(algoFall2021Scale));
                    algoFall2021Settings.setMinDelayBeforeCheckRotation(ScalesParameters.getInstance().getAlgoFall2021MinDelayBeforeCheckRotation(algoFall2021Scale));
                    algoFall2021Settings.setImmobilityThreshold(ScalesParameters.getInstance().getAlgoFall2021ImmobilityThreshold(algoFall2021Scale));
                    algoFall2021Settings.setImmobilityMinDuration(ScalesParameters.getInstance().getAlgoFall2021ImmobilityMinDuration(algoFall2021Scale));
                    algoFall2021Settings.setPscalarTimeout(ScalesParameters.getInstance().getAlgoFall2021PscalarTimeout(algoFall2021Scale));
                    algoFall2021Settings.setPscalarInterval(ScalesParameters.getInstance().getAlgoFall2021PscalarInterval(algoFall2021Scale));
                    algoFall2021Settings.setPscalarThreshold(ScalesParameters.getInstance().getAlgoFall2021PscalarThreshold(algoFall2021Scale));
                    algoFall2021Settings.setSumThreshold(ScalesParameters.getInstance().getAlgoFall2021SumThreshold(algoFall2021Scale));
                    algoFall2021Settings.setMaxDelayForCheckLevel(ScalesParameters.getInstance().getAlgoFall2021MaxDelayForCheckLevel(algoFall2021Scale));
                    algoFall2021Settings.setMaxDiffThreshold(ScalesParameters.getInstance().getAlgoFall2021MaxDiffThreshold(algoFall2021Scale));
                    algoFall2021Settings.setMaxDynDiffThreshold(ScalesParameters.getInstance().getAlgoFall2021MaxDynDiffThreshold(algoFall2021Scale));
                    algoFall2021Detector.start(algoFall2021Settings);
                    break;
                case "2020":
                    if (algoFall2020Detector == null) {
                        algoFall2020Detector = new AlgoFall2020Detector(context);
                        algoFall2020Detector.addListener(new AlgoFall2020Listener() {
                            @Override
                            public void onAlgoFall2020Detected() {
                                Log.i(TAG, "Fall is detected");
                                if (suspend)
                                    return;
                                synchronized (listeners) {
                                    for (IPtiListener listener : listeners) {
                                        listener.onFallDetected();
                                    }
                                }
                                if (Preferences.isAlgoFallLog() && algoFallLogger != null)
                                    algoFallLogger.writeOnceAt(500);
                            }

                            @Override
                            public void onAlgoFall2020Log(String str) {
                                if (Preferences.isAlgoFallLog()) {
                                    if (algoFallLogger == null)
                                        algoFallLogger = new FileLogger(context, 1000, "algofall2020", "csv");
                                    algoFallLogger.add(str);
                                }
                            }
                        });
                    }
                    int algoFall2020Scale = LoneWorkerParameters.getInstance().getAlgoFallScale() - 1;
                    AlgoFall2020Settings algoFall2020Settings = new AlgoFall2020Settings();
                    algoFall2020Settings.setSamplesBuffer(ScalesParameters.getInstance().getAlgoFall2020SamplesBuffer(algoFall2020Scale));
                    algoFall2020Settings.setFallDetectionTimeout(ScalesParameters.getInstance().getAlgoFall2020FallDetectionTimeout(algoFall2020Scale));
                    algoFall2020Settings.setFreeFallThreshold(ScalesParameters.getInstance().getAlgoFall2020FreeFallThreshold(algoFall2020Scale));
                    algoFall2020Settings.setFreeFallMaxDuration(ScalesParameters.getInstance().getAlgoFall2020FreeFallMaxDuration(algoFall2020Scale));
                    algoFall2020Settings.setFreeFallMinDuration(ScalesParameters.getInstance().getAlgoFall2020FreeFallMinDuration(algoFall2020Scale));
                    algoFall2020Settings.setMinDelayBeforeCheckRotation(ScalesParameters.getInstance().getAlgoFall2020MinDelayBeforeCheckRotation(algoFall2020Scale));
                    algoFall2020Settings.setImmobilityThreshold(ScalesParameters.getInstance().getAlgoFall2020ImmobilityThreshold(algoFall2020Scale));
                    algoFall2020Settings.setImmobilityMinDuration(ScalesParameters.getInstance().getAlgoFall2020ImmobilityMinDuration(algoFall2020Scale));
                    algoFall2020Settings.setPscalarTimeout(ScalesParameters.getInstance().getAlgoFall2020PscalarTimeout(algoFall2020Scale));
                    algoFall2020Settings.setPscalarInterval(ScalesParameters.getInstance().getAlgoFall2020PscalarInterval(algoFall2020Scale));
                    algoFall2020Settings.setPscalarThreshold(ScalesParameters.getInstance().getAlgoFall2020PscalarThreshold(algoFall2020Scale));
                    algoFall2020Settings.setSumThreshold(ScalesParameters.getInstance().getAlgoFall2020SumThreshold(algoFall2020Scale));
                    algoFall2020Settings.setMaxDelayForCheckLevel(ScalesParameters.getInstance().getAlgoFall2020MaxDelayForCheckLevel(algoFall2020Scale));
                    algoFall2020Settings.setMaxDiffThreshold(ScalesParameters.getInstance().getAlgoFall2020MaxDiffThreshold(algoFall2020Scale));
                    algoFall2020Settings.setMaxDynDiffThreshold(ScalesParameters.getInstance().getAlgoFall2020MaxDynDiffThreshold(algoFall2020Scale));
                    algoFall2020Detector.start(algoFall2020Settings);
                    break;
                case "2018":
                    if (algoFall2018Detector == null) {
                        algoFall2018Detector = new AlgoFall2018Detector(context);
                        algoFall2018Detector.addListener(new AlgoFall2018Listener() {
                            @Override
                            public void onAlgoFall2018Detected() {
                                Log.i(TAG, "Fall is detected");
                                if (suspend)
                                    return;
                                synchronized (listeners) {
                                    for (IPtiListener listener : listeners) {
                                        listener.onFallDetected();
                                    }
                                }
                                if (Preferences.isAlgoFallLog() && algoFallLogger != null)
                                    algoFallLogger.writeOnceAt(500);
                            }

                            @Override
                            public void onAlgoFall2018Log(String str) {
                                if (Preferences.isAlgoFallLog()) {
                                    if (algoFallLogger == null) {
                                        algoFallLogger = new FileLogger(context, 1000, "algofall2018", "csv");
                                    }
                                    algoFallLogger.add(str);
                                }
                            }
                        });
                    }
                    int algoFall2018Scale = LoneWorkerParameters.getInstance().getAlgoFallScale() - 1;
                    AlgoFall2018Settings algoFall2018Settings = new AlgoFall2018Settings();
                    algoFall2018Settings.setSamplesBuffer(ScalesParameters.getInstance(context).getSamplesBuffer(algoFall2018Scale));
                    algoFall2018Settings.setEnergyThreshold(ScalesParameters.getInstance(context).getEnergyThreshold(algoFall2018Scale));
                    algoFall2018Settings.setPscalarInterval(ScalesParameters.getInstance(context).getPscalarInterval(algoFall2018Scale));
                    algoFall2018Settings.setPscalarThreshold(ScalesParameters.getInstance(context).getPscalarThreshold(algoFall2018Scale));
                    algoFall2018Settings.setPscalarTimeout(ScalesParameters.getInstance(context).getPscalarTimeout(algoFall2018Scale));
                    algoFall2018Settings.setFreeFallThreshold(ScalesParameters.getInstance(context).getFreeFallThreshold(algoFall2018Scale));
                    algoFall2018Settings.setFreeFallTimeout(ScalesParameters.getInstance(context).getFreeFallTimeout(algoFall2018Scale));
                    algoFall2018Settings.setFreeFallMinDuration(ScalesParameters.getInstance(context).getFreeFallMinDuration(algoFall2018Scale));
                    algoFall2018Settings.setMinDelayBeforeCheckRotation(ScalesParameters.getInstance(context).getMinDelayBeforeCheckRotation(algoFall2018Scale));
                    algoFall2018Settings.setFallDetectionTimeout(ScalesParameters.getInstance(context).getFallDetectionTimeout(algoFall2018Scale));
                    algoFall2018Settings.setImmobilityThreshold(ScalesParameters.getInstance(context).getImmobilityThreshold(algoFall2018Scale));
                    algoFall2018Settings.setImmobilityMinDuration(ScalesParameters.getInstance(context).getImmobilityMinDuration(algoFall2018Scale));
                    algoFall2018Settings.setSamplingPeriodUs(ScalesParameters.getInstance(context).getSamplingPeriodUs());
                    algoFall2018Detector.start(algoFall2018Settings);
                    break;
                case "2016":
                    if (algoFallDetector == null) {
                        algoFallDetector = new AlgoFallDetector(context);
                        algoFallDetector.addListener(new AlgoFallListener() {
                            @Override
                            public void onAlgoFallDetected() {
                                Log.i(TAG, "Fall is detected");
                                if (suspend)
                                    return;
                                synchronized (listeners) {
                                    for (IPtiListener listener : listeners) {
                                        listener.onFallDetected();
                                    }
                                }
                            }

                            @Override
                            public void onAlgoFallLog(String str) {
                            }
                        });
                    }
                    // The 2016 detector takes only the accelerometer sampling setting and the
                    // zero-based scale.
                    int algoFallScale = LoneWorkerParameters.getInstance().getAlgoFallScale() - 1;
                    AlgoFallSettings algoFallSettings = new AlgoFallSettings();
                    algoFallSettings.setSampling(LoneWorkerParameters.getInstance().getAcceleroSampling());
                    algoFallSettings.setScale(algoFallScale);
                    algoFallDetector.start(algoFallSettings);
                    break;
                default:
                    break;
            }
        } else {
            // All five versions are stopped, because any of them may have been the one that was
            // started.
            if (algoFallDetector != null) {
                algoFallDetector.stop();
                algoFallDetector = null;
            }
            if (algoFall2018Detector != null) {
                algoFall2018Detector.stop();
                algoFall2018Detector = null;
            }
            if (algoFall2020Detector != null) {
                algoFall2020Detector.stop();
                algoFall2020Detector = null;
            }
            if (algoFall2021Detector != null) {
                algoFall2021Detector.stop();
                algoFall2021Detector = null;
            }
            if (algoFall2022Detector != null) {
                algoFall2022Detector.stop();
                algoFall2022Detector = null;
            }
            // This is the only place the shared logger is cleared, so it survives Update and alarm
            // cycles while fall detection stays enabled.
            algoFallLogger = null;
        }

        // Start or stop the tiltFallDetector
        if (LoneWorkerParameters.getInstance(context).getTiltFallEnable()) {
            // Runs when the option allows it while charging, or when the battery monitor exists
            // and reports unplugged. onPowerConnected and onPowerDisconnected keep this in step
            // afterwards.
            if (LoneWorkerParameters.getInstance().getTiltFallEnableWhenCharging() || (batteryMonitor != null && !batteryMonitor.isPlugged())) {
                if (tiltFallDetector == null) {
                    tiltFallDetector = new TiltFallDetector(context);
                    tiltFallDetector.addListener(() -> {
                        Log.i(TAG, "Tilt fall is detected");
                        if (suspend)
                            return;
                        synchronized (listeners) {
                            for (IPtiListener listener : listeners) {
                                listener.onFallDetected();
                            }
                        }
                    });
                }
                tiltFallDetector.start(LoneWorkerParameters.getInstance().getTiltFallThreshold(), LoneWorkerParameters.getInstance().getTiltFallDuration());
            } else {
                if (tiltFallDetector != null) {
                    tiltFallDetector.stop();
                    tiltFallDetector = null;
                }
            }
        } else {
            if (tiltFallDetector != null) {
                tiltFallDetector.stop();
                tiltFallDetector = null;
            }
        }

        // Start or stop the immobilityDetector
        if (LoneWorkerParameters.getInstance().getImmobilityEnable()) {
            // Same charging rule as for tilt fall; this controller itself is the immobility
            // listener.
            if (LoneWorkerParameters.getInstance().getImmobilityEnableWhenCharging() || (batteryMonitor != null && !batteryMonitor.isPlugged())) {
                if (immobilityDetector == null) {
                    immobilityDetector = new ImmobilityDetector(context);
                    immobilityDetector.addListener(this);
                }
                immobilityDetector.start(LoneWorkerParameters.getInstance().getImmobilityTimeout(), LoneWorkerParameters.getInstance().getImmobilityScale());
            } else {
                if (immobilityDetector != null) {
                    immobilityDetector.stop();
                    immobilityDetector = null;
                }
            }
        } else {
            if (immobilityDetector != null) {
                immobilityDetector.stop();
                immobilityDetector = null;
            }
        }

        // Start the buttonSosRg310 (only if RG310 device is used)
        if (Build.MODEL.equals("RG310")) {
            if (LoneWorkerParameters.getInstance(context).getButtonSosEnable()) {
                if (buttonSosRg310 == null) {
                    buttonSosRg310 = new ButtonSosRG310(context);
                    buttonSosRg310.addListener(() -> {
                        // on button SOS is detected
                        Log.i(TAG, "Dedicated button SOS is detected");
                        if (suspend)
                            return;
                        synchronized (listeners) {
                            for (IPtiListener listener : listeners) {
                                listener.onSosDetected(Sos.BUTTON);
                            }
                        }
                    });
                }
                if (!buttonSosRg310.isRunning())
                    buttonSosRg310.start();
            }
        }

        // Start the geofence
        if (LoneWorkerParameters.getInstance(context).getGeofenceEnable()) {
            // Geofence events are passed on even while suspended.
            if (geofenceDetector == null) {
                geofenceDetector = new GeofenceDetector(this.locationManager);
                geofenceDetector.addListener(new GeofenceDetector.IGeofenceListener() {
                    @Override
                    public void onGeofenceOutDetected() {
                        Log.i(TAG, "Geofence OUT is detected");
                        synchronized (listeners) {
                            for (IPtiListener listener : listeners) {
                                listener.onGeofenceOutDetected();
                            }
                        }
                    }

                    @Override
                    public void onGeofenceInDetected() {
                        Log.i(TAG, "Geofence IN is detected");
                        synchronized (listeners) {
                            for (IPtiListener listener : listeners) {
                                listener.onGeofenceInDetected();
                            }
                        }
                    }
                });
            }
            geofenceDetector.getParameters().setUndefArea(LoneWorkerParameters.getInstance(context).getGeofenceUndefArea());
            // Each area setting is matched as one digit, two signed decimals and a whole number,
            // separated by commas, and entries 0 to 3 are used as those four values. Example:
            // 1,48.5,-2.25,200 gives Area(1, 48.5, -2.25, 200). When the result is null, that area
            // is not set.
            String[] genofenceAreaSplited = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea1());
            if (genofenceAreaSplited != null) geofenceDetector.getParameters().setArea1(new Area(Integer.parseInt(genofenceAreaSplited[0]), Double.parseDouble(genofenceAreaSplited[1]), Double.parseDouble(genofenceAreaSplited[2]), Integer.parseInt(genofenceAreaSplited[3])));
            genofenceAreaSplited = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea2());
            if (genofenceAreaSplited != null) geofenceDetector.getParameters().setArea2(new Area(Integer.parseInt(genofenceAreaSplited[0]), Double.parseDouble(genofenceAreaSplited[1]), Double.parseDouble(genofenceAreaSplited[2]), Integer.parseInt(genofenceAreaSplited[3])));
            genofenceAreaSplited = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea3());
            if (genofenceAreaSplited != null) geofenceDetector.getParameters().setArea3(new Area(Integer.parseInt(genofenceAreaSplited[0]), Double.parseDouble(genofenceAreaSplited[1]), Double.parseDouble(genofenceAreaSplited[2]), Integer.parseInt(genofenceAreaSplited[3])));
            genofenceAreaSplited = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea4());
            if (genofenceAreaSplited != null) geofenceDetector.getParameters().setArea4(new Area(Integer.parseInt(genofenceAreaSplited[0]), Double.parseDouble(genofenceAreaSplited[1]), Double.parseDouble(genofenceAreaSplited[2]), Integer.parseInt(genofenceAreaSplited[3])));
            genofenceAreaSplited = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea5());
            if (genofenceAreaSplited != null) geofenceDetector.getParameters().setArea5(new Area(Integer.parseInt(genofenceAreaSplited[0]), Double.parseDouble(genofenceAreaSplited[1]), Double.parseDouble(genofenceAreaSplited[2]), Integer.parseInt(genofenceAreaSplited[3])));
            geofenceDetector.start();
        }

    }

    private void stopDetectors() {
        // Stops and drops every detector built by startDetectors; the medallion, the smartband and
        // the battery monitor are left to stopPti.
        if (shakeSosDetector != null) {
            shakeSosDetector.stop();
            shakeSosDetector = null;
        }
        if (screenSosDetector != null) {
            screenSosDetector.stop();
            screenSosDetector = null;
        }
        // The remove broadcast is sent whatever the accessibility option is, and any local badge
        // is removed as well.
        Intent intent = new Intent("com.miverel.esafemepro.REMOVE_BADGE_SOS");
        context.sendBroadcast(intent);
        if (badgeSos != null) {
            badgeSos.remove();
            badgeSos = null;
        }
        if (broadcastSos != null) {
            broadcastSos.stop();
            broadcastSos = null;
        }
        if (eSafeMeTimerSos != null) {
            eSafeMeTimerSos.stop();
            eSafeMeTimerSos = null;
        }
        if (algoFallDetector != null) {
            algoFallDetector.stop();
            algoFallDetector = null;
        }
        if (algoFall2018Detector != null) {
            algoFall2018Detector.stop();
            algoFall2018Detector = null;
        }
        if (algoFall2020Detector != null) {
            algoFall2020Detector.stop();
            algoFall2020Detector = null;
        }
        if (algoFall2021Detector != null) {
            algoFall2021Detector.stop();
            algoFall2021Detector = null;
        }
        if (algoFall2022Detector != null) {
            algoFall2022Detector.stop();
            algoFall2022Detector = null;
        }
        if (tiltFallDetector != null) {
            tiltFallDetector.stop();
            tiltFallDetector = null;
        }
        if (immobilityDetector != null) {
            immobilityDetector.stop();
            immobilityDetector = null;
        }
        if (buttonSosRg310 != null) {
            buttonSosRg310.stop();
            buttonSosRg310 = null;
        }
        if (geofenceDetector != null) {
            geofenceDetector.stop();
            geofenceDetector = null;
        }
    }

    ////////////////////////////////////////
    // Get info in the detection mode
    ////////////////////////////////////////
    private void entryDetection() {
        // The wake lock is taken before the detectors start and released in exitDetection only
        // after they have stopped.
        if (wakelock == null)
            wakelock = new Wakelock(context);
        wakelock.acquire(PowerManager.PARTIAL_WAKE_LOCK);

        // Clearing the flag here covers re-entry from Alarm, where exitSuspend may not have run
        // through a StopSuspend.
        suspend = false;
        startDetectors();
    }

    private void exitDetection() {
        stopDetectors();

        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
    }

    ////////////////////////////////////////
    // Get info and do some actions in the timer mode
    ////////////////////////////////////////
    private void entryTimer() {

        // Listeners hear the requested minutes before the notification, the speech and the
        // countdown start.
        synchronized (listeners) {
            for (IPtiListener listener : listeners) {
                listener.onTimerStarted(valueTimer);
            }
        }

        notifTimer = new Notification(context, 5);
        notifTimer.setContentTitle(context.getResources().getString(R.string.safety_positive_enabled));
        notifTimer.setSmallIcon(R.drawable.ic_timer);
        notifTimer.start();

        if (speaker != null) {
            // Splits the minutes for the spoken message: 90 gives 1 hour and 30 minutes, while 45
            // gives 0 hours, so only the minutes are spoken.
            int hours = valueTimer / 60; //since both are ints, you get an int
            int minutes = valueTimer % 60;
            if (hours > 0)
                speaker.speak(context.getResources().getString(R.string.safety_positive_enabled_for) + " " + hours + " heure " + minutes + " minute");
            else
                speaker.speak(context.getResources().getString(R.string.safety_positive_enabled_for) + " " + minutes + " minute");
        }

        // With zero or fewer minutes no countdown runs, but the notification and the announcement
        // still happen and the state stays Timer.
        if (valueTimer > 0) {
            Log.i(TAG, "Start Timer protection for " + valueTimer + " minutes");
            // The total length is minutes times 60000 ms, so 90 minutes give 5,400,000 ms, with a
            // tick every 1000 ms.
            timer = new CountDownTimer(valueTimer * 60 * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left, rounded down.
                    int remainingSeconds = (int) (millisUntilFinished / 1000);
                    Log.i(TAG, "Timer remaining time = " + remainingSeconds + "s");
                    synchronized (listeners) {
                        for (IPtiListener listener : listeners) {
                            listener.onTimerUpdated(remainingSeconds);
                        }
                    }
                }

                // Only notifies listeners; leaving Timer still needs stopTimer, a restart or an
                // alarm.
                public void onFinish() {
                    Log.i(TAG, "Timer is elapsed");
                    synchronized (listeners) {
                        for (IPtiListener listener : listeners) {
                            listener.onTimerElapsed();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Runs for StopTimer, for a timer restart, and for any exit that passes through Timer, such as
     * an alarm started during a countdown.
     */
    private void exitTimer() {
        // leaving timer do some actions
        if (notifTimer != null)
            notifTimer.cancel();

        //the safety timer is off
        if (speaker != null)
            speaker.speak(context.getResources().getString(R.string.safety_positive_disabled));

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        synchronized (listeners) {
            for (IPtiListener listener : listeners) {
                listener.onTimerStopped();
            }
        }
    }

    ////////////////////////////////////////
    // Get info during the suspend mode
    ////////////////////////////////////////
    private void entrySuspend() {
        // Detectors keep running; their callbacks check this flag and drop events.
        suspend = true;
    }

    private void exitSuspend() {
        suspend = false;
    }

    ////////////////////////////////////////
    // Get info during the alarm state
    ////////////////////////////////////////
    private void entryAlarm() {
        // Runs after exitDetection, so the detectors and the wake lock are already gone while the
        // alarm is active.
        if (LoneWorkerParameters.getInstance().getAlarmFlash()) {
            if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                context.sendBroadcast(new Intent("com.miverel.esafemepro.START_FLASH_SCREEN"));
                // The pause and resume receiver is registered only on the accessibility service
                // path, and exitAlarm unregisters it.
                flashScreenReceiver = new FlashScreenReceiver();
                IntentFilter filter = new IntentFilter(ACTION_PAUSE_FLASH_SCREEN);
                filter.addAction(ACTION_RESUME_FLASH_SCREEN);
                context.registerReceiver(flashScreenReceiver, filter);
            } else {
                if (screenFlash == null)
                    screenFlash = new ScreenFlash(context);
                screenFlash.start();
            }
        }

        // A length of Long.MAX_VALUE makes the countdown effectively never finish, so it works as
        // a repeating timer. The interval setting is in seconds, so 30 gives a tick every 30000
        // ms.
        if (LoneWorkerParameters.getInstance().getAlarmNotificationInterval() > 0)
            alarmNotificationsTimer = new CountDownTimer(Long.MAX_VALUE, 1000L * LoneWorkerParameters.getInstance().getAlarmNotificationInterval()) {
                public void onTick(long millisUntilFinished) {
                    ForegroundNotificationManager.getInstance().alarmOn();
                }

                public void onFinish() {
                }
            }.start();
        // The alarm notification is also raised once right away, whether or not the repeating
        // timer is used.
        ForegroundNotificationManager.getInstance().alarmOn();

        if (LoneWorkerParameters.getInstance(context).getAlarmTimeout() > 0) {
            alarmModeAlarm = new Alarm((context, intent) -> {
                Log.i(TAG, "Alarm for mode alarm is triggered");
                stopModeAlarm("timeout");
            });
            // Timeout minutes are turned into milliseconds, so 5 gives 300000. When the alarm
            // fires, stopModeAlarm with timeout returns the machine to Detection.
            alarmModeAlarm.start(context, LoneWorkerParameters.getInstance(context).getAlarmTimeout() * 60 * 1000, "com.miverel.esafemepro.ALARM_MODE_ALARM");
        }

        incomingCallAutoPickUp = new IncomingCallAutoPickUp(context);
        if (!LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().isEmpty()) {
            // The setting is a comma-separated list; split keeps each piece as written, spaces
            // included.
            incomingCallAutoPickUp.setIncomingPhoneNumbersAutoPickUp(Arrays.asList(LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().split(",")));
        }
        // The loudspeaker is turned off only for alarms started as SOS when the
        // without-loudspeaker option is set.
        if (alarmSos && LoneWorkerParameters.getInstance(context).getAlarmSosWithoutLoudspeaker())
            incomingCallAutoPickUp.setSpeaker(false);
        else
            incomingCallAutoPickUp.setSpeaker(true);
        incomingCallAutoPickUp.addListener(() -> {
            // The alarm ends on this callback only when no timeout is set and the finished-alarm
            // screen is off; otherwise one of those two ends it.
            if (LoneWorkerParameters.getInstance(context).getAlarmTimeout() == 0 && !LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen())
                stopModeAlarm("incoming call");
        });
        incomingCallAutoPickUp.start();

        if (LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen()) {
            //intent to FinishedAlarmActivity
            Intent intent = new Intent(context, FinishedAlarmActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void exitAlarm() {
        // The branch follows the accessibility option as it is now, not the path entryAlarm took.
        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            // Broadcast a request to stop the flash screen
            Intent intent = new Intent("com.miverel.esafemepro.STOP_FLASH_SCREEN");
            context.sendBroadcast(intent);
        } else {
            if (screenFlash != null) {
                screenFlash.stop();
                screenFlash = null;
            }
        }
        if (flashScreenReceiver != null) {
            context.unregisterReceiver(flashScreenReceiver);
            flashScreenReceiver = null;
        }
        // The repeating timer is cancelled before alarmOff is called, so no later tick calls
        // alarmOn again.
        if (alarmNotificationsTimer != null)
            alarmNotificationsTimer.cancel();
        ForegroundNotificationManager.getInstance().alarmOff();

        if (alarmModeAlarm != null) {
            alarmModeAlarm.cancel(context);
            alarmModeAlarm = null;
        }
        if (incomingCallAutoPickUp != null) {
            incomingCallAutoPickUp.stop();
            incomingCallAutoPickUp = null;
        }

        // Listeners hear the stop only after every alarm resource has been released.
        synchronized (listeners) {
            for (IPtiListener listener : listeners) {
                listener.onModeAlarmStopped(exitModeAlarm);
            }
        }
    }

    /**
     * Called by immobilityDetector, which has this controller registered as its listener.
     */
    @Override
    public void onImmobilityDetected() {
        Log.i(TAG, "Immobility is detected");
        if (suspend)
            return;
        synchronized (listeners) {
            for (IPtiListener listener : listeners) {
                listener.onImmobilityDetected();
            }
        }
    }

    /**
     * Only stops detectors; plugging in never starts one. In Alarm or Off the fields are already
     * null, so nothing happens there.
     */
    @Override
    public void onPowerConnected() {
        Log.i(TAG, "Power is connected");
        if (LoneWorkerParameters.getInstance().getImmobilityEnable()) {
            if (!LoneWorkerParameters.getInstance().getImmobilityEnableWhenCharging()) {
                if (immobilityDetector != null) {
                    immobilityDetector.stop();
                    immobilityDetector = null;
                }
            }
        }
        if (LoneWorkerParameters.getInstance(context).getTiltFallEnable()) {
            if (!LoneWorkerParameters.getInstance().getTiltFallEnableWhenCharging()) {
                if (tiltFallDetector != null) {
                    tiltFallDetector.stop();
                    tiltFallDetector = null;
                }
            }
        }
    }

    @Override
    public void onPowerDisconnected() {
        Log.i(TAG, "Power is disconnected");
        // On unplug, the immobility and tilt detectors are created if needed and started with the
        // current parameters, even when one is already running. During the alarm the detectors are
        // stopped, and the return to Detection starts them by the plug state.
        if (isModeAlarm())
            return;
        if (LoneWorkerParameters.getInstance().getImmobilityEnable()) {
            if (immobilityDetector == null) {
                immobilityDetector = new ImmobilityDetector(context);
                immobilityDetector.addListener(this);
            }
            immobilityDetector.start(LoneWorkerParameters.getInstance().getImmobilityTimeout(), LoneWorkerParameters.getInstance().getImmobilityScale());
        }
        if (LoneWorkerParameters.getInstance(context).getTiltFallEnable()) {
            if (tiltFallDetector == null) {
                tiltFallDetector = new TiltFallDetector(context);
                tiltFallDetector.addListener(() -> {
                    Log.i(TAG, "Tilt fall is detected");
                    if (suspend)
                        return;
                    synchronized (listeners) {
                        for (IPtiListener listener : listeners) {
                            listener.onFallDetected();
                        }
                    }
                });
            }
            tiltFallDetector.start(LoneWorkerParameters.getInstance().getTiltFallThreshold(), LoneWorkerParameters.getInstance().getTiltFallDuration());
        }
    }

    @Override
    public void onBatteryChanged(int level) {

    }

    @Override
    public void onBatteryLow() {

    }

    @Override
    public void onBatteryFull() {

    }

    /**
     * Both the SOS and the start event are dropped while suspended.
     */
    private ESafeMeTimerSos.IESafeMeTimerSosListener eSafeMeTimerSosListener = new ESafeMeTimerSos.IESafeMeTimerSosListener() {
        @Override
        public void onSosDetected(final Context context) {
            Log.i(TAG, "SOS by eSafeMe TIMER is detected");
            if (suspend)
                return;
            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onSosDetected(Sos.TIMER);
                }
            }
        }

        @Override
        public void onStartDetected(Context context) {
            Log.i(TAG, "eSafeMe TIMER is started");
            if (suspend)
                return;
            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onESafeMeTimerStarted();
                }
            }
        }
    };

    /**
     * Connection changes are always reported, while only SOS events check the suspend flag.
     */
    private MedallionSosDetector.IMedallionSosListener medallionSosListener = new MedallionSosDetector.IMedallionSosListener() {

        @Override
        public void onMedallionSosDetected() {
            Log.i(TAG, "SOS by medallion is detected");
            if (suspend)
                return;

            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onSosDetected(Sos.MEDALLION);
                }
            }
        }

        @Override
        public void onMedallionSosConnected() {
            Log.i(TAG, "Medallion is connected");

            // Each connect creates a new notification with id 6 and replaces the field.
            medallionConnected = true;
            Toast.makeText(context, context.getResources().getString(R.string.medallion_connected), Toast.LENGTH_LONG).show();
            notifMedallion = new Notification(context, 6);
            notifMedallion.setContentTitle(context.getResources().getString(R.string.medallion_connected));
            notifMedallion.setSmallIcon(R.drawable.ic_medallion);
            notifMedallion.start();

            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onMedallionConnected();
                }
            }
        }

        @Override
        public void onMedallionSosDisconnected(int count) {
            Log.i(TAG, "Medallion is disconnected");
            if (notifMedallion != null)
                notifMedallion.cancel();
            // Listeners hear a disconnect only on the change from connected, so repeated attempts
            // are reported once.
            if (medallionConnected) {
                synchronized (listeners) {
                    for (IPtiListener listener : listeners) {
                        listener.onMedallionDisconnected();
                    }
                }
            }
            medallionConnected = false;

            // The SOS fires when the attempt count equals the configured number exactly: with 3,
            // only the third report raises LOST_MEDALLION, and later ones do not.
            if (LoneWorkerParameters.getInstance().getMedallionSosConnectionLossSos() && count == LoneWorkerParameters.getInstance().getMedallionSosAttemptsConnectionBeforeSos()) {
                if (suspend)
                    return;

                synchronized (listeners) {
                    for (IPtiListener listener : listeners) {
                        listener.onSosDetected(Sos.LOST_MEDALLION);
                    }
                }
            }
        }

    };

    /**
     * Mirrors the medallion listener, using the smartband flag and the notification with id 7.
     */
    private SmartbandSosDetector.ISmartbandSosListener smartbandSosListener = new SmartbandSosDetector.ISmartbandSosListener() {

        @Override
        public void onSmartbandSosDetected() {
            Log.i(TAG, "SOS by smartband is detected");
            if (suspend)
                return;

            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onSosDetected(Sos.SMARTBAND);
                }
            }
        }

        @Override
        public void onSmartbandSosConnected() {
            Log.i(TAG, "Smartband is connected");

            smartbandConnected = true;
            Toast.makeText(context, context.getResources().getString(R.string.smartband_connected), Toast.LENGTH_LONG).show();
            notifSmartband = new Notification(context, 7);
            notifSmartband.setContentTitle(context.getResources().getString(R.string.smartband_connected));
            notifSmartband.setSmallIcon(R.drawable.ic_smartband);
            notifSmartband.start();

            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onSmartbandConnected();
                }
            }
        }

        @Override
        public void onSmartbandSosDisconnected(int count) {
            Log.i(TAG, "Smartband is disconnected");
            if (notifSmartband != null)
                notifSmartband.cancel();
            if (smartbandConnected) {
                synchronized (listeners) {
                    for (IPtiListener listener : listeners) {
                        listener.onSmartbandLost();
                    }
                }
            }
            smartbandConnected = false;

            // Same exact-count rule as the medallion, read from the smartband settings.
            if (LoneWorkerParameters.getInstance(context).getSmartbandSosConnectionLoss() && count == LoneWorkerParameters.getInstance(context).getSmartbandSosAttemptsConnectionBeforeSos()) {
                if (suspend)
                    return;

                synchronized (listeners) {
                    for (IPtiListener listener : listeners) {
                        listener.onSosDetected(Sos.LOST_SMARTBAND);
                    }
                }
            }
        }

        // A low smartband battery is reported through onMedallionLowBat, since the listener
        // interface has no separate smartband callback.
        @Override
        public void onSmartbandSosLowBatteryDetected() {
            Log.i(TAG, "Low battery of smartband is detected");
            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onMedallionLowBat();
                }
            }
        }

    };

    /**
     * Stress maps to a SMARTBAND SOS and cardiac arrest to CARDIAC, and both are dropped while
     * suspended.
     */
    private PolarOH1Listener polarOH1Listener = new PolarOH1Listener() {

        @Override
        public void onStressDetected() {
            Log.i(TAG, "stress is detected");
            if (suspend)
                return;

            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onSosDetected(Sos.SMARTBAND);
                }
            }
        }

        @Override
        public void onCardiacArrestDetected() {
            Log.i(TAG, "cardiac arrest is detected");
            if (suspend)
                return;

            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onSosDetected(Sos.CARDIAC);
                }
            }
        }

        @Override
        public void onPolarOH1Connected() {
            Log.i(TAG, "Polar OH1 is connected");

            smartbandConnected = true;
            Toast.makeText(context, context.getResources().getString(R.string.smartband_connected), Toast.LENGTH_LONG).show();
            notifSmartband = new Notification(context, 7);
            notifSmartband.setContentTitle(context.getResources().getString(R.string.smartband_connected));
            notifSmartband.setSmallIcon(R.drawable.ic_smartband);
            notifSmartband.start();

            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onSmartbandConnected();
                }
            }
        }

        // Only clears the flag and the notification; listeners are told later through
        // onPolarOH1Lost.
        @Override
        public void onPolarOH1Disconnected() {
            Log.i(TAG, "Polar OH1 is disconnected");
            smartbandConnected = false;
            if (notifSmartband != null)
                notifSmartband.cancel();
        }

        @Override
        public void onPolarOH1BatteryLow() {
            Log.i(TAG, "Polar OH1 low battery is detected");
            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onMedallionLowBat();
                }
            }
        }

        @Override
        public void onPolarOH1Lost() {
            Log.i(TAG, "Polar OH1 is lost");
            if (notifSmartband != null)
                notifSmartband.cancel();
            // The monitor reports a loss once, after the disconnect that already cleared the flag.
            synchronized (listeners) {
                for (IPtiListener listener : listeners) {
                    listener.onSmartbandLost();
                }
            }
            smartbandConnected = false;
        }

        // Does not look at the connected flag; it raises LOST_SMARTBAND when the connection-loss
        // option is on and detection is not suspended.
        @Override
        public void onPolarOH1ConnectionLostTimeout() {
            if (LoneWorkerParameters.getInstance(context).getSmartbandSosConnectionLoss()) {
                if (suspend)
                    return;

                synchronized (listeners) {
                    for (IPtiListener listener : listeners) {
                        listener.onSosDetected(Sos.LOST_SMARTBAND);
                    }
                }
            }
        }

    };

    /**
     * Registered only on the alarm's accessibility path. It turns pause and resume into stop and
     * start flash broadcasts and checks the option again each time a broadcast arrives.
     */
    private class FlashScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            if (intent.getAction().equals(ACTION_PAUSE_FLASH_SCREEN)) {
                if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                    // Broadcast a request to stop the flash screen
                    context.sendBroadcast(new Intent("com.miverel.esafemepro.STOP_FLASH_SCREEN"));
                }
            } else if (intent.getAction().equals(ACTION_RESUME_FLASH_SCREEN)) {
                if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                    // Broadcast a request to start the flash screen
                    context.sendBroadcast(new Intent("com.miverel.esafemepro.START_FLASH_SCREEN"));
                }
            }
        }
    }

    /**
     * Registered in startPti when power-on, screen kept on, register or periodic register is set,
     * and unregistered in stopPti.
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i(TAG, "Screen OFF is detected");
                if (Preferences.getPowerOn()) {
                    Runnable runnable = () -> {
                    };

                    new Handler().postDelayed(runnable, 20);
                }
                // With screen extinction disabled, each screen-off acquires a dim screen wake lock
                // with ACQUIRE_CAUSES_WAKEUP, which turns the screen back on.
                if (!Preferences.getScreenOff()) {
                    new Wakelock(context).acquire(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(TAG, "Screen ON is detected");
            }
        }
    }

    /**
     * Used by the Timer state when a Stop arrives.
     */
    private void toastStopIsForbidden() {
        Toast.makeText(context, context.getResources().getString(R.string.stop_disable_timer_in_progress), Toast.LENGTH_SHORT).show();
    }

    /**
     * True as soon as any badge menu item is an SOS item; a null or empty list gives false.
     */
    private boolean isBadgeSosEnabled() {
        // Get list of badge items from the menu parameters
        List<Item> itemsBadge = MenuParameters.getInstance(context).getItemsBadge(context);
        if (itemsBadge != null) {
            for (int j = 0; j < itemsBadge.size(); j++) {
                if (itemsBadge.get(j).isSos())
                    return true;
            }
        }
        return false;
    }

    /**
     * Leaves the flag true, so isMedallionConnected does not report a lost medallion after this
     * call.
     */
    public void stopMedallionSos() {
        if (medallionSosDetector != null) {
            medallionSosDetector.stop();
            medallionSosDetector = null;
        }
        medallionConnected = true;
    }

    /**
     * Stops whichever smartband implementation is active and resets the flag the same way.
     */
    public void stopSmartband() {
        if (smartbandSosDetector != null) {
            smartbandSosDetector.stop();
            smartbandSosDetector = null;
        }
        if (polarOH1Monitor != null) {
            polarOH1Monitor.stop();
            polarOH1Monitor = null;
        }
        smartbandConnected = true;
    }

    /**
     * Reloads of any other settings class are ignored; the resulting Update only acts in
     * Detection, Timer or Suspend.
     */
    @Override
    public void onSettingsLoaded(Class<?> c) {
        if (c == LoneWorkerParameters.class || c == ScalesParameters.class)
            update();
    }

    /**
     * On the local path the badge is always rebuilt, so its size, position and alpha are read
     * again, and it is only recreated when a badge SOS item exists.
     */
    public void showBadgeSos() {
        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            // Broadcast a request to show the badge
            Intent intent = new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS");
            context.sendBroadcast(intent);
        } else {
            if (badgeSos != null) {
                badgeSos.remove();
                badgeSos = null;
            }
            if (isBadgeSosEnabled()) {
                int size = BadgeSosCoordinates.getDimension(context);
                badgeSos = new BadgeSos(context, size, size, Preferences.getAlphaBadgeSos());
                badgeSos.show(BadgeSosCoordinates.getX(context), BadgeSosCoordinates.getY(context));
            }
        }
    }

    public void removeBadgeSos() {
        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            // Broadcast a request to remove the badge
            Intent intent = new Intent("com.miverel.esafemepro.REMOVE_BADGE_SOS");
            context.sendBroadcast(intent);
        } else {
            if (badgeSos != null) {
                badgeSos.remove();
                badgeSos = null;
            }
        }
    }

    /**
     * Used by the next GeofenceDetector that startDetectors builds; a running geofence detector
     * keeps its old LocationManager.
     */
    public void setLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }
}
