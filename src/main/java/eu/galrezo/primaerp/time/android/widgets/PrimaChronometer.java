/*
 * Keeps a TextView showing the time elapsed since startTime by reposting the tick Runnable to its
 * own queue once a second while running is true. start, pause and stop flip that flag and the
 * pending callback. Detaching from the window drops the callback, and attaching restores it.
 */
package eu.galrezo.primaerp.time.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time elapsed since a wall-clock start (epoch ms) as H:MM:SS, ticking each second
 * while started.
 */
public class PrimaChronometer extends TextView {

    private long startTime = System.currentTimeMillis();
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                updateText();
                postDelayed(this, 1000);
            }
        }
    };

    public PrimaChronometer(Context context) {
        super(context);
    }

    public PrimaChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrimaChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        updateText();
    }

    public void start() {
        // Removing any pending tick first keeps repeated start calls from queuing two loops that
        // would tick twice a second.
        removeCallbacks(tick);
        running = true;
        tick.run();
    }

    /**
     * Freezes the display at the time elapsed so far (a paused stopwatch).
     */
    public void pause() {
        stop();
        updateText();
    }

    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // running stays true here, so onAttachedToWindow resumes the ticks.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            start();
        }
    }

    private void updateText() {
        // A start in the future shows 0:00:00, and hours are not capped at 24. For example, 3 725
        // s gives 1:02:05.
        long seconds = Math.max(0, (System.currentTimeMillis() - startTime) / 1000);
        setText(String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60));
    }
}
