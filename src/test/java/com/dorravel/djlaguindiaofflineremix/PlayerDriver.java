/*
 * Launches the player activity under Robolectric and lets ServiceHost run the services it starts
 * until the track list has rows, then prints each row as a numbered line. If the track system
 * property is set, it clicks that row, counting from 1. It then waits, as PlayerActivityTest does,
 * for an info dialog or a toast and prints which one appeared. Finally it destroys the activity
 * and the services.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host (not part of the test run; see the README): launches
 * the launcher activity, runs the services it starts, prints the tracks shown and, given
 * -Dtrack=N, taps track N and prints the dialog or toast that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerDriver {

    @Test
    public void run() throws Exception {
        ServiceHost host = new ServiceHost();
        ActivityController<Audioplayer_1593492682_a474f4c262> controller =
                Robolectric.buildActivity(Audioplayer_1593492682_a474f4c262.class).setup();
        RecyclerView tracks = controller.get().findViewById(R.id.tracks);
        host.runUntil(() -> tracks.getChildCount() > 0);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println((i + 1) + ". " + ((TextView) tracks.getChildAt(i)).getText());
        }
        // An unset or empty property skips the tap; a value that is not a number, or is outside 1
        // to the row count, throws.
        String track = System.getProperty("track", "");
        if (!track.isEmpty()) {
            tracks.getChildAt(Integer.parseInt(track) - 1).performClick();
            host.runUntil(() -> ShadowToast.getLatestToast() != null
                    || ShadowDialog.getLatestDialog() instanceof AlertDialog
                            && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // If the progress dialog is still the latest, the fetch ended in a toast rather than
            // an info dialog.
            if (dialog instanceof ProgressDialog) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            } else {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                System.out.println(shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        controller.destroy();
        host.destroyAll();
    }
}
