/*
 * Owns one non-blocking UDP channel that init binds and process services on a single thread. Each
 * readable datagram is parsed into a KOMsg and passed to the OnRWEventListener, and each writable
 * event sends one message taken from it. The listener's needWEvent decides whether write interest
 * stays on and whether select waits 1 ms or backs off toward 16 ms. uninit only raises mExit;
 * process then leaves its loop and release closes the channel and selector. The order is therefore
 * init, then a blocking process, then uninit from another thread.
 */
package cn.elreza.gamepad.net;

import static java.nio.channels.SelectionKey.OP_READ;
import static java.nio.channels.SelectionKey.OP_WRITE;

import android.util.Log;

import cn.elreza.gamepad.net.KOMsgProtos.KOMsg;
import cn.elreza.ko.util.FileSystemUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

/**
 * socket.
 */
public class GPSocket {
    static private GPSocket minstance;

    /**
     * for singleton.
     * 
     * @return singleton obj.
     */
    static synchronized public GPSocket getInstance() {
        if (minstance == null) {
            minstance = new GPSocket();
        }

        return minstance;
    }

    /**
     * Created by init and closed by release; setWEvent and process both use it.
     */
    private Selector mselector;
    /**
     * Key of the one bound channel; its interest set is rewritten after every select.
     */
    private SelectionKey mclientKey;
    /**
     * Volatile because uninit is called on a thread other than the one running process.
     */
    private volatile boolean mExit;
    private OnRWEventListener mrwl;

    /**
     * Receive buffer attached to the channel's key; 8192 bytes caps a datagram, since
     * DatagramChannel.receive discards whatever does not fit.
     */
    class Con {
        int BUF_SZ = 8192;
        ByteBuffer req;

        // allocating the buffer
        public Con() {
            req = ByteBuffer.allocate(BUF_SZ);
        };
    }

    /**
     * All three callbacks are invoked on the thread running process.
     */
    interface OnRWEventListener {
        public void OnREvent(KOMsg msg, SocketAddress sa);

        public SocketMsg OnWEvent();

        public boolean needWEvent();
    }

    /**
     * Pairs a message with the address it goes to.
     */
    public static class SocketMsg {
        KOMsg msg;
        SocketAddress sa;

        public SocketMsg(KOMsg m, SocketAddress a) {
            msg = m;
            sa = a;
        }
    }

    public void setOnRWEventListener(OnRWEventListener l) {
        mrwl = l;
    }

    /**
     * Cuts short a pending select so process checks needWEvent again without waiting for its
     * timeout.
     */
    public void setWEvent() {
        mselector.wakeup();
    }

    public boolean init(int port) {
        boolean ret = true;
        DatagramChannel channel = null;

        try {
            mselector = Selector.open();

            channel = DatagramChannel.open();
            InetSocketAddress isa = new InetSocketAddress(port);

            channel.socket().bind(isa);
            channel.configureBlocking(false);
            // Registered for both reads and writes at first; process narrows the interest after
            // the first select.
            mclientKey = channel.register(mselector, OP_READ | OP_WRITE);
            mclientKey.attach(new Con());
            mExit = false;
        } catch (IOException e) {
            ret = false;
            // no thread runs release after a failed init, so the channel and selector close here
            FileSystemUtils.close(channel);
            FileSystemUtils.close(mselector);
        }

        return ret;
    }

    /**
     * Returns at once; the actual closing happens later in release, on the process thread.
     */
    public boolean uninit() {
        boolean ret = true;

        mExit = true;
        return ret;
    }

    /**
     * Each key is cancelled and its channel closed, and a failure on one key does not stop the
     * others.
     */
    private boolean release() {
        boolean ret = true;
        Iterator<?> sKeys = mselector.keys().iterator();

        while (sKeys.hasNext()) {
            try {
                SelectionKey key = (SelectionKey) sKeys.next();

                key.cancel();
                key.channel().close();
            } catch (IOException e) {
                ret = false;
            } catch (Exception e) {
                Log.e("GPSocket", "release", e);
            }
        }
        try {
            // a closed channel lets go of its port only once its selector closes
            mselector.close();
        } catch (IOException e) {
            ret = false;
        }

        return ret;
    }

