/*
 * Finds servers on the local network by broadcasting search requests and keeps a single connection
 * alive by heartbeats. Public send methods build protobuf KOMsg requests and queue them in mmsgs.
 * Each socket thread pulls from the queue only the messages whose destination port matches its
 * paired server port. Replies arrive through handleMsg on the socket threads, which updates the
 * server list and the current or pending server. Listener calls and all timers (auto search,
 * connect retry, heartbeat) run on the one Handler that start creates, so start must be called
 * before any send method that touches mHandler.
 */
package cn.elreza.ko.tv.service.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.elreza.ko.log.Logger;
import cn.elreza.ko.tv.service.net.KOMsgProtos.ConnectReq;
import cn.elreza.ko.tv.service.net.KOMsgProtos.ConnectResp;
import cn.elreza.ko.tv.service.net.KOMsgProtos.DownloadReq;
import cn.elreza.ko.tv.service.net.KOMsgProtos.InstallReq;
import cn.elreza.ko.tv.service.net.KOMsgProtos.KOMsg;
import cn.elreza.ko.tv.service.net.KOMsgProtos.LaunchReq;
import cn.elreza.ko.tv.service.net.KOMsgProtos.QuitReq;
import cn.elreza.ko.tv.service.net.KOMsgProtos.SearchReq;
import cn.elreza.ko.tv.service.net.KOMsgProtos.SearchResp;
import cn.elreza.ko.tv.service.net.KOMsgProtos.StatusSyncResp;
import cn.elreza.ko.tv.service.net.TVASocket.SocketMsg;
import cn.elreza.ko.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton client that finds servers by broadcast and keeps one connection with heartbeats.
 * Outgoing messages wait in mmsgs until the socket paired with their server port asks for them
 * through OnWEvent.
 */
public class TVAClient
{
    private static final Logger LOG = Logger.getLogger(TVAClient.class);
    /**
     * Created lazily by getInstance; the Context of the first call alone supplies the device id.
     */
    private static TVAClient mInstance;
    /**
     * Static and created only once, by the first start; it is the thread on which timer messages
     * and listener callbacks run.
     */
    private static Handler mHandler;
    /**
     * Device model, sent as the client name in search and connect requests.
     */
    private String mName = DeviceUtils.getModelString();
    private String mPid;
    /**
     * Outgoing messages shared by every sender and socket thread; each access locks on the list
     * itself.
     */
    private final LinkedList<TVASocket.SocketMsg> mmsgs;
    /**
     * Known servers found by search; guarded by its own monitor, so getSList and
     * findServerInfoByName do not need the client lock.
     */
    private ArrayList<MServerInfo> mServers;
    /**
     * Server that has answered a connect request and gets heartbeats; null when not connected.
     */
    private MServerInfo mCurServer;
    /**
     * Server chosen by sendConnect that has not answered yet; handleMsg promotes it to mCurServer
     * on its first connect response.
     */
    private MServerInfo mNextServer;
    /**
     * Sent in every connect request; call setVersionInfo before sendConnect, since protobuf
     * builders reject a null string.
     */
    private String mClientVersion;
    private int mProtocolVersion;
    private OnServerResponseListener mOnServerResponseListener;

    /**
     * Search destinations, one per server port; their index matches the socket paired with that
     * port.
     */
    private SocketAddress[] mAddresses;
    /**
     * One socket per client port; socket i sends only to PORT_SERVERS[i], so PORT_SERVERS needs at
     * least as many entries as PORT_CLENTS.
     */
    private TVASocket[] mTvaSockets;

    /**
     * Synchronized so that two first calls from different threads still create only one client.
     */
    public static synchronized TVAClient getInstance(Context pContext)
    {
        if (mInstance == null)
        {
            mInstance = new TVAClient(pContext);
        }
        return mInstance;
    }

    public void setVersionInfo(String pClientVersion, int pProtocolVersion) {
        mClientVersion = pClientVersion;
        mProtocolVersion = pProtocolVersion;
    }

    /**
     * Reports the pending server while a connect is in progress, so callers see the chosen server
     * before it has answered.
     */
    public synchronized MServerInfo getConnectedS()
    {
        MServerInfo ret = mCurServer;
        if (ret == null)
        {
            ret = mNextServer;
        }
        return ret;
    }

