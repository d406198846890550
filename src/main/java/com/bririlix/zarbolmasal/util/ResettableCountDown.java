/*
 * Wraps an Android CountDownTimer so subclasses receive its ticks and its end through onTicked and
 * onFinished, and records whether the countdown has ended. The constructor only builds the timer;
 * start must be called to run it and cancel stops it.
 */
package com.bririlix.zarbolmasal.util;

import android.os.CountDownTimer;

public abstract class ResettableCountDown {
    private CountDownTimer timer;

    /**
     * Cleared whenever a timer is built and set only after onFinished has returned.
     */
    private boolean finished;

    public abstract void onFinished();

    public abstract void onTicked(long millisUntilFinished);

    public ResettableCountDown(long millisInFuture, long countDownInterval) {
        reset(millisInFuture, countDownInterval);
    }

    /**
     * Any earlier timer is cancelled before being replaced, so two timers never deliver callbacks
     * to this object at once.
     */
    private void reset(long millisInFuture, long countDownInterval) {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception ignored) {
            }
        }
        timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                ResettableCountDown.this.onTick(millisUntilFinished);
                ResettableCountDown.this.onTicked(millisUntilFinished);
            }
            @Override
            public void onFinish() {
                ResettableCountDown.this.onFinished();
                // Set after the callback, so isFinished() still reports false while onFinished
                // runs.
                finished = true;
            }
        };
        finished = false;
    }

    private void onTick(long millisUntilFinished) {
    }

    public void cancel() {
        // Cancelling does not set the finished flag, so a cancelled countdown still reports false.
        timer.cancel();
    }

    public void start() {
        timer.start();
    }

    public boolean isFinished() {
        return finished;
    }
}
