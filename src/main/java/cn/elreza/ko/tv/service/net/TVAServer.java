/*
 * Runs a UDP discovery and session service for up to CommonDefs.MAX_PLAYERS remote clients on top
 * of TVASocket. Incoming datagrams arrive on the socket thread through OnREvent and reach
 * handleMsg. Searches, heartbeats, disconnects and connects from known addresses are answered
 * there at once. Connects from new addresses, and download, install and launch requests, are moved
 * to the Handler's thread. Replies are queued in mmsgs and drained by the socket thread through
 * OnWEvent. The same Handler repeats a heartbeat check that drops silent clients, so start must
 * run on a thread with a Looper before any of this works.
 */
package cn.elreza.ko.tv.service.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.DeviceUtils;

import java.net.SocketAddress;
import java.util.LinkedList;

/**
 * One instance per process, reached through getInstance. It is its own socket listener, so the
 * socket thread calls back into it for every datagram read and every write slot.
 */
public class TVAServer implements TVASocket.OnRWEventListener {
    public static final String TAG = TVAServer.class.getSimpleName();
    private static final Logger LOG = Logger.getLogger(TVAServer.class);
    public static final int PROTOCOL_VERSION = 4;
    private static TVAServer mInstance;


    private TVASocket mTvaSocket;
    /**
     * Socket thread; null while stopped, which is what start tests to decide whether to bind
     * again.
     */
    private Thread mThread;
    /**
     * Created once by start on the caller's Looper, then kept across stop and start. It runs the
     * heartbeat checks and every listener call for connects and requests.
     */
    private Handler mHandler;


    /**
     * Device model and device id, sent as name and pid in search, connect, heartbeat and quit
     * replies.
     */
    private String mName;
    private String mPid;
    /**
     * Holds the versions set by updateServerInfo; connect and heartbeat replies read koVersion and
     * serviceVersion from it.
     */
    private MServerInfo mServerInfo;

    /**
     * Outgoing queue shared by the socket thread and the Handler thread; every access locks on the
     * list itself.
     */
    private final LinkedList<TVASocket.SocketMsg> mmsgs;
    /**
     * Fixed slots indexed by slot number, null when empty. Writes lock on the array; lookups scan
     * it without the lock.
     */
    private final MClientInfo[] mClients;

    private OnVGPChangedListener mVGPChangedListener;
    private OnClientRequestListener mOnClientRequestListener;

    /**
     * Wires the socket's callbacks to this object before any start, so the first datagram read
     * already reaches handleMsg.
     */
    private TVAServer(Context pContext) {
        mServerInfo = new MServerInfo();
        mName = DeviceUtils.getModelString();
        mPid = DeviceUtils.getUDID(pContext);
        mmsgs = new LinkedList<TVASocket.SocketMsg>();
        mClients = new MClientInfo[CommonDefs.MAX_PLAYERS];
        mTvaSocket = new TVASocket();
        mTvaSocket.setOnRWEventListener(this);
    }


    /**
     * Builds the single instance lazily. Only the first caller's context is used to read the
     * device id; later contexts are ignored.
     */
    public synchronized static TVAServer getInstance(Context pContext) {
        if (null == mInstance) {
            mInstance = new TVAServer(pContext);
        }
        return mInstance;
    }

    /**
     * 更新服务信息
     */
    public void updateServerInfo(String pName, String pid, String pKoVersion) {
        // Only koVersion and serviceVersion reach the wire, through buildConnectResp. Replies take
        // name and pid from mName and mPid, not from the values stored here.
        mServerInfo.name = pName;
        mServerInfo.pid = pid;
        mServerInfo.koVersion = pKoVersion;
        mServerInfo.serviceVersion = CommonDefs.SERVICE_VERSION;
    }


    /**
     * Returns the live slot array, not a copy, so callers see later connects and disconnects and
     * must handle null slots.
     */
    public final MClientInfo[] getClentList() {
        return mClients;
    }

    public boolean hasClient() {
        boolean has = false;
        // Stops at the first occupied slot; an all-null table gives false.
        for (int i = 0; i < mClients.length; i++) {
            if (mClients[i] != null) {
                has = true;
                break;
            }
        }
        return has;
    }


    public void setOnGPChangeListener(OnVGPChangedListener pListener) {
        mVGPChangedListener = pListener;
    }

    public void setOnClientRequestListener(OnClientRequestListener pListener) {
        mOnClientRequestListener = pListener;
    }

