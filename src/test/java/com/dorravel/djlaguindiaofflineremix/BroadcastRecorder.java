/*
 * Collects the intents sent through LocalBroadcastManager for a fixed set of actions, so tests can
 * check what a service announced and in what order. The constructor registers at once, but
 * delivery happens only when the main looper is idled. actions() and last() idle it, so find()
 * sees only what one of them has already delivered. stop() unregisters through the application's
 * manager.
 */
package com.dorravel.djlaguindiaofflineremix;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of the given actions, in order. */
final class BroadcastRecorder extends BroadcastReceiver {
    /**
     * Filled by onReceive on the main looper, in delivery order; tests also index it directly.
     */
    final List<Intent> received = new ArrayList<Intent>();

    BroadcastRecorder(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void stop() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Delivers what is queued and returns the actions received so far. */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The first received broadcast of the action, or null. */
    Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    Intent last() {
        actions();
        // Throws IndexOutOfBoundsException when nothing has been received, because size() - 1 is
        // then -1.
        return received.get(received.size() - 1);
    }
}
