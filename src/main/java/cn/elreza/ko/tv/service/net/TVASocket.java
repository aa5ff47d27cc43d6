/*
 * Wraps one non-blocking UDP channel and its selector, driven by a single loop thread. The loop
 * reads datagrams, decodes each as a KOMsg and hands it to the listener, and sends one queued
 * reply per writable pass. The listener supplies both directions: OnREvent takes each decoded
 * message with its sender, OnWEvent yields the next reply, and needWEvent says whether any are
 * waiting. The required order is init, then process on its own thread, then uninit from any
 * thread; process closes everything on its way out.
 */
package cn.elreza.ko.tv.service.net;

import android.util.Log;

import cn.elreza.ko.log.Logger;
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

public class TVASocket {
    private Logger LOG = Logger.getLogger(TVASocket.class);
    /**
     * The selector and the key of the single bound channel are set by init, so setWEvent and
     * process need a successful init first.
     */
    private Selector mselector;
    private SelectionKey mclientKey;

    /**
     * Set by uninit from another thread and read by the loop on every pass, hence volatile.
     */
    private volatile boolean mExit;

    //依赖注入回调接口
    private OnRWEventListener mrwl;

    interface OnRWEventListener {
        public void OnREvent(KOMsgProtos.KOMsg msg, SocketAddress sa);

        public SocketMsg OnWEvent();

        public boolean needWEvent();
    }

    public void setOnRWEventListener(OnRWEventListener l) {
        mrwl = l;
    }


    /**
     * Wakes a select in progress so a newly queued reply is written without waiting out the poll
     * delay.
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
            // A port-only address binds the wildcard address, so datagrams to any local interface
            // are received.
            InetSocketAddress isa = new InetSocketAddress(port);
            channel.socket().bind(isa);
            // Non-blocking mode must be set before the channel can be registered with a selector.
            channel.configureBlocking(false);

            mclientKey = channel.register(mselector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            // The attached Con gives the key its reusable receive buffer.
            mclientKey.attach(new Con());

            // Cleared here so a loop started after an earlier uninit runs again.
            mExit = false;
        } catch (IOException e) {
            ret = false;
            LOG.e("network error: " + (null != e.getMessage() ? e.getMessage() : ""));
            // no thread runs release after a failed init, so the channel and selector close here
            FileSystemUtils.close(channel);
            FileSystemUtils.close(mselector);
        }

        return ret;
    }

    public boolean uninit() {
        boolean ret = true;
        // Only requests the stop; the loop notices after its current select returns and releases
        // the resources itself.
        mExit = true;
        return ret;
    }

    private boolean release() {
        boolean ret = true;

        // An error while closing one key is swallowed so the remaining keys are still closed.
        Iterator<?> sKeys = mselector.keys().iterator();
        while (sKeys.hasNext()) {
            try {
                SelectionKey key = (SelectionKey) sKeys.next();
                key.cancel();
                key.channel().close();
            } catch (IOException e) {
                ret = false;
            } catch (Exception e) {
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
        // Select timeouts in ms for back-off. Each idle pass moves one step up: 1, 2, 4, 8, then
        // 16 for every pass after that. Pending output resets it to 1.
        long[] deltams = new long[]{1, 2, 4, 8, 16};
        int deltaindex = 0;
        while (!mExit) {
            try {

                mselector.select(deltams[deltaindex]);
                Iterator<?> selectedKeys = mselector.selectedKeys().iterator();

                while (selectedKeys.hasNext()) {
                    try {
                        SelectionKey key = (SelectionKey) selectedKeys.next();
                        // Removed by hand because the selector never clears its selected set, and
                        // a key left there would be reported again.
                        selectedKeys.remove();

                        if (!key.isValid()) {
                            continue;
                        }

                        //根据业务逻辑决定谁先谁后 默认先读后写
                        //关注需求变化时减少轮询次数
                        if (key.isReadable()) {
                            read(key);
                            // Flips interest to the other operation. For the registered channel,
                            // the block after this loop then sets it again from needWEvent.
                            key.interestOps(SelectionKey.OP_WRITE);
                        } else if (key.isWritable()) {
                            write(key);
                            key.interestOps(SelectionKey.OP_READ);
                        }

                    } catch (IOException ex) {
                        LOG.e("network error: " + (null != ex.getMessage() ? ex.getMessage() : ""));
                    }
                }

                // Read interest alone while nothing is queued, so an idle channel is not reported
                // writable on every pass.
                if (mclientKey != null && mclientKey.isValid()) {
                    if (mrwl == null || !mrwl.needWEvent()) {
                        mclientKey.interestOps(SelectionKey.OP_READ);
                        //退避算法延时轮询
                        deltaindex++;
                        if (deltaindex >= deltams.length) {
                            deltaindex = deltams.length - 1;
                        }
                    } else {
                        mclientKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        deltaindex = 0;
                    }

                }
            } catch (IOException | ClosedSelectorException e) {
            }
        }

        // Runs only after the exit flag is seen, on the loop's own thread.
        release();
    }

    class Con {
        /**
         * 8 KiB receive buffer. receive silently discards whatever part of a datagram does not
         * fit.
         */
        int BUF_SZ = 8 * 1024;
        ByteBuffer req;

        public Con() {
            req = ByteBuffer.allocate(BUF_SZ);
        }

    }

    private void read(SelectionKey key) throws IOException {

        DatagramChannel chan = (DatagramChannel) key.channel();
        Con con = (Con) key.attachment();
        // Reset so each datagram is stored from position 0, leaving position equal to its length
        // afterwards.
        con.req.clear();

        SocketAddress sa = chan.receive(con.req);
        KOMsgProtos.KOMsg komsg = null;
        ByteBuffer buf = con.req;

        try {
            // Only the received bytes are copied, since the backing array is the whole buffer and
            // may still hold bytes from longer earlier datagrams.
            int len = buf.position();
            byte[] tsrc = buf.array();
            byte[] temp = new byte[len];
            for (int i = 0; i < len; i++) {
                temp[i] = tsrc[i];
            }
            // A datagram that fails to parse leaves komsg null and is dropped without reaching the
            // listener.
            komsg = KOMsgProtos.KOMsg.parseFrom(temp);
            if (null != komsg && 7 == komsg.getCmdtype()) {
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
            SocketMsg sm = mrwl.OnWEvent();


            if (sm != null) {
                if (null != sm.msg && 7 == sm.msg.getCmdtype()) {
                    Log.i("GPLog", "Socket: write -> msg :[" + sm.msg.toString().replace("\n", " ") + "]");
                }
                DatagramChannel chan = (DatagramChannel) key.channel();
                // Each call sends at most one message, so a backlog of n replies needs n writable
                // passes.
                chan.send(ByteBuffer.wrap(sm.msg.toByteArray()), sm.sa);
            }
        }
    }

    /**
     * Pairs an outgoing message with its destination address.
     */
    public static class SocketMsg {
        KOMsgProtos.KOMsg msg;
        SocketAddress sa;

        public SocketMsg(KOMsgProtos.KOMsg m, SocketAddress a) {
            msg = m;
            sa = a;
        }
    }
}
