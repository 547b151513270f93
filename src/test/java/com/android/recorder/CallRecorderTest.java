/*
 * Drives the CallRecorder service in Robolectric through its ICallRecorder binder, checking
 * recording, refusals, notifications, the CallRecordDialog and binder permissions. Every test
 * starts from setUp: an emptied CallRecord folder on mounted external storage, RECORD_AUDIO
 * granted, and a StubRadio GSM phone with one active call registered with CallManager. The service
 * is then created and bound. Call-state changes go through set, which reports them on the radio
 * and then idles the main looper so that CallManager's messages reach the service. The dialog is
 * opened through the notification's content intent. Its buttons reach the service as a
 * started-service intent that press delivers by hand.
 */
package com.android.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.storage.StorageManager;
import android.widget.TextView;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.PhoneConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderTest {
    /**
     * Granted in setUp and denied in the last test, where every transaction code must then be
     * refused.
     */
    private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    /**
     * Absolute, so that paths built from it compare equal to the output path the recorder reports.
     */
    private static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    /**
     * The folder the service records into; tests read it through files(), and some fill it or turn
     * it into a plain file beforehand.
     */
    private static final File DIR = new File(SDCARD, "CallRecord");

    private Application app;
    private StubRadio radio;
    private ServiceController<CallRecorder> controller;
    /**
     * Kept besides recorder so that tests can also call transact directly, as another process
     * would.
     */
    private IBinder binder;
    private ICallRecorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Empties the folder first, since File.delete fails on a non-empty directory; the same
        // delete also removes DIR when a test left it as a plain file.
        for (File f : files()) {
            f.delete();
        }
        DIR.delete();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 free blocks lie far above the 50,000,000-byte reserve the recorder keeps, so
        // starts succeed unless a test lowers this.
        ShadowStatFs.registerStats(SDCARD, 100000, 100000, 100000);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // A GSM phone whose foreground call is active with one connection, the state in which
        // isEnabled is expected to be true.
        radio = new StubRadio(PhoneConstants.PHONE_TYPE_GSM);
        set(radio.foreground, Call.State.ACTIVE, 1);
        controller = Robolectric.buildService(CallRecorder.class).create();
        binder = controller.get().onBind(new Intent(app, CallRecorder.class));
        // queryLocalInterface returns the in-process object, so calls on recorder run directly,
        // while call() below goes through transact and its token.
        recorder = (ICallRecorder) binder.queryLocalInterface(ICallRecorder.DESCRIPTOR);
    }

    @After
    public void tearDown() {
        // The phone is unregistered because CallManager is a single instance that outlives each
        // test.
        controller.destroy();
        radio.unregister();
    }

    /** The radio reports the change, and CallManager passes it on. */
    private void set(Call call, Call.State state, int connections) {
        radio.set(call, state, connections);
        idle();
    }

    private static void idle() {
        // Runs every message queued on the main looper, so handler work posted by CallManager, the
        // service or the dialog happens before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File[] files() {
        File[] files = DIR.listFiles();
        // listFiles gives null when the folder is absent, as right after setUp.
        return files == null ? new File[0] : files;
    }

    private ShadowMediaRecorder mediaRecorder() {
        // Reads the service's private mRecorder field by reflection and wraps it in its shadow, to
        // see the settings the service gave the recorder.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(controller.get(), "mRecorder"));
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE)).getAllNotifications();
        // The first posted notification, or null when the service has none, as after a stop.
        return all.isEmpty() ? null : all.get(0);
    }

    private String saved(File file) {
        // The toast text expected after a save, naming the file under Phone storage/CallRecord.
        return app.getString(R.string.message_success, "Phone storage/CallRecord/" + file.getName());
    }

    private ActivityController<CallRecordDialog> openDialogFromNotification() throws Exception {
        // Sends the content intent as a tap would; the activity it starts is only recorded, so it
        // is built here from that intent.
        notification().contentIntent.send();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallRecordDialog.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CallRecordDialog.class, started).setup();
    }

    private void press(ActivityController<CallRecordDialog> dialog, int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        // Either button must finish the dialog activity.
        assertTrue(dialog.get().isFinishing());
        // The choice travels as a started-service intent that Robolectric records without running,
        // so startCommand delivers it to the service.
        Intent choice = shadowOf(app).getNextStartedService();
        controller.withIntent(choice).startCommand(0, 1);
        idle();
    }

    @Test
    public void startRecordsTheVoiceCallAsAmrIntoADatedFile() throws Exception {
        recorder.startInCallRecorder();
        idle();

        assertTrue(recorder.isRecording());
        File[] files = files();
        assertEquals(1, files.length);
        // The name is the start time as yyyyMMdd_HHmmss plus .amr.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{8}_\\d{6}\\.amr"));
        ShadowMediaRecorder shadow = mediaRecorder();
        assertEquals(files[0].getAbsolutePath(), shadow.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, shadow.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
        // The maximum size is free space minus a 50,000,000-byte reserve: with 4096-byte blocks,
        // 100000 blocks give 409,600,000 - 50,000,000 = 359,600,000 bytes.
        assertEquals(100000L * ShadowStatFs.BLOCK_SIZE - 50000000L, shadow.getMaxFileSize());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals("00:00", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void refusalsComeInOrderAndLeaveNothing() throws Exception {
        set(radio.foreground, Call.State.IDLE, 0);
        // All four refusal causes are set up at once and then removed one at a time, so each toast
        // shows which check comes first: the call, then mounted storage, then free space, then the
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // 4,224 bytes below the reserve.
        ShadowStatFs.registerStats(SDCARD, 100000, 12206, 12206); // 49,995,776 bytes free
        assertTrue(DIR.createNewFile()); // the folder can't be made
        refused(R.string.message_not_incall);
        set(radio.foreground, Call.State.ACTIVE, 1);
        refused(R.string.message_no_sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        refused(R.string.message_sdcard_full);
        // 3,968 bytes over the reserve, so the free-space check passes and only the blocked folder
        // is left.
        ShadowStatFs.registerStats(SDCARD, 100000, 12208, 12208); // 50,003,968 bytes free
        refused(R.string.message_internal_error);
        // No refusal removed or replaced the blocking file, so nothing was created.
        assertTrue(DIR.isFile());
    }

    private void refused(int message) throws Exception {
        // Each refusal must show its message as the latest toast and leave recording off.
        recorder.startOrShowRecord();
        idle();
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.isRecording());
    }

    @Implements(MediaRecorder.class)
    public static class FailingMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("no audio");
        }
    }

    @Test
    @Config(shadows = FailingMediaRecorder.class)
    public void aFailingRecorderReportsAnInternalErrorAndRemovesTheFile() throws Exception {
        recorder.startInCallRecorder();
        idle();

        assertEquals(app.getString(R.string.message_internal_error), ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.isRecording());
        // The output file created for the start must be deleted again, and no notification may
        // remain.
        assertEquals(0, files().length);
        assertNull(notification());
    }

    @Test
    public void aNameClashGetsACountBeforeTheExtension() throws Exception {
        DIR.mkdirs();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        long now = System.currentTimeMillis();
        // Marks three consecutive seconds from now as taken, in both the plain and the (1) form.
        // Whichever of those seconds the service's own timestamp falls in, the next free name is
        // base(2).amr.
        for (long t = now; t < now + 3000; t += 1000) {
            String base = format.format(new Date(t));
            new File(DIR, base + ".amr").createNewFile();
            new File(DIR, base + "(1).amr").createNewFile();
        }
        recorder.startInCallRecorder();
        // Read without idling, so the file name is already set when startInCallRecorder returns.
        assertTrue(new File(mediaRecorder().getOutputPath()).getName().matches("\\d{8}_\\d{6}\\(2\\)\\.amr"));
    }

    @Test
    public void enabledFollowsTheCallState() throws Exception {
        // In the cases below, true comes only with an active foreground call on a GSM or CDMA
        // phone and nothing ringing.
        assertTrue(recorder.isEnabled());
        set(radio.foreground, Call.State.DIALING, 1);
        assertFalse("GSM dialing", recorder.isEnabled());
        set(radio.foreground, Call.State.ACTIVE, 1);
        set(radio.ringing, Call.State.WAITING, 1);
        assertFalse("ringing", recorder.isEnabled());
        set(radio.ringing, Call.State.IDLE, 0);
        set(radio.foreground, Call.State.IDLE, 0);
        assertFalse("no call", recorder.isEnabled());
        // Each new StubRadio registers another phone with CallManager, so the old one is
        // unregistered first.
        radio.unregister();

        radio = new StubRadio(PhoneConstants.PHONE_TYPE_SIP);
        set(radio.foreground, Call.State.ACTIVE, 1);
        assertFalse("SIP", recorder.isEnabled());
        radio.unregister();

        radio = new StubRadio(PhoneConstants.PHONE_TYPE_CDMA);
        set(radio.foreground, Call.State.DIALING, 1);
        assertFalse("CDMA dialing", recorder.isEnabled());
        set(radio.foreground, Call.State.ACTIVE, 1);
        assertTrue("CDMA", recorder.isEnabled());
        set(radio.foreground, Call.State.ALERTING, 2);
        // Two connections don't change the rule: an alerting call is refused and an active one is
        // accepted.
        assertFalse("several connections, dialing", recorder.isEnabled());
        set(radio.foreground, Call.State.ACTIVE, 2);
        assertTrue("several connections", recorder.isEnabled());
        recorder.startInCallRecorder();
        assertTrue(recorder.isRecording());
        set(radio.foreground, Call.State.ACTIVE, 2); // any change now stops it
        assertFalse(recorder.isRecording());
    }

    @Test
    public void theOngoingNotificationShowsTheElapsedTimeUntilStop() throws Exception {
        recorder.startInCallRecorder();
        // The real sleep and the looper advance together let at least a second pass and the timer
        // tick run; the pattern allows 1 to 3 seconds of slack.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Notification n = notification();
        assertEquals(app.getString(R.string.message_recording), n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).matches("00:0[1-3]"));
        // FLAG_NO_CLEAR keeps the user from clearing the notification while recording.
        assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
        recorder.stopInCallRecorder();
        idle();
        // Stopping removes the notification.
        assertNull(notification());
    }

    @Test
    public void theDialogFollowsTheTimerAndBackLeavesTheRecordingGoing() throws Exception {
        recorder.startOrShowRecord();
        idle();
        ActivityController<CallRecordDialog> dialog = openDialogFromNotification();
        // The time view of the dialog's layout, which follows the same tick as the notification
        // text.
        TextView time = ShadowAlertDialog.getLatestDialog().findViewById(R.id.time);
        assertEquals("00:00", time.getText().toString());
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(time.getText().toString().equals("00:00"));
        // After the tick both show the same elapsed text.
        assertEquals(notification().extras.getString(Notification.EXTRA_TEXT), time.getText().toString());

        // cancel is what the back key does to a cancelable AlertDialog; it finishes the activity
        // but must not stop recording.
        ShadowAlertDialog.getLatestDialog().cancel();
        idle();
        assertTrue(dialog.get().isFinishing());
        assertTrue(recorder.isRecording());

        recorder.startOrShowRecord(); // while recording, it shows the dialog again
        idle();
        // Built from the recorded start so the test holds this dialog when recording stops.
        dialog = Robolectric.buildActivity(CallRecordDialog.class, shadowOf(app).getNextStartedActivity()).setup();
        recorder.stopInCallRecorder();
        idle();
        assertTrue("closes when recording stops", dialog.get().isFinishing());
    }

    @Test
    public void saveKeepsTheFileAndDiscardDeletesIt() throws Exception {
        recorder.startInCallRecorder();
        idle();
        File file = files()[0];
        // BUTTON_POSITIVE saves: the service stops, keeps the file and toasts its path.
        press(openDialogFromNotification(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(recorder.isRecording());
        assertTrue(file.exists());
        assertEquals(saved(file), ShadowToast.getTextOfLatestToast());

        recorder.startInCallRecorder();
        idle();
        // Taken from the recorder because files() now also holds the first recording.
        File second = new File(mediaRecorder().getOutputPath());
        press(openDialogFromNotification(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(recorder.isRecording());
        assertFalse(second.exists());
        // Still one toast, the save above: discarding deletes the file and adds no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void stopFromTheInCallScreenKeepsTheFileAndAsksTheScanner() throws Exception {
        recorder.startInCallRecorder();
        // Read without idling, so the file exists as soon as the start call returns.
        File file = files()[0];
        recorder.stopInCallRecorder();
        idle();

        assertFalse(recorder.isRecording());
        assertTrue(file.exists());
        assertEquals(saved(file), ShadowToast.getTextOfLatestToast());
        boolean scanned = false;
        // The saved file must also be announced to the media scanner by a scan broadcast carrying
        // its file Uri.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData());
        }
        assertTrue(scanned);
    }

    @Implements(MediaRecorder.class)
    public static class SilentMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed"); // as when no audio has come in yet
        }
    }

    @Test
    @Config(shadows = SilentMediaRecorder.class)
    public void aStopBeforeAnyAudioStillEndsTheRecording() throws Exception {
        recorder.startInCallRecorder();
        recorder.stopInCallRecorder();
        idle();

        // The throw from stop must not leave the service recording or its notification showing.
        assertFalse(recorder.isRecording());
        assertNull(notification());
    }

    @Test
    public void recordingStopsByItselfKeepingTheFile() throws Exception {
        // Four automatic stops in turn: the call disconnects, the call is held, external storage
        // goes away, and the size limit is reached; each one keeps its file.
        recorder.startInCallRecorder();
        set(radio.foreground, Call.State.DISCONNECTED, 1);
        assertFalse("call ended", recorder.isRecording());
        // An automatic stop toasts the save too.
        assertEquals(saved(files()[0]), ShadowToast.getTextOfLatestToast());

        set(radio.foreground, Call.State.ACTIVE, 1);
        recorder.startInCallRecorder();
        set(radio.background, Call.State.HOLDING, 1);
        assertFalse("held call", recorder.isRecording());
        set(radio.background, Call.State.IDLE, 0);

        recorder.startInCallRecorder();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // as the storage service tells each listener's delegate
        List<?> delegates = ReflectionHelpers.getField(app.getSystemService(StorageManager.class), "mDelegates");
        for (Object delegate : delegates) {
            ReflectionHelpers.callInstanceMethod(delegate, "onStorageStateChanged", from(String.class, SDCARD.getPath()),
                    from(String.class, Environment.MEDIA_MOUNTED), from(String.class, Environment.MEDIA_REMOVED));
        }
        idle();
        assertFalse("storage removed", recorder.isRecording());
        // Mounted again so that the next start is not refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        recorder.startInCallRecorder();
        // Cleared so that the count below holds only the toasts from the size-limit stop.
        ShadowToast.reset();
        ShadowMediaRecorder shadow = mediaRecorder();
        // Calls the info listener the service registered on the recorder, with the code the
        // recorder sends when the maximum file size set at start is reached.
        shadow.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        idle();
        assertFalse("size limit", recorder.isRecording());
        // Two toasts: storage full, then the save message for the file.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_sdcard_full)));
        assertEquals(saved(new File(shadow.getOutputPath())), ShadowToast.getTextOfLatestToast());
        // One file from each of the four recordings, all kept.
        assertEquals(4, files().length);
    }

    @Test
    public void otherProcessesCallThroughTransactWithTheToken() throws Exception {
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION needs no token and replies with the descriptor string.
        assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        reply.setDataPosition(0);
        assertEquals(ICallRecorder.DESCRIPTOR, reply.readString());

        // Booleans come back as an int, 1 for true.
        assertEquals(1, call(ICallRecorder.TRANSACTION_isEnabled).readInt());
        call(ICallRecorder.TRANSACTION_startInCallRecorder);
        assertEquals(1, call(ICallRecorder.TRANSACTION_isRecording).readInt());
        call(ICallRecorder.TRANSACTION_startOrShowRecord);
        idle();
        assertEquals(CallRecordDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        call(ICallRecorder.TRANSACTION_stopInCallRecorder);
        assertFalse(recorder.isRecording());

        // An unknown code makes transact return false rather than throw.
        assertFalse("unknown code", binder.transact(IBinder.FIRST_CALL_TRANSACTION + 5, Parcel.obtain(), Parcel.obtain(), 0));
        // The SecurityException for a wrong token travels back in the reply, and readException
        // rethrows it here.
        try {
            call(ICallRecorder.TRANSACTION_startInCallRecorder, "com.example.Other");
            fail("a wrong token is refused");
        } catch (SecurityException expected) {
        }
        // The refused call started nothing.
        assertFalse(recorder.isRecording());
    }

    private Parcel call(int code) throws Exception {
        return call(code, ICallRecorder.DESCRIPTOR);
    }

    /** As a caller in another process: its exception comes back in the reply. */
    private Parcel call(int code, String token) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The service checks this token before it runs the call.
        data.writeInterfaceToken(token);
        assertTrue(binder.transact(code, data, reply, 0));
        // Rewinds to read from the start; readException rethrows an exception that the service
        // wrote into the reply, or returns when there was none.
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    @Test
    public void aCallerWithoutRecordAudioIsRefused() throws Exception {
        // Without RECORD_AUDIO, every transaction code, the reading ones included, must be refused
        // with SecurityException.
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        int[] codes = {ICallRecorder.TRANSACTION_isRecording, ICallRecorder.TRANSACTION_startOrShowRecord,
            ICallRecorder.TRANSACTION_isEnabled, ICallRecorder.TRANSACTION_startInCallRecorder,
            ICallRecorder.TRANSACTION_stopInCallRecorder};
        for (int code : codes) {
            try {
                call(code);
                fail("code " + code);
            } catch (SecurityException expected) {
            }
        }
        // None of the refused calls created a file.
        assertEquals(0, files().length);
    }
}
