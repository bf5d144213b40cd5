/*
 * Draws a floating round SOS button as a system overlay and turns a press-and-hold into an SOS
 * broadcast. show() builds the window parameters and inflates a CircleProgressView. Its touch
 * handling starts a 1.5-second fill on press and resets it on release. An animation-state listener
 * sends ACTION_BADGE_SOS, limited to this app's package, only when the fill reaches 100. remove()
 * and setAlpha() act on the view from the latest show(), and alpha is given in tenths.
 */
package com.miverel.esafemepro.pti;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import at.grabner.circleprogress.AnimationState;
import at.grabner.circleprogress.CircleProgressView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.LoneWorkerParameters;

public class BadgeSos {

    /**
     * Action of the broadcast sent on a completed hold; BroadcastSos registers a receiver for it.
     */
    public final static String ACTION_BADGE_SOS = "com.miverel.esafemepro.BADGE_SOS";

    private final int height;
    private final int width;
    /**
     * Opacity in tenths: 10 is fully opaque and 5 gives 0.5.
     */
    private final int alpha;
    private final Context context;
    private CircleProgressView cv;

    public BadgeSos(Context context, int height, int width, int alpha) {
        this.context = context;
        this.height = height;
        this.width = width;
        this.alpha = alpha;
    }

    /**
     * Each call inflates a new view and overwrites cv, so remove() only reaches the view from the
     * latest call and should run before show() is called again.
     */
    public void show(int x, int y) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = x;
        params.y = y;
        params.height = height;
        params.width = width;

        // The accessibility overlay type is used when the accessibility service is on (API 23+),
        // otherwise the application overlay type on API 26+; older versions keep the system-error
        // type set above.
        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cv = (CircleProgressView) inflater.inflate(R.layout.badge_sos_view, null);
        cv.setAlpha(alpha / 10f);
        // Padding leaves room for the 1.3x press scale: for height 130, 130*100/130 = 100, so the
        // padding is (130-100)*0.5 = 15 pixels on each side.
        int padding = (int) (((height - (height * 100 / 130)) * 0.5));
        cv.setPadding(padding, padding, padding, padding);

        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture, including ACTION_UP.
        cv.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    vibrate();
                    setColorCircleProgressView(ContextCompat.getColor(context, R.color.orange));
                    cv.setValue(0f);
                    // The fill goes from 0 to 100 over 1500 ms; holding for the whole time is what
                    // triggers the SOS.
                    cv.setValueAnimated(100f, 1500);
                    cv.animate()
                            .scaleX(1.3f)
                            .scaleY(1.3f)
                            .setDuration(100);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setColorCircleProgressView(ContextCompat.getColor(context, R.color.red));
                    // Resetting the value cuts the fill animation short, so releasing early, or a
                    // gesture the system cancels, never reaches 100 and sends nothing.
                    cv.setValue(0f);
                    cv.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(0);
                    break;

                default:
                    break;
            }

            return true;
        });

        // Send the SOS once the progress animation has fully completed
        cv.setOnAnimationStateChangedListener(state -> {
            // Only an idle state with the value at exactly 100 counts; a release resets the value
            // to 0, so the animation ends idle at 0 and nothing is sent.
            if (state == AnimationState.IDLE) {
                if (cv.getCurrentValue() == 100f) {
                    Intent intent = new Intent(ACTION_BADGE_SOS);
                    intent.putExtra("type", Sos.BADGE);
                    // setPackage keeps the broadcast inside this app, which the not-exported
                    // receiver in BroadcastSos relies on.
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            }
        });

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.addView(cv, params);
        }
    }

    public void setSize(int height, int width) {

    }

    public void remove() {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getParent() is null once the view is detached, so remove() can be called again, or
        // before show(), without throwing.
        if (windowManager != null && cv != null && cv.getParent() != null) {
            windowManager.removeView(cv);
        }
    }

    public void setAlpha(int alpha) {
        if (cv != null) {
            cv.setAlpha(alpha / 10f);
        }
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A 50 ms one-shot gives a short haptic tap on press; older versions use the plain
                // duration overload.
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(50);
            }
        }
    }

    /**
     * The same color goes to the fill, rim and both contours, so the badge shows as one solid
     * color: orange while held and red after release.
     */
    private void setColorCircleProgressView(int color) {
        cv.setFillCircleColor(color);
        cv.setRimColor(color);
        cv.setInnerContourColor(color);
        cv.setOuterContourColor(color);
    }
}