    public void process() {
        // select timeouts, growing while there is nothing to write
        final long[] deltams = new long[] { 1, 2, 4, 8, 16 };
        int deltaindex = 0;

        while (!mExit) {
            try {
                // Waits at most the current timeout; a wakeup from setWEvent returns early.
                mselector.select(deltams[deltaindex]);

                Iterator<?> selectedKeys = mselector.selectedKeys().iterator();

                while (selectedKeys.hasNext()) {
                    try {
                        SelectionKey key = (SelectionKey) selectedKeys.next();

                        // The key must leave the selected set, or the next select would report it
                        // again.
                        selectedKeys.remove();

                        if (!key.isValid()) {
                            continue;
                        }

                        // Reading takes priority, so a key that is both readable and writable only
                        // reads this round; the interest set is reset after this loop anyway.
                        if (key.isReadable()) {
                            read(key);
                            key.interestOps(OP_WRITE);
                        } else if (key.isWritable()) {
                            write(key);
                            key.interestOps(OP_READ);
                        }
                    } catch (IOException ie) {
                    }
                }

                // Write interest stays on only while the listener has queued messages; otherwise
                // the timeout steps through 1, 2, 4, 8 and 16 ms and then stays at 16.
                if (mclientKey.isValid()) {
                    if (mrwl != null && mrwl.needWEvent()) {
                        mclientKey.interestOps(OP_READ | OP_WRITE);
                        deltaindex = 0;
                    } else {
                        mclientKey.interestOps(OP_READ);
                        deltaindex++;

                        if (deltaindex >= deltams.length) {
                            deltaindex = deltams.length - 1;
                        }
                    }
                }
            } catch (IOException e) {
            } catch (ClosedSelectorException e) {
            }
        }

        release();
    }

    private void read(SelectionKey key) throws IOException {
        DatagramChannel chan = (DatagramChannel) key.channel();
        Con con = (Con) key.attachment();
        KOMsg komsg = null;

        // clear the buffer
        con.req.clear();

        // receive returns the sender, which the listener uses as the reply address; the datagram's
        // length is the buffer's position afterwards.
        SocketAddress sa = chan.receive(con.req);
        // parse the received datagram
        ByteBuffer buf = con.req;

        try {
            // Copies only the received bytes, because array() spans the whole 8192-byte buffer.
            int len = buf.position();
            byte[] tsrc = buf.array();
            byte[] temp = new byte[len];

            for (int i = 0; i < len; i++) {
                temp[i] = tsrc[i];
            }

            // A datagram that fails to parse is logged and dropped, since komsg stays null.
            komsg = KOMsg.parseFrom(temp);

            if (komsg != null && komsg.getCmdtype() == IGP.CMD_EVENT_REQ) {
                Log.i("GPLog", "Socket: read -> msg :[" + komsg.toString().replace("\n", " ") + "]");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (komsg != null && mrwl != null) {
            mrwl.OnREvent(komsg, sa);
        }
    }

    private void write(SelectionKey key) throws IOException {
        if (mrwl != null) {
            // Sends one message per writable event; later ones wait for following rounds while
            // needWEvent keeps write interest on.
            SocketMsg sm = mrwl.OnWEvent();

            if (sm != null) {
                if (sm.msg != null && sm.msg.getCmdtype() == IGP.CMD_EVENT_REQ) {
                    Log.i("GPLog", "Socket: write -> msg :[" + sm.msg.toString().replace("\n", " ") + "]");
                }

                DatagramChannel chan = (DatagramChannel) key.channel();

                chan.send(ByteBuffer.wrap(sm.msg.toByteArray()), sm.sa);
            }
        }
    }
}
