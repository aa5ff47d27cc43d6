/*
 * Keeps one game-pad client that finds servers, connects to one and keeps the link alive over the
 * shared GPSocket. Any thread builds protobuf KOMsg requests and queues them in mmsgs; the socket
 * thread drains the queue through OnWEvent and passes each reply to handleMsg through OnREvent. A
 * Handler bound to the thread that calls start runs the timers: one search after start, connect
 * retries while a server is pending, and heartbeats while one is current. The link lives in
 * mnextserver while connecting and in mcurserver once the server answers, both guarded by this
 * object's lock.
 */
package cn.elreza.gamepad.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.elreza.ko.log.Logger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;

public class GPClient implements GPSocket.OnRWEventListener {
    private static final Logger LOG = Logger.getLogger(GPClient.class);

    /**
     * Outgoing messages in FIFO order; any thread adds through postmsg and the socket thread
     * removes through pollmsg, both locking on the list itself.
     */
    private final LinkedList<GPSocket.SocketMsg> mmsgs = new LinkedList<GPSocket.SocketMsg>();
    private String mName;
    private String mPid;
    private String mClientVersion;
    private int mProtocolVersion;
    private OnSChangedListener mListener;
    private OnFindNewServerLisenter mFindListener;
    // The limited broadcast address, or the host that the ko.search.host property names.
    private SocketAddress mAddress = new InetSocketAddress(System.getProperty("ko.search.host", GPInterface.IP_BROADCAST), GPInterface.PORT_SERVER);
    private Thread mThread;

    private Handler mhandler;
    private static GPClient minstance;

    // connect status
    private MServerInfo mcurserver;
    private MServerInfo mnextserver;

    /**
     * The name, pid and versions stored here go into the search and connect requests, so this must
     * run before start schedules the first search.
     */
    public void setArgs(String n, String p, String clientv, int protov, OnSChangedListener l) {
        mName = n;
        mPid = p;

        mListener = l;
        mClientVersion = clientv;
        mProtocolVersion = protov;
    }

    /**
     * Returns the current server, or the pending one while a connect is still unanswered, or null
     * when neither exists.
     */
    public synchronized MServerInfo getConnectedS() {
        MServerInfo ret = mcurserver;
        if (ret == null)
            ret = mnextserver;
        return ret;
    }

    /**
     * Created lazily under the class lock; the private constructor registers the instance with
     * GPSocket, so the first call here also routes the socket's read and write events to this
     * client.
     */
    public synchronized static GPClient getInstance() {
        if (minstance == null) {
            minstance = new GPClient();
        }
        return minstance;
    }

