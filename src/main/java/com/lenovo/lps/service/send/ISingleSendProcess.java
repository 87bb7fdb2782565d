package com.lenovo.lps.service.send;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single call. The descriptor string must be identical in Proxy and Stub,
 * or enforceInterface rejects the call.
 */
public interface ISingleSendProcess extends IInterface {
    boolean writeEvent(String str) throws RemoteException;

    public static abstract class Stub extends Binder implements ISingleSendProcess {
        private static final String DESCRIPTOR = "com.lenovo.lps.service.send.ISingleSendProcess";
        /**
         * Proxy and onTransact use the literal 1 rather than this constant, so change all three
         * together.
         */
        static final int TRANSACTION_writeEvent = 1;

        private static class Proxy implements ISingleSendProcess {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.lenovo.lps.service.send.ISingleSendProcess";
            }

            @Override // com.lenovo.lps.service.send.ISingleSendProcess
            public boolean writeEvent(String eventStr) throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lenovo.lps.service.send.ISingleSendProcess");
                    _data.writeString(eventStr);
                    // Flags 0 makes a blocking two-way call. The reply holds an exception header
                    // followed by the boolean encoded as an int.
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true; the Stub only ever writes 1 or 0.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    } else {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.lenovo.lps.service.send.ISingleSendProcess");
        }

        public static ISingleSendProcess asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.lenovo.lps.service.send.ISingleSendProcess");
            // A Stub in the same process is returned directly, so no parceling happens. Otherwise
            // the remote binder is wrapped in a Proxy.
            if (iInterface == null || !(iInterface instanceof ISingleSendProcess)) {
                return new Proxy(iBinder);
            }
            return (ISingleSendProcess) iInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                case 1:
                    // Rejects a call whose interface token differs from the descriptor before the
                    // argument is read.
                    data.enforceInterface("com.lenovo.lps.service.send.ISingleSendProcess");
                    String _arg0 = data.readString();
                    boolean _result2 = writeEvent(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    _result = true;
                    break;
                // IBinder.INTERFACE_TRANSACTION, answered with the descriptor string.
                case 1598968902:
                    reply.writeString("com.lenovo.lps.service.send.ISingleSendProcess");
                    _result = true;
                    break;
                default:
                    _result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return _result;
        }
    }
}
