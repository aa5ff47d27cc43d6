package cn.elreza.ko.gp.aidl;

import android.os.IBinder;

/**
 * called by remote process: the gamepad service tells its clients of pad changes
 */
public interface IGamePadChangeCallaback extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements cn.elreza.ko.gp.aidl.IGamePadChangeCallaback {
        private static final java.lang.String DESCRIPTOR = "cn.elreza.ko.gp.aidl.IGamePadChangeCallaback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an cn.elreza.ko.gp.aidl.IGamePadChangeCallaback interface,
         * generating a proxy if needed.
         */
        public static cn.elreza.ko.gp.aidl.IGamePadChangeCallaback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof cn.elreza.ko.gp.aidl.IGamePadChangeCallaback))) {
                return ((cn.elreza.ko.gp.aidl.IGamePadChangeCallaback) iin);
            }
            return new cn.elreza.ko.gp.aidl.IGamePadChangeCallaback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onGamePadAdded: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onGamePadAdded(readGamePad(data));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGamePadRemoved: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onGamePadRemoved(readGamePad(data));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGamePadChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onGamePadChanged();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGamePadKeyMapChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onGamePadKeyMapChanged(readGamePad(data));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSuspectedGamePadFound: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<cn.elreza.ko.gp.vo.GamePad> _arg0 = data.createTypedArrayList(cn.elreza.ko.gp.vo.GamePad.CREATOR);
                    this.onSuspectedGamePadFound(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * A leading int flag of 0 means the caller sent null; any other value means a pad follows.
         */
        static cn.elreza.ko.gp.vo.GamePad readGamePad(android.os.Parcel data) {
            return (0 != data.readInt()) ? cn.elreza.ko.gp.vo.GamePad.CREATOR.createFromParcel(data) : null;
        }

        static void writeGamePad(android.os.Parcel data, cn.elreza.ko.gp.vo.GamePad pGamePad) {
            if ((pGamePad != null)) {
                data.writeInt(1);
                pGamePad.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        private static class Proxy implements cn.elreza.ko.gp.aidl.IGamePadChangeCallaback {
            private android.os.IBinder mRemote;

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

            /**
             * Sends one pad (or none) under the given code and waits for the empty reply.
             */
            private void transactGamePad(int pCode, cn.elreza.ko.gp.vo.GamePad pGamePad) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeGamePad(_data, pGamePad);
                    mRemote.transact(pCode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGamePadAdded(cn.elreza.ko.gp.vo.GamePad pGamePad) throws android.os.RemoteException {
                transactGamePad(Stub.TRANSACTION_onGamePadAdded, pGamePad);
            }

            @Override
            public void onGamePadRemoved(cn.elreza.ko.gp.vo.GamePad pGamePad) throws android.os.RemoteException {
                transactGamePad(Stub.TRANSACTION_onGamePadRemoved, pGamePad);
            }

            @Override
            public void onGamePadChanged() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onGamePadChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGamePadKeyMapChanged(cn.elreza.ko.gp.vo.GamePad pGamePad) throws android.os.RemoteException {
                transactGamePad(Stub.TRANSACTION_onGamePadKeyMapChanged, pGamePad);
            }

            @Override
            public void onSuspectedGamePadFound(java.util.List<cn.elreza.ko.gp.vo.GamePad> pSuspectedList) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(pSuspectedList);
                    mRemote.transact(Stub.TRANSACTION_onSuspectedGamePadFound, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_onGamePadAdded = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onGamePadRemoved = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onGamePadChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onGamePadKeyMapChanged = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onSuspectedGamePadFound = (IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    void onGamePadAdded(cn.elreza.ko.gp.vo.GamePad pGamePad) throws android.os.RemoteException;

    void onGamePadRemoved(cn.elreza.ko.gp.vo.GamePad pGamePad) throws android.os.RemoteException;

    void onGamePadChanged() throws android.os.RemoteException;

    void onGamePadKeyMapChanged(cn.elreza.ko.gp.vo.GamePad pGamePad) throws android.os.RemoteException;

    void onSuspectedGamePadFound(java.util.List<cn.elreza.ko.gp.vo.GamePad> pSuspectedList) throws android.os.RemoteException;
}
