/*
 * Moves the bar's progress toward a target by one step per 40 ms tick on a Timer thread, then
 * stops the timer and calls the callback, which runs on that thread.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import net.alvolia.meetyou.ui.activities.LoadingActivity;

public class ProgressBar_Loading extends ProgressBar{

	public ProgressBar_Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressAutoMove(final int targetProgress, final LoadingActivity.progressGoFinish progressGoFinish){
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                setProgress(getProgress()+1);
                if(getProgress() >= targetProgress){
                    setProgress(targetProgress);
                    timer.cancel();
                    progressGoFinish.OnProgressGoFinish();
                }
                postInvalidate();
            }
        };

        // The first tick comes after 40 ms, so rising from 0 to a target of 50 takes 50 ticks,
        // about two seconds.
        timer.schedule(timerTask,40,40);
    }
}
