/*
 * Stand-in for the phone's radio, a device these machines lack. It is a Phone of a chosen type
 * (GSM, CDMA, SIP) whose foreground, background and ringing calls take the states that the caller
 * sets, registered with CallManager as the phone app registers its phones. Each change notifies
 * the precise-call-state registration that CallManager made on it, as the radio would, so that
 * CallManager passes it on to its own listeners. Mockito makes the Phone and its calls.
 */
package com.android.recorder;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneConstants;

public class StubRadio {
    public final Phone phone = mock(Phone.class);
    public final Call foreground = newCall();
    public final Call background = newCall();
    public final Call ringing = newCall();
    private Message registration;

    public StubRadio(int phoneType) {
        doReturn(phoneType).when(phone).getPhoneType();
        doReturn(foreground).when(phone).getForegroundCall();
        doReturn(background).when(phone).getBackgroundCall();
        doReturn(ringing).when(phone).getRingingCall();
        doAnswer(i -> ringing.getState().isRinging() ? PhoneConstants.State.RINGING
                : foreground.isIdle() && background.isIdle() ? PhoneConstants.State.IDLE
                : PhoneConstants.State.OFFHOOK).when(phone).getState();
        doAnswer(i -> registration = Message.obtain((Handler) i.getArgument(0), (int) i.getArgument(1), i.getArgument(2)))
                .when(phone).registerForPreciseCallStateChanged(any(), anyInt(), any());
        CallManager.getInstance().registerPhone(phone);
    }

    /** Puts the call in the state with that many connections, and reports the change. */
    public void set(Call call, Call.State state, int connections) {
        call.mState = state;
        call.mConnections.clear();
        for (int n = 0; n < connections; n++) {
            call.mConnections.add(mock(Connection.class));
        }
        Message m = Message.obtain(registration);
        m.obj = new AsyncResult(registration.obj, null, null);
        m.sendToTarget();
    }

    public void unregister() {
        CallManager.getInstance().unregisterPhone(phone);
    }

    private Call newCall() {
        Call call = mock(Call.class, withSettings().useConstructor().defaultAnswer(CALLS_REAL_METHODS));
        doReturn(phone).when(call).getPhone();
        return call;
    }
}
