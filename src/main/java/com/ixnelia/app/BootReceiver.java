/*
 * On any received broadcast, reschedules the poll job and, if a token is stored, runs Poll.run
 * once on a background thread.
 */
package com.ixnelia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reschedules polling after a broadcast and, when signed in, polls once right away.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override public void onReceive(final Context context, final Intent intent) {
        PollJob.ensureScheduled(context);

        if (App.token(context) == null) return; // signed out: nothing to catch up
        final Context ctx = context.getApplicationContext();
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block calls
        // finish even if the poll throws.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try { Poll.run(ctx); } finally { pending.finish(); }
        }).start();
    }
}