    @SuppressLint("HandlerLeak")
    public boolean start() {
        if (mhandler == null) {
            // The no-argument Handler binds to the Looper of the thread calling start, so start
            // must run on a thread that has one, and all timer work below runs on that thread.
            mhandler = new Handler() {

                @SuppressWarnings("incomplete-switch")
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case GPInterface.MSG_HEARTBEAT:
                        long ts = System.currentTimeMillis();
                        // A server counts as lost after DELAY_HEARTBEAT times DEAD_HEARTBEAT_COUNT
                        // without a reply: 3000 times 3 is 9000 ms, so if least was set at 0, a
                        // heartbeat handled at 9001 drops it back to connecting. mcurserver is
                        // kept, so heartbeats go on and a later reply marks it connected again.
                        if (mcurserver != null &&
                                (ts - mcurserver.least) > ((long) GPInterface.DELAY_HEARTBEAT * GPInterface.DEAD_HEARTBEAT_COUNT)) {
                            if (mcurserver.state == MServerInfo.S_CONNECTED) {
                                mcurserver.state = MServerInfo.S_CONNECTING;
                                // With the game cleared, the game in the next reply from this
                                // server is reported through onSGameSelectionChanged.
                                mcurserver.game = null;
                                if (mListener != null) {
                                    mListener.onSQuited(mcurserver);
                                }
                            }
                        }
                        sendHeartBeat();
                        break;
                    case GPInterface.MSG_AUTO_SEARCH:
                        sendSearch(true);
                        break;
                    case IGP.MSG_RETRY_CONNECT:
                        // Resends the connect request every 3000 ms until the pending server
                        // answers or is replaced. The lock keeps the socket thread from promoting
                        // the pending server during the check.
                        synchronized (GPClient.this) {
                            if (mnextserver != null) {
                                sendConnect(mnextserver);
                                removeMessages(IGP.MSG_RETRY_CONNECT);
                                sendEmptyMessageDelayed(IGP.MSG_RETRY_CONNECT, 3000);
                            }
                        }
                        break;
                    }
                    // Runs after every message: while a server is current, exactly one heartbeat
                    // stays queued, 3000 ms ahead. sendConnect clears mcurserver, which ends this
                    // chain until a reply promotes the pending server.
                    if (mcurserver != null) {
                        removeMessages(GPInterface.MSG_HEARTBEAT);
                        sendEmptyMessageDelayed(GPInterface.MSG_HEARTBEAT, GPInterface.DELAY_HEARTBEAT);
                    }
                }
            };
        }
        boolean ret = true;
        if (mThread == null) {
            // If init fails, mThread stays null and false is returned, so a later start tries
            // again; a second start while the thread runs returns true without touching the
            // socket.
            if (ret = GPSocket.getInstance().init(GPInterface.PORT_CLENT)) {
                mThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // process runs on the gpc thread until it returns, and the socket is then
                        // released on that same thread.
                        GPSocket.getInstance().process();
                        GPSocket.getInstance().uninit();
                    }
                }, "gpc");
                mThread.start();
                // Only one search is scheduled per start; the MSG_AUTO_SEARCH case does not
                // reschedule itself.
                mhandler.sendEmptyMessageDelayed(GPInterface.MSG_AUTO_SEARCH, GPInterface.DELAY_AUTO_SEARCH);
            }
        }
        return ret;
    }

    /**
     * Needs start to have run first, because mhandler is used without a check. Waiting for the
     * socket thread to release the socket, and clearing mThread, lets a later start open it again.
     */
    public boolean stop() {
        mhandler.removeMessages(GPInterface.MSG_HEARTBEAT);
        boolean ret = GPSocket.getInstance().uninit();
        // Joining is skipped when stop runs on the socket thread itself, since that thread would
        // otherwise wait on itself forever.
        if (mThread != null && mThread != Thread.currentThread()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mThread = null;
        return ret;
    }

    public boolean sendSearch(boolean broadcast) {
        KOMsgProtos.KOMsg.Builder komsg = KOMsgProtos.KOMsg.newBuilder();
        KOMsgProtos.SearchReq.Builder searchReq = KOMsgProtos.SearchReq.newBuilder();
        searchReq.setName(mName);
        searchReq.setPid(mPid);
        searchReq.setProtocolVersion(mProtocolVersion);
        komsg.setCmdtype(GPInterface.CMD_SEARCH_REQ);
        komsg.setSreq(searchReq.build());
        // Goes to mAddress rather than a known server, so any server listening there can answer
        // with CMD_SEARCH_RESP.
        postmsg(new GPSocket.SocketMsg(komsg.build(), mAddress));
        return true;
    }

    /**
     * A heartbeat is a connect request without the client version, sent to the current server; the
     * server's connect response is what refreshes least in handleMsg.
     */
    public boolean sendHeartBeat() {
        LOG.d("sendHeartBeat");
        if (mcurserver != null) {
            KOMsgProtos.KOMsg.Builder komsg = KOMsgProtos.KOMsg.newBuilder();
            KOMsgProtos.ConnectReq.Builder req = KOMsgProtos.ConnectReq.newBuilder();
            req.setName(mName);
            req.setPid(mPid);
            komsg.setCmdtype(GPInterface.CMD_CONNECT_REQ);
            komsg.setCreq(req.build());
            postmsg(new GPSocket.SocketMsg(komsg.build(), mcurserver.sa));
        }
        return true;
    }

    public boolean sendConnect(MServerInfo s) {
        // Dropping the current server and marking the new one connecting under the lock keeps
        // handleMsg from seeing a half-switched state; a later reply from the old server falls
        // into the quit branch.
        synchronized (this) {
            mcurserver = null;
            mnextserver = s;
            mnextserver.state = MServerInfo.S_CONNECTING;
        }
        KOMsgProtos.KOMsg.Builder komsg = KOMsgProtos.KOMsg.newBuilder();
        KOMsgProtos.ConnectReq.Builder req = KOMsgProtos.ConnectReq.newBuilder();
        req.setName(mName);
        req.setPid(mPid);
        req.setClientVersion(mClientVersion);
        komsg.setCmdtype(GPInterface.CMD_CONNECT_REQ);
        komsg.setCreq(req.build());
        postmsg(new GPSocket.SocketMsg(komsg.build(), s.sa));
        // No heartbeats run because no server is current, and one retry is armed; the
        // MSG_RETRY_CONNECT case calls back into this method, so requests repeat every 3000 ms
        // until a reply promotes the server.
        mhandler.removeMessages(GPInterface.MSG_HEARTBEAT);
        mhandler.removeMessages(IGP.MSG_RETRY_CONNECT);
        mhandler.sendEmptyMessageDelayed(IGP.MSG_RETRY_CONNECT, 3000);
        return true;
    }

    /**
     * Only asks the server to quit; mcurserver stays set until CMD_QUIT_RESP arrives from it, and
     * false is returned when no server is current.
     */
    public boolean sendQuit() {
        mhandler.removeMessages(GPInterface.MSG_HEARTBEAT);
        boolean ret = false;
        if (mcurserver != null) {
            ret = sendQuit(mcurserver.sa);
        }
        return ret;
    }

    private boolean sendQuit(SocketAddress sa) {
        boolean ret = false;
        if (sa != null) {
            KOMsgProtos.KOMsg.Builder komsg = KOMsgProtos.KOMsg.newBuilder();
            KOMsgProtos.QuitReq.Builder req = KOMsgProtos.QuitReq.newBuilder();
            req.setPid(mPid);
            komsg.setCmdtype(GPInterface.CMD_QUIT_REQ);
            komsg.setQreq(req.build());
            postmsg(new GPSocket.SocketMsg(komsg.build(), sa));
            ret = true;
        }
        return ret;
    }

    public void sendEvent(MEvent e) {
        // Events also go out while a lost server is being reconnected, since only S_NONE blocks
        // them.
        if (mcurserver != null && mcurserver.state != MServerInfo.S_NONE) {
            postmsg(new GPSocket.SocketMsg(e.buildKOMsg(), mcurserver.sa));
        }
    }

    public boolean isConnected() {
        return mcurserver != null && mcurserver.state == MServerInfo.S_CONNECTED;
    }

    @Override
    public void OnREvent(final KOMsgProtos.KOMsg msg, final SocketAddress sa) {
        handleMsg(msg, sa);
    }

    @Override
    public GPSocket.SocketMsg OnWEvent() {
        return pollmsg();
    }

    @Override
    public boolean needWEvent() {
        synchronized (mmsgs) {
            return !mmsgs.isEmpty();
        }
    }

    private GPClient() {
        GPSocket.getInstance().setOnRWEventListener(this);
    }

    private void postmsg(GPSocket.SocketMsg msg) {
        synchronized (mmsgs) {
            mmsgs.add(msg);
        }
    }

    /**
     * Returns null when the queue is empty.
     */
    private GPSocket.SocketMsg pollmsg() {
        synchronized (mmsgs) {
            return mmsgs.poll();
        }
    }

    private void handleMsg(KOMsgProtos.KOMsg komsg, SocketAddress sa) {
        // Runs on the socket thread; holding this object's lock keeps the connection fields
        // consistent with sendConnect and the retry timer on the handler thread, and the listener
        // callbacks below run with the lock held.
        synchronized (this) {
            switch (komsg.getCmdtype()) {
            case GPInterface.CMD_SEARCH_RESP:
                if (mFindListener != null) {
                    // Each response yields a new MServerInfo keyed by the sender's address, so
                    // repeated answers from one server are reported again each time.
                    MServerInfo found = new MServerInfo();
                    found.sa = sa;
                    found.name = komsg.getSresp().getName();
                    found.pid = komsg.getSresp().getPid();
                    mFindListener.onFinded(found);
                }
                break;
            case GPInterface.CMD_CONNECT_RESP:
                KOMsgProtos.ConnectResp cresp = komsg.getCresp();
                KOMsgProtos.GameInfo game = cresp.getGame();
                // Three cases by sender: the current server (a heartbeat reply), the pending
                // server (the connect succeeds), or any other address, which is told to quit.
                if (mcurserver != null && mcurserver.sa.equals(sa)) {
                    mcurserver.state = MServerInfo.S_CONNECTED;
                    mcurserver.least = System.currentTimeMillis();
                    if (null != game) {
                        MGameInfo previousGame = mcurserver.game;
                        mcurserver.game = MGameInfo.newFormPB(game);
                        //如果上一次的 game 为null  或者两次的 MGameInfo 不相等 就通知改变
                        if (null == previousGame || !previousGame.equals(mcurserver.game)) {
                            if (mListener != null) {
                                LOG.d("CMD_CONNECT_RESP MGameInfo = " + mcurserver.game);
                                mListener.onSGameSelectionChanged(mcurserver.game);
                            }
                        }
                        // onGamePadPlayerIdChanged fires on every reply from the current server
                        // that carries a game, whether or not the game changed.
                        if (mListener != null) {
                            LOG.d("CMD_CONNECT_RESP MGameInfo = " + mcurserver.game);
                            mListener.onGamePadPlayerIdChanged(mcurserver);
                        }
                    }
                } else if (mnextserver != null && mnextserver.sa.equals(sa)) {
                    synchronized (this) {
                        // Promotion must come before the heartbeat is restarted below, because the
                        // handler only reschedules heartbeats while mcurserver is set.
                        mcurserver = mnextserver;
                        mnextserver = null;
                    }
                    mcurserver.state = MServerInfo.S_CONNECTED;
                    mcurserver.least = System.currentTimeMillis();
                    if (game != null) {
                        mcurserver.game = MGameInfo.newFormPB(game);
                    }
                    //update server name
                    if (TextUtils.isEmpty(mcurserver.name)) {
                        mcurserver.name = cresp.getName();
                    }

                    // Unlike the heartbeat path, both callbacks fire on every promotion, even when
                    // no game was copied.
                    if (mListener != null) {
                        LOG.d("CMD_CONNECT_RESP MGameInfo = " + mcurserver.game);
                        mListener.onSConnected(mcurserver);
                        mListener.onSGameSelectionChanged(mcurserver.game);
                    }

                    // Cancelling the retry stops further connect requests now that the server has
                    // answered, and the first heartbeat goes out 3000 ms later.
                    if (mcurserver != null) {
                        mhandler.removeMessages(GPInterface.MSG_HEARTBEAT);
                        mhandler.removeMessages(IGP.MSG_RETRY_CONNECT);
                        mhandler.sendEmptyMessageDelayed(GPInterface.MSG_HEARTBEAT, GPInterface.DELAY_HEARTBEAT);
                    }
                } else {
                    sendQuit(sa);
                }
                break;
            case GPInterface.CMD_QUIT_RESP:
                // Quit replies from any address other than the current server are ignored; the
                // state is set to S_NONE before onSQuited, so the listener sees the server as
                // gone.
                if (mcurserver != null && mcurserver.sa.equals(sa)) {
                    mcurserver.state = MServerInfo.S_NONE;
                    MServerInfo temp = mcurserver;
                    mcurserver = null;
                    if (mListener != null) {
                        mListener.onSQuited(temp);
                    }
                }
                break;

            // game list response
            case IGP.CMD_PULL_GAME_LIST_RESPONSE: {
                // The return statements leave handleMsg at once, so replies that arrive when no
                // server is current, or that come from another address, are dropped.
                if (mcurserver == null) {
                    return;
                } else {
                    if (mcurserver.sa.equals(sa)) {
                        KOMsgProtos.GameListResponse response = komsg.getGameListResponse();
                        String jsonString = response.getGameList();
                        LOG.d("RESPOND_GAME_LIST jsonString = " + jsonString);
                        int operation = response.getOperation();

                        // The listener is the one given to the latest pullGameListAsync; NEW goes
                        // to onGameListReturn and ADD to onGameListAdd, each with the JSON parsed
                        // into summaries, and other operation codes are ignored.
                        switch (operation) {
                            // whole list
                            case IGP.GAME_LIST_RESPONSE_NEW: {
                                mGameListsReturnLister.onGameListReturn(Util.deserializeJsonString(jsonString));
                                break;
                            }
                            // added games
                            case IGP.GAME_LIST_RESPONSE_ADD: {
                                mGameListsReturnLister.onGameListAdd(Util.deserializeJsonString(jsonString));
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else {
                        return;
                    }
                }
                break;
            }
            // game start response
            case IGP.CMD_START_GAME_RESPONSE: {
                if (mcurserver == null) {
                    return;
                } else {
                    if (mcurserver.sa.equals(sa)) {
                        // The start result is only logged; no listener is told.
                        KOMsgProtos.StartGameResponse response = komsg.getStartGameResponse();
                        int result = response.getResult();
                        LOG.d("result code = " + result);
                    } else {
                        return;
                    }
                }
                break;
            }
            }
        }
    }

    public interface OnGameListReturnListener {
        void onGameListReturn(List<MGameSummary> games);

        void onGameListAdd(List<MGameSummary> games);
    }

    public interface OnSChangedListener {

        /**
         * called when the app is connected to a server
         */
        void onSConnected(MServerInfo s);

        /**
         * called when the game selected on the server changes
         */
        void onSGameSelectionChanged(MGameInfo g);

        /**
         * called when the server connection is quit or lost
         */
        void onSQuited(MServerInfo s);


        /**
         * called when the connected server answers a heartbeat with game info
         */
        void onGamePadPlayerIdChanged(MServerInfo serverInfo);
    }

    private OnGameListReturnListener mGameListsReturnLister;

    public void pullGameListAsync(OnGameListReturnListener listener) {
        // Does nothing when no server is current or no listener is given; otherwise the listener
        // replaces any earlier one and receives the reply through handleMsg.
        if (mcurserver == null || mcurserver.sa == null || listener == null) {
            return;
        } else {
            mGameListsReturnLister = listener;
            KOMsgProtos.PullGameListReq.Builder fReq = KOMsgProtos.PullGameListReq.newBuilder();
            fReq.setClientId(mPid);
            KOMsgProtos.KOMsg.Builder msgBuilder = KOMsgProtos.KOMsg.newBuilder();
            // game list request
            msgBuilder.setCmdtype(IGP.CMD_PULL_GAME_LIST_REQUEST);
            msgBuilder.setGameListReq(fReq);
            postmsg(new GPSocket.SocketMsg(msgBuilder.build(), mcurserver.sa));
        }
    }

    /**
     * Needs a current server, because its address is read without a check; the outcome comes back
     * as CMD_START_GAME_RESPONSE.
     */
    public void startTVGameAsyn(int gId) {
        KOMsgProtos.StartGameReq.Builder startGameReq = KOMsgProtos.StartGameReq.newBuilder();
        startGameReq.setClientId(mPid);
        startGameReq.setGameId(gId);
        KOMsgProtos.KOMsg.Builder msgBuilder = KOMsgProtos.KOMsg.newBuilder();
        // game start request
        msgBuilder.setCmdtype(IGP.CMD_START_GAME_REQUEST);
        msgBuilder.setStartGameReq(startGameReq);
        postmsg(new GPSocket.SocketMsg(msgBuilder.build(), mcurserver.sa));
    }

    public void setSChangeListener(OnSChangedListener listener) {
        mListener = listener;
    }

    public void setOnFindNewServerLisenter(OnFindNewServerLisenter listener) {
        mFindListener = listener;
    }

    public void removeOnSChangedListener() {
        mListener = null;
    }

    public interface OnFindNewServerLisenter {
        void onFinded(MServerInfo s);
    }
}
