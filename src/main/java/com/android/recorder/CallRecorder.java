/*
 * Records voice-call audio into an AMR file on external storage, driven by clients bound through
 * the ICallRecorder binder. A non-null mRecorder means a recording is running, and each start,
 * stop and query path checks that. While recording, recordHandler posts a timer tick every second;
 * its broadcast refreshes the ongoing notification and any open CallRecordDialog. Stopping
 * broadcasts ACTION_RECORDING_STOP, which cancels the notification and closes the dialog.
 * Call-state changes, storage unmounts and the size limit end the recording and keep it. Results
 * reach the user as toasts through EVENT_SHOW_RESULT messages.
 */
package com.android.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneConstants;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CallRecorder extends Service {
    /**
     * Handled in onStartCommand and sent by the dialog's buttons: accept keeps the file, discard
     * deletes it.
     */
    public static final String ACTION_ACCEPT_RECORD = "com.qualcomm.action.ACCEPT_RECORD";
    public static final String ACTION_DISCARD_RECORD = "com.qualcomm.action.DISCARD_RECORD";
    /**
     * Carried by the notification's PendingIntent and received by recordStateReceiver, which opens
     * the dialog.
     */
    private static final String ACTION_SHOW_RECORDING_TIMER_DIALOG = "com.qualcomm.action.RECORD_SHOW_TIMER";
    /**
     * Sent by this service itself; both recordStateReceiver and CallRecordDialog listen for it and
     * for ACTION_RECORDING_STOP.
     */
    public static final String ACTION_RECORDING_TIMER_CHANGED = "com.android.action.RECORD_TIME_CHANGED";
    public static final String ACTION_RECORDING_STOP = "com.android.action.RECORD_STOP";

    /**
     * What codes for recordHandler messages.
     */
    private final static int EVENT_UPDATE_TIMER = 1;
    private final static int EVENT_SHOW_RESULT = 2;
    private final static int EVENT_PHONE_STATE_CHANGED = 3; 
    // so you can change phone record storage path
    private final static String RECORD_FILE_DIRECTORY = Environment.getExternalStorageDirectory()+File.separator+"CallRecord";

    /**
     * Passed as msg.obj with EVENT_SHOW_RESULT and turned into toast text by onResultCode.
     */
    public static final int ERRCODE_SDCARD_NOT_EXIST = 1;
    public static final int ERRCODE_RECORD_STARTED = 2;
    public static final int ERRCODE_INTERNAL_ERROR = 3;
    public static final int ERRCODE_NOT_INCALL = 4;
    public static final int ERRCODE_SUCCESS = 5;
    public static final int ERRCODE_SDCARD_FULL = 6;
    
    /**
     * Set by startTimer; it is the base for getTimerStr and the notification timestamp.
     */
    private long startTime;
    private CallManager mCM = CallManager.getInstance();

    /**
     * Non-null exactly from the start of initAndStartRecorder's setup until stop() releases it.
     */
    private MediaRecorder mRecorder;
    /**
     * Kept after stop so the success toast can show its path; only delete() clears it.
     */
    private File mSampleFile;
    private StorageManager storageManager;
    private NotificationManager notificationManager;

    /**
     * Rounds down to whole seconds: 125000 ms elapsed gives 125 s, so 2 minutes and 5 seconds,
     * "02:05".
     */
    private String getTimerStr(){
        /// Calculate elapsed time
        long now = System.currentTimeMillis();
        // The elapsed seconds since the start time
        long seconds = (now - startTime) / 1000;
        // Calculate and report minutes and seconds to the nearest second.
        long minutes = seconds / 60;
        seconds = seconds % 60;

        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * The service listens to its own broadcasts: each tick replaces the notification text, a stop
     * removes it, and a notification tap opens the dialog.
     */
    private BroadcastReceiver recordStateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (ACTION_RECORDING_TIMER_CHANGED.equals(intent.getAction())) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                notifyNotification(text);
            }else if(ACTION_RECORDING_STOP.equals(intent.getAction())){
                cancelNotification();
            }else if(ACTION_SHOW_RECORDING_TIMER_DIALOG.equals(intent.getAction())){
                notifyRecordDialog();
            }
        }
    };

    private StorageEventListener mStorageEventListener = new StorageEventListener() {
        @Override
        public void onStorageStateChanged(String path, String oldState, String newState) {
            // accept() does nothing when no recording is running, so this only ends an active one
            // once the external storage is no longer mounted.
            if (isEnabled(true) && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                accept();
            }
        }
    };

    /**
     * Created with no explicit Looper, so messages run on the looper of the thread that constructs
     * the service.
     */
    private Handler recordHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_PHONE_STATE_CHANGED:
                        // isEnabled(false) is stricter than the check used to start: for example,
                        // while recording with an active background call it returns false, so the
                        // recording is ended and kept.
                        if (!isEnabled(false)) {
                            //phone state change, not ringing or offhook state, accept it.
                            accept();
                        }
                    break;
                case EVENT_UPDATE_TIMER:
                    notifyTimer();
                    // The tick reschedules itself; only stop() breaks the chain by removing
                    // pending EVENT_UPDATE_TIMER messages.
                    sendEmptyMessageDelayed(EVENT_UPDATE_TIMER, 1000);
                    break;
                case EVENT_SHOW_RESULT:
                    // obj holds the boxed int given to obtainMessage.
                    onResultCode((Integer)msg.obj);
                    break;
               
            }
        }
    };

    private class myMediaRecorderInfoListener implements MediaRecorder.OnInfoListener{
        public void onInfo(MediaRecorder mr, int what, int extra) {
            
            // Only the size limit is handled; it comes from setMaxFileSize in
            // initAndStartRecorder.
            if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){                
                // storage limit reached: report it and keep what was recorded
                recordHandler.obtainMessage(EVENT_SHOW_RESULT, ERRCODE_SDCARD_FULL).sendToTarget();  
                accept();                
            }
        }       
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
        // Every registration here is undone in onDestroy.
        storageManager.registerListener(mStorageEventListener);
        // Each precise call-state change arrives at recordHandler as EVENT_PHONE_STATE_CHANGED.
        mCM.registerForPreciseCallStateChanged(recordHandler, EVENT_PHONE_STATE_CHANGED, null);
        IntentFilter filter = new IntentFilter(ACTION_RECORDING_TIMER_CHANGED);
        filter.addAction(ACTION_RECORDING_STOP);
        filter.addAction(ACTION_SHOW_RECORDING_TIMER_DIALOG);
        registerReceiver(recordStateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recording still going is ended and kept; the stop broadcast would come too late for
        // the receiver, so the notification is cancelled here.
        stop();
        cancelNotification();
        storageManager.unregisterListener(mStorageEventListener);
        mCM.unregisterForPreciseCallStateChanged(recordHandler);
        unregisterReceiver(recordStateReceiver);
    }

    /**
     * 创建录音文件
     * @throws IOException
     */
    private void createFileByDate() throws IOException {
        // The base name is the current time to the second in the yyyyMMdd_HHmmss pattern, with an
        // .amr extension.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileBaseName = sdf.format(cal.getTime());
        String fileExtension = ".amr";
        File sampleFile = new File(RECORD_FILE_DIRECTORY, fileBaseName+fileExtension);

        File dir = sampleFile.getParentFile();
        // Creates the CallRecord directory on first use; failure to make it aborts with
        // IOException.
        if(!dir.exists() && !dir.mkdirs()){
            throw new IOException("can not create directory:"+sampleFile.getParent());
        }
        //如果文件重名，命名为20111227_224512(1).amr
        //如果文件又重复，增加计数。
        int count = 1;
        // If name.amr exists, name(1).amr is tried, then name(2).amr, and so on until a free name
        // is found.
        while(sampleFile.exists()){
            sampleFile = new File(RECORD_FILE_DIRECTORY, fileBaseName+"("+count+")"+fileExtension);
            count++;
        }
        // createNewFile returns false if the file appeared after the exists check, which is
        // reported as an IOException.
        if(!sampleFile.createNewFile()){
            throw new IOException("can not create sample file:"+sampleFile.getPath());
        }
        //创建文件成功，进行修改mSampleFile
        mSampleFile = sampleFile;
    }

    private void notifyTimer() {
 
        // Carries the current mm:ss text; receivers use it as the display value.
        Intent intent = new Intent(ACTION_RECORDING_TIMER_CHANGED);
        intent.putExtra(Intent.EXTRA_TEXT, getTimerStr());
        sendBroadcast(intent);
    }

    private void notifyStop(){
        Intent intent = new Intent(ACTION_RECORDING_STOP);   
        sendBroadcast(intent);
    }

    private void notifyRecordDialog(){
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses a
        // dialog already on top of the stack.
        Intent intent = new Intent(this, CallRecordDialog.class);
        intent.putExtra(Intent.EXTRA_TEXT, getTimerStr());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    private void notifyNotification(String text) {
        Intent activity = new Intent(ACTION_SHOW_RECORDING_TIMER_DIALOG);        
        // The notification tap sends the private show-dialog broadcast rather than starting the
        // activity directly.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, activity, 0);

        Notification n = new Notification(R.drawable.call_recorder,
                getString(R.string.message_recording), startTime);
        // FLAG_NO_CLEAR keeps the user from dismissing it while recording.
        n.flags = Notification.FLAG_NO_CLEAR;
        n.setLatestEventInfo(this, getString(R.string.message_recording),
                text, contentIntent);
        // Id 0 is reused, so each tick replaces the same notification and cancelNotification
        // removes it.
        notificationManager.notify(0, n);
    }

    private void cancelNotification() {
        notificationManager.cancel(0);
    }

    private boolean isRecording() {
        return mRecorder != null;
    }

    private void checkRecordingPermission() {
        // Throws SecurityException if the caller lacks RECORD_AUDIO; every binder method runs this
        // first.
        enforceCallingOrSelfPermission("android.permission.RECORD_AUDIO", null);
    }

    /**
     * detectingRecording is true when starting or asking whether recording is possible, and false
     * when checking whether a running recording must end after a call-state change. With no active
     * foreground call, or ringing while not recording, the answer is false. SIP phones are never
     * enabled. GSM phones are enabled unless the foreground call is dialing. Other phone types are
     * enabled with one foreground connection that is not dialing; with several connections they
     * are enabled only when detectingRecording is true and the call is not dialing.
     */
    private boolean isEnabled(boolean detectingRecording) {
        //if there's no active FG call, return false
        if(!mCM.hasActiveFgCall()){
            return false;
        }
        //if the state is ringing and isn't recording, return false
        if(!isRecording() && mCM.getState() == PhoneConstants.State.RINGING){
            return false;
        }
        //if it's recording and there's background call, and should be not detecting recording
        //return false;
        if(isRecording() && mCM.hasActiveBgCall()&&!detectingRecording){
            return false;
        }
        Phone activePhone = mCM.getFgPhone();
        
        //sip phone doesn't support recording
        if(activePhone.getPhoneType() == PhoneConstants.PHONE_TYPE_SIP){
            return false;
        }
        //GSM phone: enabled unless the active FG call is dialing
		if(activePhone.getPhoneType() == PhoneConstants.PHONE_TYPE_GSM){
			return !mCM.getActiveFgCallState().isDialing();
		}
        //else only support one fg call connection status

        if(mCM.getFgCallConnections().size()==1){
           if(activePhone.getForegroundCall().getState().isDialing()){
               return false;
           }
           return true; 
        }
        //several connections: only while detecting recording and not dialing
        if(activePhone.getForegroundCall().getState().isDialing()||!detectingRecording){
            return false;
        }       
        return true;
    }

    public IBinder onBind(Intent intent) {
        // Every bound client gets the same stub instance.
        return callRecorder;
    }

    private boolean isStorageFull(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The long cast keeps the product from overflowing int: 4096-byte blocks times 10000 free
        // blocks is 40960000 bytes, which is below MEMORY_THRESHOLD, so storage counts as full.
        long size = (long) stat.getBlockSize()*stat.getAvailableBlocks();
        Log.d(TAG,"external storage left size:"+size);
        return size<MEMORY_THRESHOLD;
    }

    private long getAvailableSpace(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return (long) stat.getBlockSize()*stat.getAvailableBlocks();
    }

    private void initAndStartRecorder(){
        // The checks run in this order, and the first one that fails posts its result code and
        // returns without creating a file.
        if(!isEnabled(true)){
            //not support in call recorder.
            recordHandler.obtainMessage(EVENT_SHOW_RESULT, ERRCODE_NOT_INCALL).sendToTarget();
            return;
        }
        //sd card is not exist
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            recordHandler.obtainMessage(EVENT_SHOW_RESULT, ERRCODE_SDCARD_NOT_EXIST).sendToTarget();
            return;
        }
        //sd card is full
        if(isStorageFull()){
            recordHandler.obtainMessage(EVENT_SHOW_RESULT, ERRCODE_SDCARD_FULL).sendToTarget();
            return;
        }
        try{
            createFileByDate();
        }
        catch(IOException e){
            Log.w(TAG, "error when create sample file:"+e);
            recordHandler.obtainMessage(EVENT_SHOW_RESULT, ERRCODE_INTERNAL_ERROR).sendToTarget();
            return;
        }
        //create sample file ok.
        long maxFileSize = getAvailableSpace() - MEMORY_THRESHOLD;

        // Assigned before setup so that, on failure, stop() can release it and clear it.
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setMaxFileSize(maxFileSize);
            mRecorder.setOnInfoListener(new myMediaRecorderInfoListener());
            // MediaRecorder needs source, then output format, then encoder and output file, all
            // before prepare and start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
            startTimer();
        } catch (Exception e) {
            Log.w(TAG, "error when start record:" + e);
            recordHandler.obtainMessage(EVENT_SHOW_RESULT, ERRCODE_INTERNAL_ERROR).sendToTarget();
            // stop() releases the recorder and broadcasts a stop; delete() removes the empty file
            // made for it.
            stop();
            delete();
        }        
    }
    /**
     * Fifty million bytes of external storage are always left unused by a recording.
     */
    private static final long MEMORY_THRESHOLD = 50000000L;// 50M
    private static final String TAG = "CallRecorder";
    private ICallRecorder.Stub callRecorder = new ICallRecorder.Stub() {

        // Each method checks RECORD_AUDIO before touching recorder state.
        public boolean isRecording() throws RemoteException {                        
            checkRecordingPermission();
            return CallRecorder.this.isRecording();
        }

        public void startOrShowRecord() throws RemoteException {            
            checkRecordingPermission();
            // This calls the stub's own isRecording, so the permission is checked again before the
            // outer state is read.
            if(isRecording()){
                notifyRecordDialog();
            }else{
                initAndStartRecorder();
            }
        }

        public boolean isEnabled() throws RemoteException {
            checkRecordingPermission();
            return CallRecorder.this.isEnabled(true);
        }

        @Override
        public void startInCallRecorder() throws RemoteException {
            checkRecordingPermission();
            // Starting is ignored while a recording runs, unlike startOrShowRecord, which opens
            // the dialog instead.
            if(!isRecording()){
                initAndStartRecorder();
            }
            
        }

        @Override
        public void stopInCallRecorder() throws RemoteException {
            checkRecordingPermission();
            // Stopping through the binder keeps the file and shows the success toast.
            if(isRecording()){
                accept();
            }
            
        }
        
    };

    private void startTimer(){        
        startTime = System.currentTimeMillis();
        // The first tick is sent right away, so the notification appears at once showing "00:00".
        recordHandler.sendEmptyMessage(EVENT_UPDATE_TIMER);
    }

    private void delete() {
        if (mSampleFile != null) {
            mSampleFile.delete();
            mSampleFile = null;            
        }
    }

    /**
     * Drops the file silently; unlike accept, no success toast is posted.
     */
    private void discard() {
        if (isRecording()) {
            stop();
            delete();            
        }
    }

    private void accept() {
        // onResultCode reads mSampleFile when the success message is handled, so the path shown is
        // the file just stopped.
        if (isRecording()) {
            stop();
            recordHandler.obtainMessage(EVENT_SHOW_RESULT, ERRCODE_SUCCESS).sendToTarget();
        }
    }

    private synchronized void stop() {        
        // Runs even when not recording, so a pending tick can never fire after a stop.
        recordHandler.removeMessages(EVENT_UPDATE_TIMER);  
        if (mRecorder != null) {
            try {
                // Throws if stopped before start or with no audio received; the release below
                // still runs.
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop before start, or didn't receive any audio, just ignore
                Log.w(TAG, "error when stop:"+e);
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            //update file length and duration metadata
            Uri uri = Uri.fromFile(mSampleFile);
            // Asks the media scanner to index the finished file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            notifyStop();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service; then no action is taken.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_DISCARD_RECORD.equals(action)) {
                discard();
            } else if (ACTION_ACCEPT_RECORD.equals(action)) {
                accept();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void onResultCode(int errorcode) {
        String message = null;
        switch (errorcode) {
            case ERRCODE_SDCARD_NOT_EXIST:
                message = getString(R.string.message_no_sdcard);
                break;
            case ERRCODE_SDCARD_FULL:
                message = getString(R.string.message_sdcard_full);
                break;
            case ERRCODE_NOT_INCALL:
                message = getString(R.string.message_not_incall);
                break;
            case ERRCODE_INTERNAL_ERROR:
            case ERRCODE_RECORD_STARTED:
                message = getString(R.string.message_internal_error);
                break;
            case ERRCODE_SUCCESS:
                // The path of the recorded file fills the success string.
                message = getString(R.string.message_success,mSampleFile.getAbsoluteFile());
                if(mSampleFile.getAbsolutePath().contains(Environment.getExternalStorageDirectory().toString())){
                    // Shows the storage label instead of the raw path: if the external directory
                    // is X, then X/CallRecord/name.amr is shown as the phone_storage text followed
                    // by /CallRecord/name.amr.
                    message = message.replace(Environment.getExternalStorageDirectory().toString(), getResources().getString(R.string.phone_storage));
                }
        }

        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

}