    /**
     * Calling this while the socket thread runs returns true without binding again. After a failed
     * bind mThread stays null, so a later call retries.
     */
    public boolean start() {
        boolean ret = true;
        if (mHandler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so that thread runs
            // every posted request and heartbeat check.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case CommonDefs.RESP.HEARTBEAT:
                            LOG.d("Check HEARTBEAT...");
                            checkLeast();
                            break;
                    }

                    // Any message handled here re-arms exactly one pending heartbeat, removing
                    // earlier ones first. Checks therefore repeat every DELAY_HEARTBEAT ms without
                    // piling up.
                    removeMessages(CommonDefs.RESP.HEARTBEAT);
                    sendEmptyMessageDelayed(CommonDefs.RESP.HEARTBEAT, CommonDefs.DELAY_HEARTBEAT);
                }
            };
        }
        if (mThread == null) {
            // Binds the second entry of the server port list.
            ret = mTvaSocket.init(CommonDefs.PORT_SERVERS[1]);
            if (ret) {
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // process blocks until uninit sets the exit flag, then releases the
                        // channel and selector before returning; the uninit after it only sets the
                        // flag again.
                        mTvaSocket.process();
                        mTvaSocket.uninit();
                    }
                }, "TvSGps");
                mThread.start();
                // The heartbeat cycle begins only once the socket thread is running.
                mHandler.sendEmptyMessageDelayed(CommonDefs.RESP.HEARTBEAT, CommonDefs.DELAY_HEARTBEAT);
            }
        }
        return ret;
    }

    public boolean stop() {
        boolean ret = true;
        // Only sets the exit flag. The loop sees it after its current select, which waits at most
        // 16 ms.
        mTvaSocket.uninit();
        // waits for the socket thread to release the socket, so a following start can bind again
        if (mThread != null && mThread != Thread.currentThread()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Clearing the thread lets a later start bind and spawn a new one.
        mThread = null;
        return ret;
    }

    @Override
    public void OnREvent(KOMsgProtos.KOMsg msg, SocketAddress sa) {
        // Runs on the socket thread, from inside TVASocket.read.
        handleMsg(msg, sa);
    }

    @Override
    public TVASocket.SocketMsg OnWEvent() {
        // Called once per writable pass. It returns null when the queue is empty, and then nothing
        // is sent.
        return pollmsg();
    }

    @Override
    public boolean needWEvent() {
        // Polled by the socket loop after each select to choose read-only or read-write interest
        // and to reset its back-off.
        synchronized (mmsgs) {
            return !mmsgs.isEmpty();
        }
    }

    private KOMsgProtos.KOMsg buildSearchResp() {
        KOMsgProtos.KOMsg.Builder komsg = KOMsgProtos.KOMsg.newBuilder();

        KOMsgProtos.SearchResp.Builder resp = KOMsgProtos.SearchResp.newBuilder();
        resp.setName(mName);
        resp.setPid(mPid);
        // Search replies carry the constant service version, not the one stored in mServerInfo.
        resp.setServiceVersion(CommonDefs.SERVICE_VERSION);


        komsg.setCmdtype(CommonDefs.RESP.SEARCH);
        komsg.setSresp(resp.build());

        return komsg.build();
    }

    /**
     * Also builds heartbeat replies, which differ only in pCmdType.
     */
    private KOMsgProtos.KOMsg buildConnectResp(int pCmdType) {
        KOMsgProtos.KOMsg.Builder komsg = KOMsgProtos.KOMsg.newBuilder();

        KOMsgProtos.ConnectResp.Builder resp = KOMsgProtos.ConnectResp.newBuilder();
        resp.setName(mName);
        resp.setPid(mPid);
        resp.setKoVersion(mServerInfo.koVersion);
        resp.setServiceVersion(mServerInfo.serviceVersion);

        komsg.setCmdtype(pCmdType);
        komsg.setCresp(resp.build());

        return komsg.build();
    }

    /**
     * Builds one status message and queues it once per occupied slot, addressed to that client's
     * address; with no clients nothing is queued. It can be called from any thread because
     * queueing locks mmsgs.
     */
    public void syncStatus(final int pSyncType, final String pName, final int pProgress) {
        KOMsgProtos.KOMsg.Builder komsgBuilder = KOMsgProtos.KOMsg.newBuilder();
        KOMsgProtos.StatusSyncResp.Builder statusBuilder = KOMsgProtos.StatusSyncResp.newBuilder();
        statusBuilder.setName(pName);
        statusBuilder.setSyncType(pSyncType);
        statusBuilder.setProgress(pProgress);
        komsgBuilder.setCmdtype(CommonDefs.RESP.STATUS_SYNC);
        komsgBuilder.setStatusSyncResp(statusBuilder.build());
        KOMsgProtos.KOMsg komsg = komsgBuilder.build();
        if (null != mClients && mClients.length > 0) {
            for (int i = 0; i < mClients.length; i++) {
                final MClientInfo clientInfo = mClients[i];
                if (null != clientInfo) {
                    postmsg(new TVASocket.SocketMsg(komsg, clientInfo.sa));
                }
            }
        }
    }

    /**
     * Answers a disconnect; handleMsg passes state 0.
     */
    private KOMsgProtos.KOMsg buildQuitResp(int state) {
        KOMsgProtos.KOMsg.Builder komsg = KOMsgProtos.KOMsg.newBuilder();

        KOMsgProtos.QuitResp.Builder resp = KOMsgProtos.QuitResp.newBuilder();
        resp.setPid(mPid);
        resp.setState(state);

        komsg.setCmdtype(CommonDefs.RESP.DISCONNECT);
        komsg.setQresp(resp.build());

        return komsg.build();
    }

    /**
     * Queues under the lock, then wakes the selector so the loop sees needWEvent true at once
     * instead of after its back-off delay.
     */
    private void postmsg(TVASocket.SocketMsg msg) {
        synchronized (mmsgs) {
            mmsgs.add(msg);
        }
        mTvaSocket.setWEvent();
    }

    /**
     * FIFO order: replies leave in the order they were queued.
     */
    private TVASocket.SocketMsg pollmsg() {
        synchronized (mmsgs) {
            return mmsgs.poll();
        }
    }

    /***
     * 处理消息
     */
    private void handleMsg(KOMsgProtos.KOMsg komsg, SocketAddress sa) {
        // Runs on the socket thread, so work that fills slots or calls the request listener is
        // posted to the Handler thread.
        LOG.d("Incoming komsg.Cmdtype:" + komsg.getCmdtype());
        switch (komsg.getCmdtype()) {
            case CommonDefs.REQ.SEARCH:
                KOMsgProtos.KOMsg m = buildSearchResp();
                KOMsgProtos.SearchReq searchReq = komsg.getSreq();
                LOG.d("Incoming SEARCH:" + searchReq.getName() + "sa:" + sa.toString());
                postmsg(new TVASocket.SocketMsg(m, sa));
                break;
            case CommonDefs.REQ.CONNECT:
                LOG.d("REQ.CONNECT");
                // A repeated connect from a known address is answered directly and only refreshes
                // its last-seen time.
                int idx = findIndexOfClient(sa);
                if (idx != -1) {
                    m = buildConnectResp(CommonDefs.RESP.CONNECT);
                    KOMsgProtos.ConnectReq req = komsg.getCreq();
                    LOG.d("Incoming CONNECT:" + req.getName() + "sa:" + sa.toString());
                    postmsg(new TVASocket.SocketMsg(m, sa));
                    updateLeast(mClients[idx]);
                } else if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The table may have changed since the socket thread checked, so the
                            // address is checked again here. Two queued connects from one address
                            // fill only one slot, and a full table (idx -1) gets no reply.
                            int idx = findIndexOfFree();
                            KOMsgProtos.ConnectReq req = komsg.getCreq();
                            if (idx != -1 && req != null && findIndexOfClient(sa) == -1) {
                                MClientInfo c = new MClientInfo();
                                c.sa = sa;
                                c.name = req.getName();
                                c.pid = req.getPid();
                                c.clientVersion = req.getClientVersion();

                                add(idx, c);

                                int playerIdx = c.player;
                                LOG.d("playerId = " + playerIdx);
                                updateLeast(mClients[idx]);
                                // once a client: heartbeats only refresh its time
                                if (null != mOnClientRequestListener) {
                                    mOnClientRequestListener.onConnected(c);
                                }
                                // only a registered client hears that it is connected
                                KOMsgProtos.KOMsg m = buildConnectResp(CommonDefs.RESP.CONNECT);
                                postmsg(new TVASocket.SocketMsg(m, sa));
                            }
                        }
                    });
                }
                break;
            case CommonDefs.REQ.DISCONNECT:
                // Only a known address with a quit body is answered and removed. The reply is sent
                // by address, so it still goes out after the slot is cleared.
                int quitIdx = findIndexOfClient(sa);

                KOMsgProtos.QuitReq quitReq = komsg.getQreq();
                if (quitIdx != -1 && quitReq != null) {
                    //match sa
                    m = buildQuitResp(0);
                    postmsg(new TVASocket.SocketMsg(m, sa));
                    remove(quitIdx);
                }
                break;
            case CommonDefs.REQ.HEARTBEAT:
                // Heartbeats from unknown addresses get no reply and refresh nothing.
                int index = findIndexOfClient(sa);
                if (index != -1) {
                    m = buildConnectResp(CommonDefs.RESP.HEARTBEAT);
                    postmsg(new TVASocket.SocketMsg(m, sa));
                    updateLeast(mClients[index]);
                }
                break;
            case CommonDefs.REQ.DOWNLOAD:
                // The request body is read on the Handler thread and passed on only when both it
                // and the listener exist; without a Handler the request is ignored.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            KOMsgProtos.DownloadReq downloadReq = komsg.getDownloadReq();
                            if (null != mOnClientRequestListener && null != downloadReq) {
                                mOnClientRequestListener.onRequestDownload(downloadReq);
                            }
                        }
                    });
                }
                break;
            case CommonDefs.REQ.INSTALL:
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            KOMsgProtos.InstallReq installReq = komsg.getInstallReq();
                            if (null != mOnClientRequestListener && null != installReq) {
                                mOnClientRequestListener.onRequestInstall(installReq);
                            }
                        }
                    });
                }
                break;
            case CommonDefs.REQ.LAUNCH:
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            KOMsgProtos.LaunchReq launchReq = komsg.getLaunchReq();
                            if (null != mOnClientRequestListener && null != launchReq) {
                                mOnClientRequestListener.onRequestLaunch(launchReq);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the slot under the array lock, then calls the listener on the current thread, which in
     * handleMsg is the Handler thread.
     */
    private void add(int pIndex, MClientInfo pClientInfo) {
        synchronized (mClients) {
            mClients[pIndex] = pClientInfo;
        }
        if (mVGPChangedListener != null) {
            mVGPChangedListener.onVGPAdded(pClientInfo);
        }
    }

    private void remove(int pIndex) {
        // The client is read before its slot is cleared, so the posted listener call still has it.
        // That call runs later on the Handler thread, whichever thread did the removal.
        final MClientInfo clientRemoving = mClients[pIndex];
        synchronized (mClients) {
            mClients[pIndex] = null;
        }
        if (mHandler != null && mVGPChangedListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != clientRemoving) {
                        mVGPChangedListener.onVGPRemoved(clientRemoving);
                    }
                }
            });
        }
    }

    private void updateLeast(final MClientInfo ci) {
        if (ci != null) {
            // Wall-clock time the client was last heard from; checkLeast measures silence against
            // it.
            ci.least = System.currentTimeMillis();
        }
    }

    private void checkLeast() {
        long t = System.currentTimeMillis();
        for (int i = 0; i < mClients.length; i++) {
            MClientInfo tmp = mClients[i];
            if (tmp == null) {
                LOG.d("checkLeast " + i + null);
            } else {
                LOG.d("checkLeast " + i + tmp.sa.toString());
            }
            // A client counts as dead once it has been silent longer than DEAD_HEARTBEAT_COUNT
            // heartbeat periods. For example, with a 5000 ms delay and a count of 3, a client last
            // heard 16000 ms ago is removed. The break drops at most one client per check, so
            // other expired clients wait for the next period.
            if (tmp != null && t - tmp.least > CommonDefs.DELAY_HEARTBEAT * CommonDefs.DEAD_HEARTBEAT_COUNT) {
                remove(i);
                break;
            }
        }
    }


    /**
     * Matches by SocketAddress equality, so a client sending from a new port is treated as a
     * different client. Returns -1 when absent.
     */
    private int findIndexOfClient(SocketAddress sa) {
        int idx = -1;
        int max = mClients.length;
        for (int i = 0; i < max; i++) {
            if (mClients[i] != null
                    && mClients[i].sa.equals(sa)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Returns the lowest empty slot, or -1 when all MAX_PLAYERS slots are taken.
     */
    private int findIndexOfFree() {
        int idx = -1;
        int max = mClients.length;
        for (int i = 0; i < max; i++) {
            if (mClients[i] == null) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * onVGPAdded runs on the Handler thread after a connect fills a slot. onVGPRemoved is posted
     * there after a disconnect or a heartbeat timeout.
     */
    public interface OnVGPChangedListener {
        void onVGPChanged();

        void onVGPAdded(MClientInfo pClientInfo);

        void onVGPRemoved(MClientInfo pClientInfo);
    }
}
