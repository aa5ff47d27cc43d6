package cn.elreza.ko.gp.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The gamepad service as its clients see it: pads, key maps, event delivery, callbacks and game
 * notifications.
 */
public interface IGamePadService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements cn.elreza.ko.gp.aidl.IGamePadService {
        private static final java.lang.String DESCRIPTOR = "cn.elreza.ko.gp.aidl.IGamePadService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an cn.elreza.ko.gp.aidl.IGamePadService interface,
         * generating a proxy if needed.
         */
        public static cn.elreza.ko.gp.aidl.IGamePadService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof cn.elreza.ko.gp.aidl.IGamePadService))) {
                return ((cn.elreza.ko.gp.aidl.IGamePadService) iin);
            }
            return new cn.elreza.ko.gp.aidl.IGamePadService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Writes the null flag that readTyped reads back: 1 and the object, or 0 alone.
         */
        static void writeTyped(Parcel pParcel, Parcelable pValue) {
            if (pValue != null) {
                pParcel.writeInt(1);
                pValue.writeToParcel(pParcel, 0);
            } else {
                pParcel.writeInt(0);
            }
        }

        static <T> T readTyped(Parcel pParcel, Parcelable.Creator<T> pCreator) {
            return (0 != pParcel.readInt()) ? pCreator.createFromParcel(pParcel) : null;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getGamePad: {
                    data.enforceInterface(DESCRIPTOR);
                    cn.elreza.ko.gp.vo.GamePad _ret = this.getGamePad(data.readInt());
                    reply.writeNoException();
                    writeTyped(reply, _ret);
                    return true;
                }
                case TRANSACTION_findGamePad: {
                    data.enforceInterface(DESCRIPTOR);
                    cn.elreza.ko.gp.vo.GamePad _ret = this.findGamePad(data.readString());
                    reply.writeNoException();
                    writeTyped(reply, _ret);
                    return true;
                }
                case TRANSACTION_getGamePadList: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<cn.elreza.ko.gp.vo.GamePad> _ret = this.getGamePadList();
                    reply.writeNoException();
                    reply.writeTypedList(_ret);
                    return true;
                }
                case TRANSACTION_getKeyMapInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    cn.elreza.ko.gp.vo.KOKeyMap _ret = this.getKeyMapInfo(_arg0, _arg1);
                    reply.writeNoException();
                    writeTyped(reply, _ret);
                    return true;
                }
                case TRANSACTION_deliverKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    this.deliverKeyEvent(readTyped(data, android.view.KeyEvent.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deliverMotionEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    this.deliverMotionEvent(readTyped(data, android.view.MotionEvent.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deliverKOMotionEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    this.deliverKOMotionEvent(readTyped(data, cn.elreza.ko.gp.vo.KOMotionEvent.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerEventCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.registerEventCallback(cn.elreza.ko.gp.aidl.IEventCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterEventCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterEventCallback(cn.elreza.ko.gp.aidl.IEventCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerGamePadChangeCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.registerGamePadChangeCallback(cn.elreza.ko.gp.aidl.IGamePadChangeCallaback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterGamePadChangeCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterGamePadChangeCallback(cn.elreza.ko.gp.aidl.IGamePadChangeCallaback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyGameEntered: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.notifyGameEntered(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyGameExited: {
                    data.enforceInterface(DESCRIPTOR);
                    this.notifyGameExited();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyActivityStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.notifyActivityStatus(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements cn.elreza.ko.gp.aidl.IGamePadService {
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
             * Sends the data parcel under the given code; the caller reads its result from the
             * reply, which it recycles.
             */
            private Parcel call(int pCode, Parcel pData) throws android.os.RemoteException {
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    mRemote.transact(pCode, pData, _reply, 0);
                    _reply.readException();
                } catch (android.os.RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    pData.recycle();
                }
                return _reply;
            }

            private static Parcel data() {
                android.os.Parcel _data = android.os.Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            @Override
            public cn.elreza.ko.gp.vo.GamePad getGamePad(int pDeviceId) throws android.os.RemoteException {
                Parcel _data = data();
                _data.writeInt(pDeviceId);
                Parcel _reply = call(Stub.TRANSACTION_getGamePad, _data);
                try {
                    return readTyped(_reply, cn.elreza.ko.gp.vo.GamePad.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public cn.elreza.ko.gp.vo.GamePad findGamePad(java.lang.String pIdentifier) throws android.os.RemoteException {
                Parcel _data = data();
                _data.writeString(pIdentifier);
                Parcel _reply = call(Stub.TRANSACTION_findGamePad, _data);
                try {
                    return readTyped(_reply, cn.elreza.ko.gp.vo.GamePad.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public java.util.List<cn.elreza.ko.gp.vo.GamePad> getGamePadList() throws android.os.RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getGamePadList, data());
                try {
                    return _reply.createTypedArrayList(cn.elreza.ko.gp.vo.GamePad.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public cn.elreza.ko.gp.vo.KOKeyMap getKeyMapInfo(java.lang.String pGamePadIdentifier, java.lang.String pGamePadName) throws android.os.RemoteException {
                Parcel _data = data();
                _data.writeString(pGamePadIdentifier);
                _data.writeString(pGamePadName);
                Parcel _reply = call(Stub.TRANSACTION_getKeyMapInfo, _data);
                try {
                    return readTyped(_reply, cn.elreza.ko.gp.vo.KOKeyMap.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void deliverKeyEvent(android.view.KeyEvent pEvent) throws android.os.RemoteException {
                Parcel _data = data();
                writeTyped(_data, pEvent);
                call(Stub.TRANSACTION_deliverKeyEvent, _data).recycle();
            }

            @Override
            public void deliverMotionEvent(android.view.MotionEvent pMotionEvent) throws android.os.RemoteException {
                Parcel _data = data();
                writeTyped(_data, pMotionEvent);
                call(Stub.TRANSACTION_deliverMotionEvent, _data).recycle();
            }

            @Override
            public void deliverKOMotionEvent(cn.elreza.ko.gp.vo.KOMotionEvent pMotionEvent) throws android.os.RemoteException {
                Parcel _data = data();
                writeTyped(_data, pMotionEvent);
                call(Stub.TRANSACTION_deliverKOMotionEvent, _data).recycle();
            }

            @Override
            public void registerEventCallback(cn.elreza.ko.gp.aidl.IEventCallback pCallabck) throws android.os.RemoteException {
                Parcel _data = data();
                _data.writeStrongBinder(pCallabck != null ? pCallabck.asBinder() : null);
                call(Stub.TRANSACTION_registerEventCallback, _data).recycle();
            }

            @Override
            public void unregisterEventCallback(cn.elreza.ko.gp.aidl.IEventCallback pCallabck) throws android.os.RemoteException {
                Parcel _data = data();
                _data.writeStrongBinder(pCallabck != null ? pCallabck.asBinder() : null);
                call(Stub.TRANSACTION_unregisterEventCallback, _data).recycle();
            }

            @Override
            public void registerGamePadChangeCallback(cn.elreza.ko.gp.aidl.IGamePadChangeCallaback pCallabck) throws android.os.RemoteException {
                Parcel _data = data();
                _data.writeStrongBinder(pCallabck != null ? pCallabck.asBinder() : null);
                call(Stub.TRANSACTION_registerGamePadChangeCallback, _data).recycle();
            }

            @Override
            public void unregisterGamePadChangeCallback(cn.elreza.ko.gp.aidl.IGamePadChangeCallaback pCallabck) throws android.os.RemoteException {
                Parcel _data = data();
                _data.writeStrongBinder(pCallabck != null ? pCallabck.asBinder() : null);
                call(Stub.TRANSACTION_unregisterGamePadChangeCallback, _data).recycle();
            }

            @Override
            public void notifyGameEntered(java.lang.String pGameName, int pGameId, int pEmuType) throws android.os.RemoteException {
                Parcel _data = data();
                _data.writeString(pGameName);
                _data.writeInt(pGameId);
                _data.writeInt(pEmuType);
                call(Stub.TRANSACTION_notifyGameEntered, _data).recycle();
            }

            @Override
            public void notifyGameExited() throws android.os.RemoteException {
                call(Stub.TRANSACTION_notifyGameExited, data()).recycle();
            }

            @Override
            public void notifyActivityStatus(int pStatus, int pEventMode) throws android.os.RemoteException {
                Parcel _data = data();
                _data.writeInt(pStatus);
                _data.writeInt(pEventMode);
                call(Stub.TRANSACTION_notifyActivityStatus, _data).recycle();
            }
        }

        static final int TRANSACTION_getGamePad = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_findGamePad = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getGamePadList = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getKeyMapInfo = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_deliverKeyEvent = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_deliverMotionEvent = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_deliverKOMotionEvent = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_registerEventCallback = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_unregisterEventCallback = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_registerGamePadChangeCallback = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_unregisterGamePadChangeCallback = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_notifyGameEntered = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_notifyGameExited = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_notifyActivityStatus = (IBinder.FIRST_CALL_TRANSACTION + 13);
    }

    cn.elreza.ko.gp.vo.GamePad getGamePad(int pDeviceId) throws android.os.RemoteException;

    cn.elreza.ko.gp.vo.GamePad findGamePad(java.lang.String pIdentifier) throws android.os.RemoteException;

    java.util.List<cn.elreza.ko.gp.vo.GamePad> getGamePadList() throws android.os.RemoteException;

    cn.elreza.ko.gp.vo.KOKeyMap getKeyMapInfo(java.lang.String pGamePadIdentifier, java.lang.String pGamePadName) throws android.os.RemoteException;

    void deliverKeyEvent(android.view.KeyEvent pEvent) throws android.os.RemoteException;

    void deliverMotionEvent(android.view.MotionEvent pMotionEvent) throws android.os.RemoteException;

    void deliverKOMotionEvent(cn.elreza.ko.gp.vo.KOMotionEvent pMotionEvent) throws android.os.RemoteException;

    void registerEventCallback(cn.elreza.ko.gp.aidl.IEventCallback pCallabck) throws android.os.RemoteException;

    void unregisterEventCallback(cn.elreza.ko.gp.aidl.IEventCallback pCallabck) throws android.os.RemoteException;

    void registerGamePadChangeCallback(cn.elreza.ko.gp.aidl.IGamePadChangeCallaback pCallabck) throws android.os.RemoteException;

    void unregisterGamePadChangeCallback(cn.elreza.ko.gp.aidl.IGamePadChangeCallaback pCallabck) throws android.os.RemoteException;

    void notifyGameEntered(java.lang.String pGameName, int pGameId, int pEmuType) throws android.os.RemoteException;

    void notifyGameExited() throws android.os.RemoteException;

    void notifyActivityStatus(int pStatus, int pEventMode) throws android.os.RemoteException;
}
