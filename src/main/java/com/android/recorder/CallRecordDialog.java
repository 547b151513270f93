/*
 * Shows the elapsed time of a call recording in a dialog and lets the user keep or drop the
 * recording. The time shown starts from the intent's EXTRA_TEXT and is then refreshed from
 * CallRecorder's timer broadcasts. The activity finishes itself when a stop broadcast arrives or
 * when it is no longer visible. The Accept and Discard buttons send the matching action to the
 * CallRecorder service with startService. Cancelling only closes the dialog and leaves the
 * recording running.
 */
package com.android.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * this class implements voice recorder display and handle button presses.
 */
public class CallRecordDialog extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    
    /**
     * Assigned in onCreateDialog; the receiver writes to it on every timer broadcast.
     */
    private TextView timeView;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(CallRecorder.ACTION_RECORDING_STOP.equals(intent.getAction())) {
                //finish self when recorder stoped
                finish();
            }else if(CallRecorder.ACTION_RECORDING_TIMER_CHANGED.equals(intent.getAction())) {
                //update record timer text
                String str = intent.getStringExtra(Intent.EXTRA_TEXT);
                timeView.setText(str);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        showDialog(0);
        //register broadcast receiver for record stop and timer changed
        IntentFilter filter = new IntentFilter();
        filter.addAction(CallRecorder.ACTION_RECORDING_STOP);
        filter.addAction(CallRecorder.ACTION_RECORDING_TIMER_CHANGED);
        // showDialog(0) runs before this registration, so onCreateDialog has set timeView before
        // any timer broadcast can reach the receiver.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop(){ 
        // Finishing as soon as the dialog is hidden keeps no stale copy around; a later tap on the
        // notification starts a fresh one with the current time.
        super.onStop(); 
        finish();
    }

    /**
     * create record timer dialog and set time text property.
     */
    protected Dialog onCreateDialog(int id) {
        //get record view contain a time display
        View view = LayoutInflater.from(this).inflate(
                R.layout.recorder_view, null);
        //get time view in layout
        timeView = (TextView) view.findViewById(R.id.time);
        //update time text
        timeView.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        //return created dialog
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.title_record)
                    .setIcon(R.drawable.call_recorder)
                    .setView(view)
                    .setNegativeButton(R.string.discard, this)
                    .setOnCancelListener(this)
                    .setPositiveButton(R.string.accept, this).create();
    }

    /**
     * Only the two buttons send a service action; any other value of which just closes the
     * activity.
     */
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, CallRecorder.class);
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            intent.setAction(CallRecorder.ACTION_DISCARD_RECORD);
            startService(intent);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            intent.setAction(CallRecorder.ACTION_ACCEPT_RECORD);
            startService(intent);
        }
        finish();
    }

    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        super.onDestroy();
        //unregister record stop broadcast receiver
        unregisterReceiver(receiver);
    }

    public void onCancel(DialogInterface dialog) {
        // Sends nothing to the service, so the recording keeps going and can be reopened from the
        // notification.
        finish();   
    }
}
