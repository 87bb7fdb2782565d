/*
 * Binder IPC contract with a single call, writeEvent, which passes an event string to another
 * process and returns a boolean. Clients wrap a binder with Stub.asInterface. That returns the
 * local implementation when it lives in the same process and a Proxy otherwise. The Proxy marshals
 * the call into parcels under transaction code 1. On the service side, Stub.onTransact unmarshals
 * it and calls the concrete writeEvent.
 */
package com.lenovo.lps.service.send;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single call.
 */
public interface ISingleSendProcess extends IInterface {
    boolean writeEvent(String eventStr) throws RemoteException;

    public static abstract class Stub extends Binder implements ISingleSendProcess {
        /**
         * The proxy writes this descriptor as the interface token, and enforceInterface checks it
         * on the receiving side, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.lenovo.lps.service.send.ISingleSendProcess";
        static final int TRANSACTION_writeEvent = 1;

        private static class Proxy implements ISingleSendProcess {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean writeEvent(String eventStr) throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(eventStr);
                    this.mRemote.transact(TRANSACTION_writeEvent, _data, _reply, 0);
                    // Rethrows an exception the remote side reported, before any result is read.
                    _reply.readException();
                    // The boolean travels as an int, 1 for true and 0 for false, matching what
                    // onTransact writes.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    } else {
                        _result = false;
                    }
                    return _result;
                } finally {
                    // Both parcels come from a pool via obtain and are returned here in finally,
                    // even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISingleSendProcess asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A null local interface means the binder belongs to another process, so calls must go
            // through a Proxy.
            if (iInterface == null || !(iInterface instanceof ISingleSendProcess)) {
                return new Proxy(iBinder);
            }
            return (ISingleSendProcess) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled;
            switch (code) {
                case TRANSACTION_writeEvent:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = writeEvent(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    handled = true;
                    break;
                // Answered with the descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    handled = true;
                    break;
                default:
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            return handled;
        }
    }
}
