/*
 * Walks one recorded call from start to save in Robolectric and prints what the user would see,
 * asserting nothing. It prepares mounted storage with plenty of space, grants RECORD_AUDIO and
 * registers a StubRadio GSM phone with an active call. It then creates and binds CallRecorder.
 * Recording starts through startOrShowRecord. After three seconds, the notification and the dialog
 * it opens show the elapsed time, the positive button saves, and the resulting toast and files are
 * printed.
 */
package com.android.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.PhoneConstants;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The start: plays the phone's in-call screen and the user during one recorded call. */
@RunWith(RobolectricTestRunner.class)
public class InCallExample {
    @Test
    public void recordACall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        File sdcard = new File("target/sdcard").getAbsoluteFile();
        File dir = new File(sdcard, "CallRecord");
        // Clears the CallRecord folder by hand; a missing folder leaves nothing to clear.
        for (File f : dir.exists() ? dir.listFiles() : new File[0]) {
            f.delete(); // what an earlier run left
        }
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A million free blocks, far above the recorder's free-space reserve, so the start is not
        // refused.
        ShadowStatFs.registerStats(sdcard, 1000000, 1000000, 1000000);
        StubRadio radio = new StubRadio(PhoneConstants.PHONE_TYPE_GSM);
        // An active foreground call with one connection, which the recorder needs before it will
        // start.
        radio.set(radio.foreground, Call.State.ACTIVE, 1);
        ServiceController<CallRecorder> service = Robolectric.buildService(CallRecorder.class).create();
        ICallRecorder recorder = (ICallRecorder) service.get().onBind(new Intent(app, CallRecorder.class))
                .queryLocalInterface(ICallRecorder.DESCRIPTOR);
        try {
            recorder.startOrShowRecord();
            // Real time and looper time both move on by three seconds, so the timer text has
            // advanced before it is printed.
            Thread.sleep(3000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Notification n = shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE))
                    .getAllNotifications().get(0);
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " " + n.extras.getString(Notification.EXTRA_TEXT));

            // The tap starts the dialog activity, which Robolectric only records; it is then built
            // from that intent.
            n.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            Robolectric.buildActivity(CallRecordDialog.class, shadowOf(app).getNextStartedActivity()).setup();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.time)).getText());
            // Save: the dialog hands the choice to the service as a started-service intent, which
            // Robolectric only records, so startCommand delivers it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            for (File f : dir.listFiles()) {
                System.out.println("Saved: " + f);
            }
        } finally {
            // Runs even when a step throws, so neither the service nor the phone registered with
            // CallManager outlives the test.
            service.destroy();
            radio.unregister();
        }
    }
}