    public List<MServerInfo> getSList()
    {
        // Returns a copy taken under the list lock, so callers can iterate it while socket threads
        // add servers.
        ArrayList<MServerInfo> list = new ArrayList<MServerInfo>();
        synchronized (mServers)
        {
            list.addAll(mServers);
        }
        return list;
    }

    private TVAClient(Context pContext)
    {
        mPid = DeviceUtils.getUDID(pContext);
        mmsgs = new LinkedList<TVASocket.SocketMsg>();
        mServers = new ArrayList<MServerInfo>();

        mAddresses = new InetSocketAddress[CommonDefs.PORT_SERVERS.length];
        // Expects at least two server ports. Each one gets the limited broadcast address (or the
        // host that the ko.search.host property names), so a search reaches every host on the
        // local subnet.
        String searchHost = System.getProperty("ko.search.host", CommonDefs.IP_BROADCAST);
        mAddresses[0] = new InetSocketAddress(searchHost, CommonDefs.PORT_SERVERS[0]);
        mAddresses[1] = new InetSocketAddress(searchHost, CommonDefs.PORT_SERVERS[1]);

        mTvaSockets = new TVASocket[CommonDefs.PORT_CLENTS.length];
        // Runs once per client port, with i counting up from 0 as len counts down.
        for (int i = 0, len = mTvaSockets.length; --len >= 0; ++i)
        {
            mTvaSockets[i] = new TVASocket();
            // Each socket sends only what goes to its paired server port, so a server always sees
            // this client at one address.
            final int serverPort = CommonDefs.PORT_SERVERS[i];
            mTvaSockets[i].setOnRWEventListener(new TVASocket.OnRWEventListener()
            {
                @Override
                public void OnREvent(KOMsg msg, SocketAddress sa)
                {
                    handleMsg(msg, sa);
                }

                @Override
                public SocketMsg OnWEvent()
                {
                    // Removes and returns the oldest queued message for this socket's server port,
                    // or null when none is waiting.
                    return findmsg(serverPort, true);
                }

                @Override
                public boolean needWEvent()
                {
                    // Only peeks, leaving the message queued for the following OnWEvent.
                    return findmsg(serverPort, false) != null;
                }
            });
        }
    }

