/*
 * Defines a Binder IPC contract for a callback in another process: it takes key and motion events
 * and can list and start games. Stub runs on the receiving side: onTransact checks the interface
 * token, unpacks the arguments and calls the abstract methods. Proxy runs on the calling side: it
 * writes the token and arguments into a Parcel and sends them with transact. asInterface chooses
 * between them and returns the local object when the binder lives in the same process. Both sides
 * must agree on the transaction codes and the argument layout, including the leading int that
 * marks a null event.
 */
package cn.elreza.ko.gp.aidl;

import android.os.IBinder;

/**
 * called by remote process
 */
public interface IEventCallback extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements cn.elreza.ko.gp.aidl.IEventCallback {
        /**
         * Every Proxy call writes this descriptor and every Stub case checks it with
         * enforceInterface, so both ends must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "cn.elreza.ko.gp.aidl.IEventCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // attachInterface makes queryLocalInterface on this binder return the object itself,
            // which asInterface depends on.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an cn.elreza.ko.gp.aidl.IEventCallback interface,
         * generating a proxy if needed.
         */
        public static cn.elreza.ko.gp.aidl.IEventCallback
        asInterface(android.os.IBinder obj) {
            // A null binder gives null, not a proxy.
            if (obj == null) {
                return null;
            }
            // In the same process the binder returns the stub, so calls become direct Java calls
            // without Parcel marshalling.
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof cn.elreza.ko.gp.aidl.IEventCallback))) {
                return ((cn.elreza.ko.gp.aidl.IEventCallback) iin);
            }
            return new cn.elreza.ko.gp.aidl.IEventCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION answers a descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onKOKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    cn.elreza.ko.gp.vo.KOKeyEvent _arg0;
                    // A 0 flag means the caller passed null, so the implementation receives null.
                    // Any other value means a KOKeyEvent follows in the parcel.
                    if ((0 != data.readInt())) {
                        _arg0 = cn.elreza.ko.gp.vo.KOKeyEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onKOKeyEvent(_arg0);
                    // The reply holds only the no-exception marker, which the proxy consumes with
                    // readException.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onKOMotionEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    cn.elreza.ko.gp.vo.KOMotionEvent _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = cn.elreza.ko.gp.vo.KOMotionEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onKOMotionEvent(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getKoGameList: {
                    data.enforceInterface(DESCRIPTOR);

                    // The list is written after the no-exception marker, matching the proxy's read
                    // order: readException, then createTypedArrayList.
                    java.util.List<cn.elreza.ko.gp.vo.KoGame> _ret = this.getKoGameList();
                    reply.writeNoException();
                    reply.writeTypedList(_ret);
                    return true;
                }
                case TRANSACTION_startKoGame: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.startKoGame(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements cn.elreza.ko.gp.aidl.IEventCallback {
            private android.os.IBinder mRemote;

            /**
             * Holds the remote binder. Every call is sent through it with flags 0, so each call
             * waits for the reply.
             */
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onKOKeyEvent(cn.elreza.ko.gp.vo.KOKeyEvent pEvent) throws android.os.RemoteException {
                // Parcels come from a pool and are recycled in finally, so they go back even if
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Example: a null pEvent writes only the int 0, and a non-null one writes 1
                    // followed by the event's own parcel data.
                    if ((pEvent != null)) {
                        _data.writeInt(1);
                        pEvent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onKOKeyEvent, _data, _reply, 0);
                    // readException rethrows any exception the remote side recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onKOMotionEvent(cn.elreza.ko.gp.vo.KOMotionEvent pMotionEvent) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((pMotionEvent != null)) {
                        _data.writeInt(1);
                        pMotionEvent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onKOMotionEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.util.List<cn.elreza.ko.gp.vo.KoGame> getKoGameList() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getKoGameList, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList rebuilds each KoGame through its CREATOR, reading in
                    // the order writeTypedList wrote on the stub side.
                    return _reply.createTypedArrayList(cn.elreza.ko.gp.vo.KoGame.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startKoGame(int gameId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The game id is sent as a single int, which the stub reads back with readInt.
                    _data.writeInt(gameId);
                    mRemote.transact(Stub.TRANSACTION_startKoGame, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, and proxy and stub
         * must use the same numbering.
         */
        static final int TRANSACTION_onKOKeyEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onKOMotionEvent = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getKoGameList = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_startKoGame = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    void onKOKeyEvent(cn.elreza.ko.gp.vo.KOKeyEvent pEvent) throws android.os.RemoteException;

    void onKOMotionEvent(cn.elreza.ko.gp.vo.KOMotionEvent pMotionEvent) throws android.os.RemoteException;

    java.util.List<cn.elreza.ko.gp.vo.KoGame> getKoGameList() throws android.os.RemoteException;

    void startKoGame(int gameId) throws android.os.RemoteException;
}
