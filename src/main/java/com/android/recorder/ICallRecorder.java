/*
 * Defines the Binder interface through which clients start, stop and query call recording. Stub
 * turns each incoming transaction code into a call on one of the five methods and writes the
 * result into the reply Parcel, with booleans sent as 1 or 0. Each call first checks that the
 * caller used the same DESCRIPTOR token. CallRecorder supplies the implementation by extending
 * Stub.
 */
package com.android.recorder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallRecorder extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements com.android.recorder.ICallRecorder {
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface can return it to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        @Override
        public IBinder asBinder() {  return this;   }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query that lets a client confirm which
                    // interface it is talking to.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_isRecording: {
                    // Throws SecurityException unless the caller wrote the same DESCRIPTOR as the
                    // interface token.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isRecording();
                    // The client reads this exception header before the result, so it must come
                    // first.
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }

                case TRANSACTION_isEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isEnabled();
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_startOrShowRecord: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startOrShowRecord();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startInCallRecorder: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startInCallRecorder();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopInCallRecorder: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopInCallRecorder();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }        
    }
    
    public void startInCallRecorder() throws android.os.RemoteException;

    public void startOrShowRecord() throws android.os.RemoteException;

    public boolean isRecording() throws android.os.RemoteException;

    public boolean isEnabled() throws android.os.RemoteException;
    
    public void stopInCallRecorder() throws android.os.RemoteException;

    
    /**
     * The numbering, not the declaration order above, defines the wire protocol; any client must
     * use these exact codes.
     */
    static final int TRANSACTION_isRecording = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_startOrShowRecord = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_isEnabled = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_startInCallRecorder = (IBinder.FIRST_CALL_TRANSACTION + 3);    
    static final int TRANSACTION_stopInCallRecorder = (IBinder.FIRST_CALL_TRANSACTION + 4);
    /**
     * Must be identical on client and service, or enforceInterface rejects every call.
     */
    static final String DESCRIPTOR = "com.android.recorder.ICallRecorder" ;    
}
