/*
 * Runs the console side of a UDP gamepad protocol: GPSocket's socket thread hands each parsed
 * KOMsg to handleMsg, which answers search, connect, quit, event, game-list and start-game
 * requests. Every reply is queued in mmsgs by postmsg and drained one per writable event through
 * OnWEvent. Virtual pads are keyed by the sender's address string in
 * VirtualGamePadManagerProvider. Adding pads, removing them and the heartbeat sweep in checkLeast
 * run on the Handler created in start, while input events reach OnVGPEventListener directly on the
 * socket thread. initArgs must run before requests are answered, and start must precede stop.
 */
package cn.elreza.gamepad.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.elreza.gamepad.net.GPSocket.OnRWEventListener;
import cn.elreza.gamepad.net.GPSocket.SocketMsg;
import cn.elreza.gamepad.net.KOMsgProtos.ConnectReq;
import cn.elreza.gamepad.net.KOMsgProtos.ConnectResp;
import cn.elreza.gamepad.net.KOMsgProtos.EventReq;
import cn.elreza.gamepad.net.KOMsgProtos.GameListResponse;
import cn.elreza.gamepad.net.KOMsgProtos.KOMsg;
import cn.elreza.gamepad.net.KOMsgProtos.QuitResp;
import cn.elreza.gamepad.net.KOMsgProtos.SearchResp;
import cn.elreza.ko.gp.VirtualGamePadManagerProvider;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.log.Logger;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * gamepad server.
 */
public class GPServer implements OnRWEventListener {
    public static final String TAG = GPServer.class.getSimpleName();
    private static final Logger LOG = Logger.getLogger(GPServer.class);

    public static final int PROTOCOL_VERSION = 4;
    private static GPServer minstance;

    /**
     * Lazily creates the single instance; building it runs the constructor that routes GPSocket's
     * callbacks to this object.
     */
    public static synchronized GPServer getInstance() {
        if (minstance == null) {
            minstance = new GPServer();
        }

        return minstance;
    }

    private String mName;
    private String mPid;
    /**
     * Game description embedded in every connect response; replaced by updateGame.
     */
    private MGameInfo mGameInfo;

    private Handler mHandler;
    private Thread mThread;

    /**
     * Outgoing replies shared between the threads that queue them and the socket thread that sends
     * them; postmsg, pollmsg and needWEvent all hold its monitor.
     */
    private final LinkedList<SocketMsg> mmsgs = new LinkedList<SocketMsg>();

    /**
     * Must be called before any request is answered, because the search, connect and quit builders
     * copy these values into protobuf fields, and protobuf setters reject null.
     */
    public void initArgs(String name, String pid, MGameInfo game) {
        mName = name;
        mPid = pid;
        mGameInfo = game;
    }

    public interface OnVGPEventListener {
        void onEvent(GamePad gamePad, MEvent event);
    }

    private OnVGPEventListener mVGPEventListener;

    public void setOnEventListener(OnVGPEventListener pListener) {
        mVGPEventListener = pListener;
    }

    /**
     * Stores the new game and re-sends a connect response to every registered virtual pad, so each
     * pad learns of the change; each reply is built with that pad's own playerId.
     */
    public void updateGame(MGameInfo game) {
        mGameInfo = game;
        final HashMap<String, GamePad> gamepads = VirtualGamePadManagerProvider.getVirtualGamePads();
        final Iterator<Entry<String, GamePad>> iter = gamepads.entrySet().iterator();

        while (iter.hasNext()) {
            final Map.Entry<String, GamePad> entry = iter.next();
            final GamePad gamePad = entry.getValue();
            KOMsg m = buidConnectResp(game, gamePad.playerId);
            LOG.d("updateGame: " + game.name);
            postmsg(new SocketMsg(m, gamePad.sAddress));
        }
    }

    /**
     * Registering here is what routes socket reads and writes into this class.
     */
    private GPServer() {
        GPSocket.getInstance().setOnRWEventListener(this);
    }

