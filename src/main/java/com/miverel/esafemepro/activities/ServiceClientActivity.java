/*
 * Base for screens that exchange Messenger messages with MainService. The subclass sets its views,
 * calls bindMainService, sends requests with sendMessage2Service and gets replies in handleMessage
 * on the main thread. Requests are silently dropped while no connection is up, so subclasses send
 * their first queries from onServiceConnected.
 */
package com.miverel.esafemepro.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.services.MainService;

/**
 * A screen that talks to a running MainService by Messenger: bound with flags 0, so it never
 * starts the service, registered on connection and unregistered on destroy. The service's
 * replies go to handleMessage.
 */
public abstract class ServiceClientActivity extends AppCompatActivity {

    private Messenger mainService;
    /**
     * True only between onServiceConnected and onServiceDisconnected; it gates both sending and
     * unbinding.
     */
    private boolean isBound = false;
    /**
     * Reply channel put in every message's replyTo. Its Handler runs on the main looper, so
     * handleMessage may touch views.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Both fields are set before sending, because sendMessage2Service returns early while
            // either one is missing.
            isBound = true;
            mainService = new Messenger(serviceBinder);
            sendMessage2Service(Constant.MSG_REGISTER_CLIENT);
            ServiceClientActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
            mainService = null;
        }
    };

    /**
     * Binds to MainService if it is running; call once the views are set.
     */
    protected void bindMainService() {
        bindService(new Intent(this, MainService.class), serviceConnection, 0);
    }

    /**
     * Called once registered with the service.
     */
    protected void onServiceConnected() {
    }

    /**
     * Returns true when the reply was handled.
     */
    protected abstract boolean handleMessage(Message msg);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isBound) {
            // The unregister request is sent before unbinding, while the connection is still held.
            sendMessage2Service(Constant.MSG_UNREGISTER_CLIENT);
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    protected void sendMessage2Service(int what) {
        if (!isBound || mainService == null)
            return;
        try {
            Message message = Message.obtain(null, what);
            message.replyTo = messenger;
            // A RemoteException means the service's binder is gone; the message is then lost
            // without notice.
            mainService.send(message);
        } catch (RemoteException ignored) {
        }
    }
}
