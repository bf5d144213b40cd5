/*
 * Stand-in for at.grabner.circleprogress.CircleProgressView (Circle-Progress-View library, not
 * served): a ring whose bar fills clockwise from the top by value / max value, around a filled
 * circle with a text in its centre, with the members this app calls. Layout attributes (cpv_*) are
 * declared in the app's res/values/attrs_circleprogress.xml.
 */
package at.grabner.circleprogress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.miverel.esafemepro.R;

public class CircleProgressView extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(float value);
    }

    public interface AnimationStateChangedListener {
        void onAnimationStateChanged(AnimationState state);
    }

    private float value = 0f;
    private float currentValue = 0f;
    private float maxValue = 100f;
    private String text;
    private TextMode textMode;

    private int barColor = 0xFF1E88E5;
    private int rimColor = 0xFFCCCCCC;
    private int fillColor = Color.TRANSPARENT;
    private int innerContourColor = Color.TRANSPARENT;
    private int outerContourColor = Color.TRANSPARENT;

    private OnProgressChangedListener onProgressChangedListener;
    private AnimationStateChangedListener animationStateChangedListener;
    private ValueAnimator animator;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only the bar, rim and fill colours and the text. The library also takes other cpv_
        // attributes from the layout, such as the value and the max value.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
            barColor = a.getColor(R.styleable.CircleProgressView_cpv_barColor, barColor);
            rimColor = a.getColor(R.styleable.CircleProgressView_cpv_rimColor, rimColor);
            fillColor = a.getColor(R.styleable.CircleProgressView_cpv_fillColor, fillColor);
            text = a.getString(R.styleable.CircleProgressView_cpv_text);
            a.recycle();
        }
    }

    /**
     * Stops a running animation, which then ends in IDLE at this value.
     */
    public void setValue(float value) {
        boolean wasAnimating = stopAnimation();
        this.value = value;
        setCurrentValue(value);
        if (wasAnimating) {
            setAnimationState(AnimationState.IDLE);
        }
    }

    /**
     * Moves from the current value to this one in the given ms: ANIMATING, then IDLE.
     */
    public void setValueAnimated(float value, long duration) {
        stopAnimation();
        this.value = value;
        final ValueAnimator a = ValueAnimator.ofFloat(currentValue, value);
        a.setDuration(duration);
        a.addUpdateListener(animation -> setCurrentValue((Float) animation.getAnimatedValue()));
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == a) {
                    animator = null;
                    setCurrentValue(CircleProgressView.this.value);
                    setAnimationState(AnimationState.IDLE);
                }
            }
        });
        animator = a;
        setAnimationState(AnimationState.ANIMATING);
        a.start();
    }

    public float getCurrentValue() {
        return currentValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        onProgressChangedListener = listener;
    }

    public void setOnAnimationStateChangedListener(AnimationStateChangedListener listener) {
        animationStateChangedListener = listener;
    }

    public void setFillCircleColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setRimColor(int color) {
        rimColor = color;
        invalidate();
    }

    public void setInnerContourColor(int color) {
        innerContourColor = color;
        invalidate();
    }

    public void setOuterContourColor(int color) {
        outerContourColor = color;
        invalidate();
    }

    private boolean stopAnimation() {
        if (animator == null) {
            return false;
        }
        ValueAnimator a = animator;
        animator = null;
        a.cancel();
        return true;
    }

    private void setCurrentValue(float value) {
        currentValue = value;
        if (onProgressChangedListener != null) {
            onProgressChangedListener.onProgressChanged(value);
        }
        invalidate();
    }

    private void setAnimationState(AnimationState state) {
        if (animationStateChangedListener != null) {
            animationStateChangedListener.onAnimationStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float ring = radius * 0.15f;
        float contour = Math.max(1f, radius * 0.02f);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(cx, cy, radius - ring, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setColor(rimColor);
        canvas.drawCircle(cx, cy, radius - ring / 2f, paint);
        if (maxValue > 0) {
            arc.set(cx - radius + ring / 2f, cy - radius + ring / 2f, cx + radius - ring / 2f, cy + radius - ring / 2f);
            paint.setColor(barColor);
            canvas.drawArc(arc, -90f, 360f * Math.max(0f, Math.min(1f, currentValue / maxValue)), false, paint);
        }

        paint.setStrokeWidth(contour);
        paint.setColor(outerContourColor);
        canvas.drawCircle(cx, cy, radius - contour / 2f, paint);
        paint.setColor(innerContourColor);
        canvas.drawCircle(cx, cy, radius - ring, paint);

        // Any text mode but VALUE, null included, draws the fixed text, whereas the library's
        // PERCENT mode draws the value as a percentage.
        String centre = textMode == TextMode.VALUE ? String.valueOf(Math.round(currentValue)) : text;
        if (centre != null && !centre.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(barColor);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text size is fixed at 0.6 of the radius here; the library can size the text to
            // fit the inner circle.
            paint.setTextSize(radius * 0.6f);
            canvas.drawText(centre, cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }
}
