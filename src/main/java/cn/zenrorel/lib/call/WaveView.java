/*
 * Draws rings that grow outward from the centre and fade, as a sound-wave effect. Each Wave owns
 * an ObjectAnimator that drives its percent linearly from 0 to 1 over mWaveDuration. Each
 * setPercent call redraws the view, and once a wave passes the interval fraction it adds the next
 * wave, so while running a new ring begins every mWaveIntervalTime. onDraw maps each wave's
 * percent to a radius between mCenterRadius and mMaxRadius and to an alpha fading from 255 to 0.
 * The constructor starts the effect and detaching from the window stops it.
 */
package cn.zenrorel.lib.call;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * 音波效果 view
 */
public class WaveView extends View {

    private final Paint mPaint = new Paint();
    private final List<Wave> mWaves = new ArrayList<>();

    private int mWaveColor;
    /**
     * With these values, each wave spawns its successor one third of the way through, so about
     * three rings are on screen at once.
     */
    private long mWaveIntervalTime = 1000;
    private long mWaveDuration = 3000;
    private boolean mRunning = false;

    private int mCenterRadius = CallUtils.dp2px(44);
    private int mMaxRadius = CallUtils.dp2px(74);
    private int mWaveWidth = CallUtils.dp2px(6);

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Animation begins as soon as the view is constructed and stops when it leaves its window.
        start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outer radius grows to half the smaller side when that is larger and never shrinks.
        // For example, a 200 by 300 pixel view gives 100, which is used only if it exceeds the
        // current maximum.
        int max = (int) (Math.min(w, h) / 2f);
        if (max > mMaxRadius) {
            mMaxRadius = max;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Wave wave : mWaves) {
            // Paint settings are applied for each wave because each ring has its own alpha.
            mPaint.setColor(mWaveColor);
            mPaint.setAlpha(wave.getAlpha());
            mPaint.setStrokeWidth(mWaveWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            canvas.drawCircle(cx, cy, wave.getCurrentRadius(), mPaint);
        }
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            // Only one wave is added here; later waves come from the chain in setPercent. A second
            // start() while running does nothing.
            mWaves.add(new Wave());
        }
    }

    public void stop() {
        // Cleared before cancelling, so the end callbacks fired by cancel() skip the removal and
        // the list is not modified while this loop iterates it. The cancelled waves are then
        // dropped, so a later start() draws no frozen ring.
        mRunning = false;
        for (Wave wave : mWaves) {
            wave.cancel();
        }
        mWaves.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    public void setWaveColor(int waveColor) {
        mWaveColor = waveColor;
    }

    class Wave {
        private float percent;
        private ObjectAnimator mAnimator;
        private boolean hasCreateNewWave = false;

        public Wave() {
            // ObjectAnimator finds the "percent" property through setPercent and getPercent, so
            // renaming those methods would stop the animation.
            mAnimator = ObjectAnimator.ofFloat(this, "percent", 0f, 1f);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setDuration(mWaveDuration);
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Removal happens only while running; during stop() the whole list is cleared
                    // instead.
                    if (mRunning) {
                        mWaves.remove(Wave.this);
                    }
                }
            });
            mAnimator.start();
        }

        public float getPercent() {
            return percent;
        }

        public void setPercent(float percent) {
            this.percent = percent;
            // For example, 1000 / 3000 gives 0.333, so at about one second in, this wave adds
            // exactly one successor; hasCreateNewWave blocks any more.
            if (mRunning && percent >= (mWaveIntervalTime / (float) mWaveDuration) && !hasCreateNewWave) {
                hasCreateNewWave = true;
                mWaves.add(new Wave());
            }
            invalidate();
        }

        public void cancel() {
            mAnimator.cancel();
        }

        public int getAlpha() {
            // Fades linearly, for example percent 0.5 gives alpha 127.
            return (int) ((1.0f - percent) * 255);
        }

        public float getCurrentRadius() {
            // For example, with a centre radius of 88 and a maximum of 148, percent 0.5 gives 88 +
            // 0.5 × 60 = 118.
            return mCenterRadius + percent * (mMaxRadius - mCenterRadius);
        }
    }
}
