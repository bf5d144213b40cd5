/*
 * Lets the user choose one of six screen positions for the SOS badge, and set its size and opacity
 * with two seek bars. onCreate attaches the listeners, restores the saved position and slider
 * values, and then binds to MainService. The connection callbacks set isBound and mainService, and
 * sendMessage2Service reads both, so a change made while no connection is up is still saved but
 * never announced. onResume asks for a redraw. onDestroy unregisters and then unbinds.
 */
package com.miverel.esafemepro.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.ToggleButtonGroupTableLayout;

/**
 * Screen for the SOS badge's position, size and opacity. Each change is saved to Preferences
 * first, then announced to MainService with MSG_SHOW_BADGE_SOS.
 */
public class BadgeSosActivity extends AppCompatActivity {

    /**
     * Messenger built on the service's binder. It is null until onServiceConnected runs and
     * becomes null again after a disconnect.
     */
    private Messenger mainService;
    /**
     * Stays false for the whole of onCreate, because bindService is only called at its end, so any
     * message sent while views are being restored is dropped.
     */
    private boolean isBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            isBound = true;
            // Wrapping the binder lets sendMessage2Service post plain Message objects to the
            // service.
            mainService = new Messenger(serviceBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once disconnected, later changes are still saved to Preferences, but no redraw
            // request reaches the service.
            isBound = false;
            mainService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badge_sos);
        // The Up arrow is handled by onSupportNavigateUp, which finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // rad_top_left
        RadioButton radTopLeft = findViewById(R.id.rad_top_left);
        // Position codes put the row in the tens digit (1 top, 2 middle, 3 bottom) and the column
        // in the units digit (1 left, 2 right), so 21 is middle-left. The isChecked test means
        // only the newly checked button writes a value, not the one being unchecked.
        radTopLeft.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                Preferences.setPositionBadgeSos(11);
                sendMessage2Service(Constant.MSG_SHOW_BADGE_SOS);
            }
        });

        // rad_top_right
        RadioButton radTopRight = findViewById(R.id.rad_top_right);
        radTopRight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                Preferences.setPositionBadgeSos(12);
                sendMessage2Service(Constant.MSG_SHOW_BADGE_SOS);
            }
        });

        // rad_mid_left
        RadioButton radMidLeft = findViewById(R.id.rad_mid_left);
        radMidLeft.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                Preferences.setPositionBadgeSos(21);
                sendMessage2Service(Constant.MSG_SHOW_BADGE_SOS);
            }
        });

        // rad_mid_right
        RadioButton radMidRight = findViewById(R.id.rad_mid_right);
        radMidRight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                Preferences.setPositionBadgeSos(22);
                sendMessage2Service(Constant.MSG_SHOW_BADGE_SOS);
            }
        });

        // rad_bottom_left
        RadioButton radBottomLeft = findViewById(R.id.rad_bottom_left);
        radBottomLeft.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                Preferences.setPositionBadgeSos(31);
                sendMessage2Service(Constant.MSG_SHOW_BADGE_SOS);
            }
        });

        // rad_bottom_right
        RadioButton radBottomRight = findViewById(R.id.rad_bottom_right);
        radBottomRight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                Preferences.setPositionBadgeSos(32);
                sendMessage2Service(Constant.MSG_SHOW_BADGE_SOS);
            }
        });

        // The listeners above are already attached, so if onClick checks the button, its listener
        // fires, rewrites the same code and sends a message that is dropped because nothing is
        // bound yet.
        ToggleButtonGroupTableLayout radGroup = findViewById(R.id.rad_group);
        // A stored value other than the six codes matches no case, and no position button is
        // checked.
        switch(Preferences.getPositionBadgeSos()) {
            case 11:
                radGroup.onClick(radTopLeft);
                break;
            case 12:
                radGroup.onClick(radTopRight);
                break;
            case 21:
                radGroup.onClick(radMidLeft);
                break;
            case 22:
                radGroup.onClick(radMidRight);
                break;
            case 31:
                radGroup.onClick(radBottomLeft);
                break;
            case 32:
                radGroup.onClick(radBottomRight);
                break;
        }

        // seekbar_size
        SeekBar sbSize = findViewById(R.id.seekbar_size);
        // Progress is restored before the listener is attached, so restoring neither writes the
        // value back nor sends MSG_SHOW_BADGE_SOS.
        sbSize.setProgress(Preferences.getSizeBadgeSos());
        // Runs for every step of progress, whether it comes from the user or from code, since
        // fromUser is ignored. A drag therefore saves and sends once per step.
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Preferences.setSizeBadgeSos(progress);
                sendMessage2Service(Constant.MSG_SHOW_BADGE_SOS);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Noting to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Noting to do
            }
        });

        // seekbar_opacity
        SeekBar sbAlpha = findViewById(R.id.seekbar_opacity);
        // As with the size bar, the stored opacity is restored before the listener is attached.
        sbAlpha.setProgress(Preferences.getAlphaBadgeSos());
        sbAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Preferences.setAlphaBadgeSos(progress);
                sendMessage2Service(Constant.MSG_SHOW_BADGE_SOS);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Noting to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Noting to do
            }
        });

        // Flags 0 leave out BIND_AUTO_CREATE, so the connection only comes up once MainService is
        // running, for example after the startService call in ConfigActivity.
        bindService(new Intent(this, MainService.class), serviceConnection, 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Returning true marks the Up navigation as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for a redraw each time the screen comes back; if the connection is not up yet,
        // nothing is sent.
        sendMessage2Service(Constant.MSG_SHOW_BADGE_SOS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Message 2 goes out only while bound, and before unbinding, while the connection is still
        // held. The connection is unbound even when the service never connected or has
        // disconnected, as bindService registered it either way.
        sendMessage2Service(Constant.MSG_UNREGISTER_CLIENT);
        unbindService(serviceConnection);
        isBound = false;
    }

    /**
     * Sends a bare message carrying only its what code, and sends nothing while unbound. A
     * RemoteException, raised when the service process is gone, is swallowed, so that request is
     * lost.
     */
    private void sendMessage2Service(int what) {
        if (!isBound || mainService == null)
            return;
        try {
            Message message = Message.obtain(null, what);
            // With no replyTo, the service has no Messenger it can answer on.
            message.replyTo = null;
            mainService.send(message);
        } catch (RemoteException ignored) {
        }

    }
}