    /**
     * start service.
     * 
     * @return true if success.
     */
    public boolean start() {
        // The handler and the socket thread are each created only once, so a second call while
        // running returns true without reopening the port.
        boolean ret = true;

        if (mHandler == null) {
            // Handler() binds to the calling thread's Looper, so start must run on a thread that
            // has one; add, remove and checkLeast all execute there.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case IGP.MSG_HEARTBEAT:
                            checkLeast();
                            break;
                    }

                    // Removing before re-sending leaves exactly one pending heartbeat, so the
                    // sweep repeats every DELAY_HEARTBEAT (3000 ms) whatever message arrived.
                    removeMessages(IGP.MSG_HEARTBEAT);
                    sendEmptyMessageDelayed(IGP.MSG_HEARTBEAT, IGP.DELAY_HEARTBEAT);
                }
            };
        }

        if (mThread == null) {
            // If binding PORT_SERVER fails, no thread or heartbeat is started and false is
            // returned; mThread stays null, so a later start tries again.
            ret = GPSocket.getInstance().init(IGP.PORT_SERVER);

            if (ret) {
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // process blocks until uninit raises the exit flag, and it releases the
                        // channel and selector before returning; the uninit afterwards only sets
                        // the flag again.
                        GPSocket.getInstance().process();
                        GPSocket.getInstance().uninit();
                    }
                }, "gps");
                mThread.start();
                mHandler.sendEmptyMessageDelayed(IGP.MSG_HEARTBEAT, IGP.DELAY_HEARTBEAT);
            }
        }

        return ret;
    }

    /**
     * stop service .
     * 
     * @return true if success.
     */
    public boolean stop() {
        boolean ret = true;

        // Only raises the exit flag; the socket thread sees it after its current select returns,
        // which takes at most one select timeout of 16 ms or less.
        GPSocket.getInstance().uninit();
        // waits for the socket thread to release the socket, so a following start can open it
        if (mThread != null && mThread != Thread.currentThread()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status so the caller can still observe it.
                Thread.currentThread().interrupt();
            }
        }
        // Clearing mThread lets the next start bind the socket again; mHandler is kept and reused.
        mThread = null;
        return ret;
    }

    @Override
    public void OnREvent(KOMsg msg, SocketAddress sa) {
        handleMsg(msg, sa);
    }

    @Override
    public SocketMsg OnWEvent() {
        return pollmsg();
    }

    @Override
    public boolean needWEvent() {
        synchronized (mmsgs) {
            return !mmsgs.isEmpty();
        }
    }

    /*
     * build Search Response message.
     */
    private KOMsg buidSearchResp() {
        KOMsg.Builder komsg = KOMsg.newBuilder();
        SearchResp.Builder resp = SearchResp.newBuilder();

        resp.setName(mName);
        resp.setPid(mPid);
        komsg.setCmdtype(IGP.CMD_SEARCH_RESP);
        komsg.setSresp(resp.build());
        return komsg.build();
    }

    /*
     * build Connect Response mesage.
     */
    private KOMsg buidConnectResp(MGameInfo game, int player) {
        KOMsg.Builder komsg = KOMsg.newBuilder();
        ConnectResp.Builder resp = ConnectResp.newBuilder();

        resp.setName(mName);
        resp.setPid(mPid);
        resp.setGame(game.buidGameInfo(player));
        komsg.setCmdtype(IGP.CMD_CONNECT_RESP);
        komsg.setCresp(resp.build());
        return komsg.build();
    }

    /**
     * Both callers pass state 0.
     */
    private KOMsg buildQuitResp(int state) {
        KOMsg.Builder komsg = KOMsg.newBuilder();
        QuitResp.Builder resp = QuitResp.newBuilder();

        resp.setPid(mPid);
        resp.setState(state);
        komsg.setCmdtype(IGP.CMD_QUIT_RESP);
        komsg.setQresp(resp.build());
        return komsg.build();
    }

    /**
     * Maximum number of game summaries sent in one game-list datagram.
     */
    private static final int MAX_SINGLE_TRANSIMIT_ITEM = 4;

    /**
     * operation tells the client whether this chunk starts a new list (GAME_LIST_RESPONSE_NEW) or
     * extends it (GAME_LIST_RESPONSE_ADD); the list itself travels as a JSON string.
     */
    private KOMsg buildResponseGameList(int operation, final String gListsString) {
        KOMsg.Builder komsg = null;
        final GameListResponse.Builder gameListBuilder = GameListResponse.newBuilder();
        gameListBuilder.setServerId(mPid);
        LOG.d("buildResponseGameList() returnString = " + gListsString);
        gameListBuilder.setGameList(gListsString);
        gameListBuilder.setOperation(operation);

        komsg = KOMsg.newBuilder();
        komsg.setCmdtype(IGP.CMD_PULL_GAME_LIST_RESPONSE);
        komsg.setGameListResponse(gameListBuilder.build());
        return komsg.build();
    }

    private void postmsg(SocketMsg msg) {
        /* Queue an outgoing message and wake up the selector. */
        synchronized (mmsgs) {
            mmsgs.add(msg);
        }
        GPSocket.getInstance().setWEvent();
    }

    private SocketMsg pollmsg() {
        synchronized (mmsgs) {
            // poll returns null on an empty queue.
            return mmsgs.poll();
        }
    }

    /**
     * Runs on the socket thread; command types not listed here are ignored and get no reply.
     */
    private void handleMsg(KOMsg komsg, SocketAddress sa) {
        KOMsg m;
        switch (komsg.getCmdtype()) {
            case IGP.CMD_SEARCH_REQ:
                m = buidSearchResp();
                postmsg(new SocketMsg(m, sa));
                break;

            case IGP.CMD_CONNECT_REQ:
                // Pads are keyed by sa.toString(), so a repeat connect from the same address and
                // port counts as the same pad.
                GamePad pad = VirtualGamePadManagerProvider.getVirtualGamePad(sa.toString());

                // A known pad gets its connect response again and its last-seen time refreshed.
                // Apart from first registration, this is the only path that refreshes least, so a
                // client stays registered only by repeating connect requests within 9000 ms.
                if (pad != null) {
                    m = buidConnectResp(mGameInfo, pad.playerId);
                    postmsg(new SocketMsg(m, sa));
                    updateLeast(pad);
                } else {
                    // A new client is recorded and then registered on the handler thread, where
                    // its connect response is sent once the pad exists.
                    final ConnectReq req = komsg.getCreq();

                    if (req != null) {
                        MClientInfo c = new MClientInfo();

                        c.sa = sa;
                        c.name = req.getName();
                        c.pid = req.getPid();
                        c.clientVersion = req.getClientVersion();
                        add(c, sa);
                    }
                }

                break;
            case IGP.CMD_QUIT_REQ:
                if (komsg.getQreq() != null) {
                    // Acknowledges first, then schedules the pad's removal on the handler thread.
                    m = buildQuitResp(0);
                    postmsg(new SocketMsg(m, sa));
                    remove(sa.toString());
                }

                break;
            case IGP.CMD_EVENT_REQ:
                Log.i("GPLog", "Server: IGP.CMD_EVENT_REQ " + System.currentTimeMillis());
                GamePad gamePad = VirtualGamePadManagerProvider.getVirtualGamePad(sa.toString());
                final EventReq eventReq = komsg.getEreq();

                // An event from an unregistered address, or one without an event body, gets a quit
                // response instead of being forwarded.
                if (gamePad == null || eventReq == null) {
                    m = buildQuitResp(0);
                    postmsg(new SocketMsg(m, sa));
                } else {
                    final MEvent e = MEvent.newFormPB(eventReq);

                    if (mVGPEventListener != null) {
                        // The listener runs on the socket thread, so slow work here delays every
                        // read and send.
                        mVGPEventListener.onEvent(gamePad, e);
                    }
                }

                break;
            case IGP.CMD_PULL_GAME_LIST_REQUEST:
                if (mVGPRequestDataLisenter != null) {
                    final List<MGameSummary> gSummaryLists = mVGPRequestDataLisenter.onRequestMyGameList();
                    final int size = gSummaryLists.size();
                    int count = 0;
                    boolean isFirstResponse = true;

                    // send the list in chunks of MAX_SINGLE_TRANSIMIT_ITEM entries
                    for (int i = 0; i < size; i++) {
                        count++;

                        // Every fourth item closes a full chunk made of the four indices ending at
                        // i; with ten games, items 0 to 3 go out as NEW and items 4 to 7 as ADD.
                        if (count == MAX_SINGLE_TRANSIMIT_ITEM) {
                            if (isFirstResponse) {
                                final String resultString = Util.serializeToJsonString(gSummaryLists, i - MAX_SINGLE_TRANSIMIT_ITEM + 1, MAX_SINGLE_TRANSIMIT_ITEM);
                                m = buildResponseGameList(IGP.GAME_LIST_RESPONSE_NEW, resultString);
                                postmsg(new SocketMsg(m, sa));
                                isFirstResponse = false;
                            } else {
                                final String resultString = Util.serializeToJsonString(gSummaryLists, i - MAX_SINGLE_TRANSIMIT_ITEM + 1, MAX_SINGLE_TRANSIMIT_ITEM);
                                m = buildResponseGameList(IGP.GAME_LIST_RESPONSE_ADD, resultString);
                                postmsg(new SocketMsg(m, sa));
                            }

                            count = 0;
                        }
                    }

                    // count is always below four after the loop, so a tail message is always sent.
                    // For ten games it holds items 8 and 9 as ADD, and for three games it is the
                    // only message, marked NEW. For eight games it carries zero items as ADD, and
                    // for an empty list it is a single zero-item NEW.
                    if (count < MAX_SINGLE_TRANSIMIT_ITEM) {
                        final String resultString = Util.serializeToJsonString(gSummaryLists, size - count, count);

                        if (size < MAX_SINGLE_TRANSIMIT_ITEM) {
                            m = buildResponseGameList(IGP.GAME_LIST_RESPONSE_NEW, resultString);
                        } else {
                            m = buildResponseGameList(IGP.GAME_LIST_RESPONSE_ADD, resultString);
                        }

                        postmsg(new SocketMsg(m, sa));
                    }
                }

                break;
            case IGP.CMD_START_GAME_REQUEST:
                if (mVGPRequestDataLisenter != null) {
                    // Forwards the requested game id to the listener; no reply is queued.
                    final int gId = komsg.getStartGameReq().getGameId();
                    mVGPRequestDataLisenter.startMyGameById(gId);
                }

                break;
        }
    }

    private void add(final MClientInfo pClientInfo, final SocketAddress sa) {
        if (mHandler != null) {
            // The pad is built, announced and answered on the handler thread, not on the socket
            // thread.
            mHandler.post(new Runnable() {
                public void run() {
                    final GamePad gamePad = new GamePad();
                    gamePad.isVirtual = true;
                    gamePad.name = pClientInfo.name;
                    gamePad.sAddress = pClientInfo.sa;
                    gamePad.version = pClientInfo.clientVersion;

                    if (mVGPChangedListener != null) {
                        mVGPChangedListener.onVGPAdded(gamePad);
                    }

                    // playerId is read only after onVGPAdded has received the pad, and that value
                    // goes into the connect response.
                    final int playerIdx = gamePad.playerId;
                    LOG.d("playerId = " + playerIdx);
                    KOMsg m = buidConnectResp(mGameInfo, playerIdx);
                    postmsg(new SocketMsg(m, sa));
                    updateLeast(gamePad);

                    // Each new registration also asks the request listener to start the game box.
                    if (mVGPRequestDataLisenter != null) {
                        mVGPRequestDataLisenter.startKoTvGamebox();
                    }
                }
            });
        }
    }

    private void remove(final String address) {
        // Removal needs both the handler and a change listener; without a change listener the pad
        // stays registered.
        if (mHandler != null && mVGPChangedListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    // The pad is looked up again on the handler thread, so an address that is no
                    // longer registered is a no-op.
                    final GamePad gamePad = VirtualGamePadManagerProvider.getVirtualGamePad(address);

                    if (gamePad != null && mVGPChangedListener != null) {
                        mVGPChangedListener.onVGPRemoved(gamePad);
                    }
                }
            });
        }
    }

    private void updateLeast(final GamePad pad) {
        if (pad != null) {
            pad.least = System.currentTimeMillis();
        }
    }

    /**
     * Runs each heartbeat on the handler thread. A pad unseen for more than DELAY_HEARTBEAT *
     * DEAD_HEARTBEAT_COUNT = 9000 ms is scheduled for removal, and the loop stops at the first
     * such pad, so at most one pad is dropped per 3000 ms tick.
     */
    private void checkLeast() {
        final HashMap<String, GamePad> gamepads = VirtualGamePadManagerProvider.getVirtualGamePads();
        final Iterator<Entry<String, GamePad>> iter = gamepads.entrySet().iterator();

        while (iter.hasNext()) {
            final Map.Entry<String, GamePad> entry = iter.next();
            final GamePad gamePad = entry.getValue();
            long t = System.currentTimeMillis();

            if (gamePad != null) {
                if (t - gamePad.least > IGP.DELAY_HEARTBEAT * IGP.DEAD_HEARTBEAT_COUNT) {
                    remove(gamePad.sAddress.toString());
                    break;
                }
            }
        }
    }

    /**
     * Receives pad additions and removals; remove does nothing while it is null.
     */
    private OnVGPChangedListener mVGPChangedListener;

    public void setOnGPChangeListener(OnVGPChangedListener pListener) {
        mVGPChangedListener = pListener;
    }

    public interface OnVGPChangedListener {
        public void onVGPAdded(GamePad gamePad);

        public void onVGPRemoved(GamePad gamePad);

        public void onVGPChanged();
    }

    public interface OnGPChangeListener {
        public void onGPListChanged();
    }

    public interface OnCEventListener {
        public void onCConnect(MClientInfo client);

        public void onCEvent(MClientInfo client, MEvent evt);

        public void onCQuit(MClientInfo client);
    }

    /**
     * Supplies the game list and handles start-game and game-box requests; while it is null, those
     * requests are ignored.
     */
    private OnVGPRequestDataListener mVGPRequestDataLisenter;

    public interface OnVGPRequestDataListener {
        public List<MGameSummary> onRequestMyGameList();

        public void startMyGameById(int id);

        public void startKoTvGamebox();
    }

    public void setOnVGPRequestDataListener(OnVGPRequestDataListener listener) {
        mVGPRequestDataLisenter = listener;
    }
}
