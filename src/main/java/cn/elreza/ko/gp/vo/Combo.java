/*
 * Plays a timed sequence of key events, parsed from JSON, to an event handler on the calling
 * thread, sleeping each event's duration in milliseconds between sends. Another thread may call
 * cancle to stop playback. The cancel flag stays set afterwards, so reset must run before the same
 * object is launched again.
 */
package cn.elreza.ko.gp.vo;

import cn.elreza.ko.gp.event.IEventHandler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class Combo {

    public Stack<Event> mCommboSequence;
    private AtomicBoolean isCancle = new AtomicBoolean(false);
    /**
     * The thread that launch is playing on, so cancle can wake it from its pause.
     */
    private volatile Thread mPlayThread;

    public static class Event{
        int code;
        int action;
        String des;
        int duration;
        
        
        
        @Override
        public String toString() {
            return String.format("Commbo:des[%s],code[%d],action[%d],duration[%d]", des,code,action,duration);
        }
        
    }

    /**
     * Gson fills the Stack from the JSON array in array order, and the for-each in launch walks it
     * from index 0, so events play in listed order.
     */
    public Combo(String josnCommboSequence) {

        Gson gson = new Gson();
        mCommboSequence = gson.fromJson(josnCommboSequence,
                new TypeToken<Stack<Event>>() {
                }.getType());

    }

    /**
     * Default sequence: down pressed then released, right pressed then released, then A pressed
     * and released. Codes are Android KeyEvent key codes, and action 0 is a press and 1 a release.
     */
    public static final String DEFAULT_JOSN_COMMBO_SEQUENCE = "[{\"code\":20,"
            + "\"action\":0,"
            + "\"duration\":200,"
            + "\"des\":\"\u2193\"},"
            + "{\"code\":20,"
            + "\"action\":1,"
            + "\"duration\":200,"
            + "\"des\":\"\u2193\"},"
            + "{\"code\":22,"
            + "\"action\":0,"
            + "\"duration\":100,"
            + "\"des\":\"\u2192\"},"
            + "{\"code\":22,"
            + "\"action\":1,"
            + "\"duration\":100,"
            + "\"des\":\"\u2192\"},"
            + "{\"code\":96,"
            + "\"action\":0,"
            + "\"duration\":300,"
            + "\"des\":\"A\"},"
            + "{\"code\":96,"
            + "\"action\":1,"
            + "\"duration\":100,"
            + "\"des\":\"A\"}]";
    
    
    public void launch(IEventHandler pEventHandler){
        
    }

    public void launch(final GamePad gamePad, final IEventHandler pEventHandler) {

        mPlayThread = Thread.currentThread();
        // The loop throws a NullPointerException if the JSON given to the constructor was "null".
        for (Event event : mCommboSequence) {
            KOKeyEvent koe = new KOKeyEvent(event.action, event.code, gamePad);
            pEventHandler.handleKOKeyEvent(koe);

            // The flag is checked after the send, so the event just dispatched has already gone
            // out before the loop stops.
            if (isCancle.get()) {
                break;
            }

            System.out.println(event);
            try {
                // An interrupt from cancle ends the pause early; the exception is only printed and
                // the loop goes on to its next step.
                Thread.sleep(event.duration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clearing the thread reference keeps a later cancle from interrupting this thread once
        // playback has ended.
        mPlayThread = null;

    }

    public void cancle() {
        // The flag is set first, so the woken playback thread sends one more event at most.
        isCancle.set(true);
        Thread playThread = mPlayThread;
        if (playThread != null) {
            playThread.interrupt();
        }
    }
    
    /**
     * Needed before relaunching after a cancel; otherwise launch stops right after sending the
     * first event.
     */
    public void reset() {
        isCancle.set(false);
    }

}
