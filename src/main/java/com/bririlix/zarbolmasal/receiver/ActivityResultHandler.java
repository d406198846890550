/*
 * Holds one ResultListener reference, replaced on each registerResultListener call, and declares
 * two empty nested callback interfaces for activity-result handling.
 */
package com.bririlix.zarbolmasal.receiver;

import android.content.Intent;

public class ActivityResultHandler {

    /**
     * Set only through registerResultListener; a later call replaces the earlier listener, and
     * null is accepted.
     */
    private ResultListener resultListener;

    public void registerResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void release() {
        throw null;
    }

    public boolean handleActivityResult(final int requestCode, final int resultCode,
                                        final Intent data) {
        throw null;
    }

    public interface ResultCallback {
    }

    public interface ResultListener {
    }
}