    public boolean start()
    {
        boolean ret = true;
        // The handler is kept across stop and start, so later starts reuse the same timer thread.
        if (mHandler == null)
        {
            mHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case AUTO_SEARCH_FLAG:
                        {
                            sendSearch(false);
                            // Removing before rescheduling keeps one pending search tick, even
                            // when sendSearch has just armed one itself; a search then repeats
                            // every AUTO_SEARCH_TIME (1500 ms) until stopAutoSearch or stop.
                            removeMessages(AUTO_SEARCH_FLAG);
                            sendEmptyMessageDelayed(AUTO_SEARCH_FLAG, AUTO_SEARCH_TIME);
                            break;
                        }

                        case HEARTBEAT_FLAG:
                        {
                            long ts = System.currentTimeMillis();
                            // Read once, as a disconnect notice on a socket thread can clear
                            // mCurServer meanwhile.
                            MServerInfo cur = mCurServer;
                            if (cur != null)
                            {
                                // least is refreshed by each connect response, and heartbeats are
                                // themselves connect requests. With a last reply at t=0 and checks
                                // every 3000 ms, the check at 9000 passes because the test is
                                // strictly greater, and the one at 12000 drops the server.
                                if ((ts - cur.least) > HEARTBEAT_TIMEOUT)
                                {
                                    if (mOnServerResponseListener != null)
                                    {
                                        mOnServerResponseListener.onDisconnect(cur);
                                    }
                                    mCurServer = null;
                                }

                                removeMessages(HEARTBEAT_FLAG);
                                // Checked again, not cur, because the timeout above may have just
                                // cleared it; once cleared, the heartbeat timer stops until a new
                                // connection.
                                if (mCurServer != null)
                                {
                                    sendHeartBeat();
                                    sendEmptyMessageDelayed(HEARTBEAT_FLAG, HEARTBEAT_TIME);
                                }
                            }
                            break;
                        }

                        case CONNECT_WAITING_FLAG:
                            // Resends the connect request every CONNECT_WAITING_TIME until a
                            // response promotes mNextServer or a search or sendConnect(null)
                            // clears it.
                            if (mNextServer != null)
                            {
                                sendConnect(mNextServer);
                                removeMessages(CONNECT_WAITING_FLAG);
                                sendEmptyMessageDelayed(CONNECT_WAITING_FLAG, CONNECT_WAITING_TIME);
                            }
                            break;

                        default:
                            break;
                    }
                }
            };
        }

        // A non-null mThreads means the sockets are already running, so a second start does
        // nothing.
        if (mThreads == null)
        {
            mThreads = new Thread[mTvaSockets.length];
            for (int i = 0, len = mTvaSockets.length; i < len; ++i)
            {
                mTvaSockets[i].init(CommonDefs.PORT_CLENTS[i]);
            }

            if (ret)
            {
                for (int i = 0, len = mTvaSockets.length; i < len; ++i)
                {
                    final int index = i;
                    mThreads[i] = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // process runs until the socket is shut down; uninit then releases the
                            // port on this thread.
                            mTvaSockets[index].process();
                            mTvaSockets[index].uninit();
                        }
                    }, "gpc");
                    mThreads[i].start();
                }
            }
        }
        return ret;
    }

    /**
     * Returns the result of uninit for the last socket only.
     */
    public boolean stop()
    {
        boolean ret = true;

        if (mHandler != null)
        {
            mHandler.removeMessages(HEARTBEAT_FLAG);
            mHandler.removeMessages(CONNECT_WAITING_FLAG);
            mHandler.removeMessages(AUTO_SEARCH_FLAG);
        }

        // Dropped messages are never sent, including a quit queued just before.
        clearmsg();

        for (int i = 0, len = mTvaSockets.length; --len >= 0; ++i)
        {
            if (mTvaSockets[i] != null)
            {
                ret = mTvaSockets[i].uninit();
            }
        }
        // Waits for the socket threads to release their sockets, so a following start can bind
        // the ports again.
        for (int i = 0; mThreads != null && i < mThreads.length; ++i)
        {
            // Skips the calling thread, since joining itself would never return when stop is
            // called from a socket callback.
            if (mThreads[i] != Thread.currentThread())
            {
                try
                {
                    mThreads[i].join();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag and goes on to the next thread instead of
                    // waiting further.
                    Thread.currentThread().interrupt();
                }
            }
        }
        mThreads = null;
        return ret;
    }

    public void stopAutoSearch()
    {
        if (mHandler != null)
        {
            mHandler.removeMessages(AUTO_SEARCH_FLAG);
        }
    }

    /**
     * pClearOld empties the found list; in both cases the current and pending server are dropped
     * without calling onDisconnect.
     */
    public boolean sendSearch(boolean pClearOld)
    {
        LOG.d("sendSearch: " + pClearOld);
        if (pClearOld)
        {
            synchronized (mServers)
            {
                mServers.clear();
            }
        }

        mCurServer = null;
        mNextServer = null;

        KOMsg.Builder komsg = KOMsg.newBuilder();
        SearchReq.Builder searchReq = SearchReq.newBuilder();
        searchReq.setName(mName);
        searchReq.setPid(mPid);
        searchReq.setProtocolVersion(mProtocolVersion);

        komsg.setCmdtype(KO_CMDTYPE_SEARCH_REQ);
        komsg.setSreq(searchReq.build());

        // Queues one copy of the request per server port; each socket sends the copy addressed to
        // its own port.
        for (int i = 0, len = mAddresses.length; --len >= 0; ++i)
        {
            postmsg(new TVASocket.SocketMsg(komsg.build(), mAddresses[i]));
        }

        // Restarts the auto-search timer, so the next automatic search comes AUTO_SEARCH_TIME
        // after this one.
        mHandler.removeMessages(AUTO_SEARCH_FLAG);
        mHandler.sendEmptyMessageDelayed(AUTO_SEARCH_FLAG, AUTO_SEARCH_TIME);

        return true;
    }

    /**
     * Sends a connect request without a client version; the server's connect response refreshes
     * mCurServer.least, which the heartbeat timer checks.
     */
    public synchronized boolean sendHeartBeat()
    {
        LOG.d("sendHeartBeat");
        if (mCurServer != null)
        {
            KOMsg.Builder komsg = KOMsg.newBuilder();
            ConnectReq.Builder req = ConnectReq.newBuilder();
            req.setName(mName);
            req.setPid(mPid);

            komsg.setCmdtype(KO_CMDTYPE_CONNECT_REQ);
            komsg.setCreq(req.build());

            postmsg(new TVASocket.SocketMsg(komsg.build(), mCurServer.sa));
        }
        return true;
    }

    /**
     * A null server only clears the pending choice. Otherwise the current connection is dropped
     * without a quit or onDisconnect, heartbeats stop, and the retry timer is armed.
     */
    public synchronized boolean sendConnect(MServerInfo server)
    {
        mNextServer = server;
        LOG.d("sendConnect");
        if (mNextServer != null)
        {
            mNextServer.state = MServerInfo.S_CONNECTING;
            mCurServer = null;

            KOMsg.Builder komsg = KOMsg.newBuilder();
            ConnectReq.Builder req = ConnectReq.newBuilder();
            req.setName(mName);
            req.setPid(mPid);
            req.setClientVersion(mClientVersion);

            komsg.setCmdtype(KO_CMDTYPE_CONNECT_REQ);
            komsg.setCreq(req.build());

            postmsg(new TVASocket.SocketMsg(komsg.build(), server.sa));

            mHandler.removeMessages(HEARTBEAT_FLAG);
            mHandler.removeMessages(CONNECT_WAITING_FLAG);
            mHandler.sendEmptyMessageDelayed(CONNECT_WAITING_FLAG, CONNECT_WAITING_TIME);
        }
        return true;
    }

    /**
     * Like the other requests below, it is queued only while connected and otherwise dropped; the
     * result is true in both cases.
     */
    public synchronized boolean sendDownload(String pUrl, String apkName, int autoInstall)
    {
        if (mCurServer != null)
        {
            KOMsg.Builder komsg = KOMsg.newBuilder();
            DownloadReq.Builder req = DownloadReq.newBuilder();
            req.setUrl(pUrl);
            req.setName(apkName);
            req.setAutoInstall(autoInstall);

            komsg.setCmdtype(KO_CMDTYPE_DOWNLOAD_REQ);
            komsg.setDownloadReq(req.build());

            postmsg(new TVASocket.SocketMsg(komsg.build(), mCurServer.sa));
        }
        return true;
    }

    public synchronized boolean sendInstall(String appName)
    {
        if (mCurServer != null)
        {
            KOMsg.Builder komsg = KOMsg.newBuilder();
            InstallReq.Builder req = InstallReq.newBuilder();
            req.setName(appName);

            komsg.setCmdtype(KO_CMDTYPE_INSTALL_REQ);
            komsg.setInstallReq(req.build());

            postmsg(new TVASocket.SocketMsg(komsg.build(), mCurServer.sa));
        }
        return true;
    }

    public synchronized boolean sendLaunch(int pType, String pPackageName, String pClass, String pAction, String pArgs)
    {
        if (mCurServer != null)
        {
            KOMsg.Builder komsg = KOMsg.newBuilder();
            LaunchReq.Builder req = LaunchReq.newBuilder();
            req.setClassName(pClass);
            req.setPackageName(pPackageName);
            req.setAction(pAction);
            req.setArgs(pArgs);
            req.setLaunchType(pType);

            komsg.setCmdtype(KO_CMDTYPE_LAUNCH_REQ);
            komsg.setLaunchReq(req.build());

            postmsg(new TVASocket.SocketMsg(komsg.build(), mCurServer.sa));
        }
        return true;
    }

    /**
     * Stops the timers and empties the queue first, so the quit is not sent behind older requests.
     * Returns false when no server is connected.
     */
    public synchronized boolean sendQuit()
    {
        boolean ret = false;

        if (mHandler != null)
        {
            mHandler.removeMessages(HEARTBEAT_FLAG);
            mHandler.removeMessages(CONNECT_WAITING_FLAG);
        }

        clearmsg();
        if (mCurServer != null)
        {
            ret = sendQuit(mCurServer.sa);
        }
        mCurServer = null;
        return ret;
    }

    /**
     * Used for the current server and for any server that answers a connect request this client
     * has not made.
     */
    private boolean sendQuit(SocketAddress sa)
    {
        boolean ret = false;
        if (sa != null)
        {
            KOMsg.Builder komsg = KOMsg.newBuilder();
            QuitReq.Builder req = QuitReq.newBuilder();
            req.setPid(mPid);

            komsg.setCmdtype(KO_CMDTYPE_QUIT_REQ);
            komsg.setQreq(req.build());
            postmsg(new TVASocket.SocketMsg(komsg.build(), sa));
            ret = true;
        }
        return ret;
    }

    public synchronized boolean isConnected()
    {
        return mCurServer != null && mCurServer.state == MServerInfo.S_CONNECTED;
    }

    public interface OnFindNewServerLisenter
    {
        void onFinded(MServerInfo info);
    }

    public interface OnSChangedListener
    {
        void onSConnected(MServerInfo info);

        void onSQuited(MServerInfo info);
    }

    private void clearmsg()
    {
        synchronized (mmsgs)
        {
            mmsgs.clear();
        }
    }

    private void postmsg(SocketMsg msg)
    {
        synchronized (mmsgs)
        {
            mmsgs.add(msg);
        }
    }

    /** The first queued message to the given server port, taken from the queue if pRemove. */
    private SocketMsg findmsg(int pServerPort, boolean pRemove)
    {
        synchronized (mmsgs)
        {
            for (Iterator<SocketMsg> iter = mmsgs.iterator(); iter.hasNext(); )
            {
                SocketMsg msg = iter.next();
                if (((InetSocketAddress) msg.sa).getPort() == pServerPort)
                {
                    if (pRemove)
                    {
                        iter.remove();
                    }
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Runs on a socket thread and holds the client lock, so it cannot interleave with the send
     * methods. Listener calls are posted to mHandler instead of being made here.
     */
    private synchronized void handleMsg(KOMsg komsg, final SocketAddress socketAddress)
    {
        switch (komsg.getCmdtype())
        {
            case KO_CMDTYPE_SEARCH_RESP:
            {
                boolean isNew = true;

                synchronized (mServers)
                {
                    // Servers are matched by address, so a server answering every search refreshes
                    // its least time and is not reported again.
                    for (Iterator<MServerInfo> iter = mServers.iterator(); iter.hasNext(); )
                    {
                        MServerInfo srv = iter.next();
                        if (srv.sa.equals(socketAddress))
                        {
                            srv.least = System.currentTimeMillis();
                            isNew = false;
                        }
                    }

                    if (isNew)
                    {
                        SearchResp sresp = komsg.getSresp();
                        final MServerInfo si = new MServerInfo();
                        si.sa = socketAddress;
                        si.name = sresp.getName();
                        si.pid = sresp.getPid();
                        si.serviceVersion = sresp.getServiceVersion();
                        si.least = System.currentTimeMillis();

                        // Added and reported while the list lock is held, so a concurrent search
                        // that clears the list cannot lose the notice order.
                        mServers.add(si);

                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (mOnServerResponseListener != null)
                                {
                                    mOnServerResponseListener.onServerFound(si);
                                }
                            }
                        });
                    }
                }
                break;
            }

            case KO_CMDTYPE_CONNECT_RESP:
            {
                final ConnectResp cresp = komsg.getCresp();
                LOG.d(cresp.getName() + " is connected. KO Version = " + cresp.getKoVersion());

                // A reply from the current server is a heartbeat answer: it refreshes least and
                // reports the connection again.
                if (mCurServer != null && mCurServer.sa.equals(socketAddress))
                {
                    mCurServer.state = MServerInfo.S_CONNECTED;
                    mCurServer.least = System.currentTimeMillis();
                    final MServerInfo connected = mCurServer;
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mOnServerResponseListener != null)
                            {
                                mOnServerResponseListener.onServerConnected(connected);
                            }
                        }
                    });
                }
                else if (mNextServer != null && mNextServer.sa.equals(socketAddress))
                {
                    // First reply from the pending server completes the connect: it becomes
                    // current, the retry timer stops, and heartbeats start after HEARTBEAT_TIME.
                    mCurServer = mNextServer;
                    mCurServer.state = MServerInfo.S_CONNECTED;
                    mNextServer = null;
                    mCurServer.least = System.currentTimeMillis();
                    final MServerInfo connected = mCurServer;
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mOnServerResponseListener != null)
                            {
                                mOnServerResponseListener.onServerConnected(connected);
                            }
                        }
                    });
                    mHandler.removeMessages(HEARTBEAT_FLAG);
                    mHandler.removeMessages(CONNECT_WAITING_FLAG);
                    mHandler.sendEmptyMessageDelayed(HEARTBEAT_FLAG, HEARTBEAT_TIME);
                }
                else
                {
                    // A reply from any other address gets a quit, so a stale or unwanted server
                    // releases this client.
                    sendQuit(socketAddress);
                }
                break;
            }

            case KO_CMDTYPE_STATUS_SYNC_RESP:
            {
                final StatusSyncResp sresp = komsg.getStatusSyncResp();
                LOG.d(sresp.getName() + ", type =  " + sresp.getSyncType() + ", progress : " + sresp.getProgress());

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mOnServerResponseListener != null)
                        {
                            mOnServerResponseListener.onStatusChange(sresp);
                        }
                    }
                });
                break;
            }

            case KO_CMDTYPE_DISCONNECT_NTFY:
            {
                // Only a notice from the current server counts; notices from other addresses are
                // ignored.
                if (mCurServer != null && mCurServer.sa.equals(socketAddress))
                {
                    mCurServer.state = MServerInfo.S_NONE;
                    final MServerInfo temp = mCurServer;
                    mCurServer = null;
                    LOG.d(temp.name + " is disconnected.");
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mOnServerResponseListener != null)
                            {
                                mOnServerResponseListener.onDisconnect(temp);
                            }
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    private Thread[] mThreads;
    /**
     * Command codes carried in KOMsg.cmdtype. Requests use bit 16, responses and notices bit 12,
     * and the low bits pick the command, so CONNECT_RESP is 4096 | 1 = 4097.
     */
    private static final int KO_CMDTYPE_SEARCH_REQ = 1;
    private static final int KO_CMDTYPE_SEARCH_RESP = 2;
    private static final int KO_CMDTYPE_CONNECT_REQ = (1 << 16) | 1;
    private static final int KO_CMDTYPE_QUIT_REQ = (1 << 16) | 2;
    private static final int KO_CMDTYPE_DOWNLOAD_REQ = (1 << 16) | 4;
    private static final int KO_CMDTYPE_INSTALL_REQ = (1 << 16) | 5;
    private static final int KO_CMDTYPE_LAUNCH_REQ = (1 << 16) | 6;
    private static final int KO_CMDTYPE_CONNECT_RESP = (1 << 12) | 1;
    private static final int KO_CMDTYPE_DISCONNECT_NTFY = (1 << 12) | 2;
    private static final int KO_CMDTYPE_STATUS_SYNC_RESP = (1 << 12) | 16;

    /**
     * Handler message codes. They must differ from each other, because removeMessages clears every
     * message with that code.
     */
    private static final int AUTO_SEARCH_FLAG = 1;
    private static final int AUTO_SEARCH_TIME = 1500;

    private static final int HEARTBEAT_FLAG = (1 << 16) | 3;
    private static final int HEARTBEAT_TIME = 3000;
    private static final int CONNECT_WAITING_FLAG = (1 << 16) | 7;
    private static final int CONNECT_WAITING_TIME = 3000;
    /**
     * Three heartbeat periods (3 × 3000 ms); a server is dropped only when more than this has
     * passed since its last reply.
     */
    private static final int HEARTBEAT_TIMEOUT = 9000;

    /**
     * Applies at once to callbacks already posted, since each one reads the field when it runs.
     */
    public void setOnServerResponseListener(OnServerResponseListener pListener)
    {
        mOnServerResponseListener = pListener;
    }

    /**
     * Returns the first server with that name, or null. TextUtils.equals treats two nulls as
     * equal, so a null name matches a server without one.
     */
    public MServerInfo findServerInfoByName(String serverName)
    {
        synchronized (mServers)
        {
            for (MServerInfo info : mServers)
            {
                if (TextUtils.equals(serverName, info.name))
                    return info;
            }
        }

        return null;
    }
}
