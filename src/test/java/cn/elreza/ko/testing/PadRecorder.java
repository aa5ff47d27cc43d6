/*
 * Acts as both the app's event handler and its pad-change listener and appends what reaches it to
 * one shared list. Key and motion events go into seen as objects, and pad changes go in as strings
 * such as "added phone". Tests poll seen through Pump and pick events out by type with all().
 * Combination-key events and the game-related calls are accepted but not recorded.
 */
package cn.elreza.ko.testing;

import cn.elreza.ko.gp.OnGamePadChangeListener;
import cn.elreza.ko.gp.event.IEventHandler;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.KOCombKeyEvent;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.gp.vo.KOMotionEvent;
import cn.elreza.ko.gp.vo.KoGame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An app's event handler and pad listener that records what reaches it: key and motion events,
 * and "added NAME", "removed NAME", "map NAME" for the pads.
 */
public class PadRecorder implements IEventHandler, OnGamePadChangeListener {
    /**
     * Written from service threads and read from the test thread, so the list is synchronized.
     */
    public final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

    public <T> List<T> all(Class<T> pType) {
        List<T> out = new ArrayList<>();
        // Iterates over a toArray snapshot, so adds made during the loop cannot break the
        // iteration.
        for (Object o : seen.toArray()) {
            if (pType.isInstance(o)) {
                out.add(pType.cast(o));
            }
        }
        return out;
    }

    /**
     * Returns true so that each key and motion event counts as handled after it is recorded.
     */
    @Override public boolean handleKOKeyEvent(KOKeyEvent e) { seen.add(e); return true; }
    @Override public boolean handleKOMotionEvent(KOMotionEvent e) { seen.add(e); return true; }
    @Override public boolean handleKOCombKeyEvent(KOCombKeyEvent e) { return true; }
    @Override public void startKoGame(int p) { }
    @Override public void reset() { }
    @Override public int getGameType() { return 0; }
    /**
     * Returns null, not an empty list, so any caller that iterates this result gets no games.
     */
    @Override public List<KoGame> getKoGameList() { return null; }
    @Override public boolean needMotion2Key() { return false; }
    @Override public void onGamePadAdded(GamePad p) { seen.add("added " + p.name); }
    @Override public void onGamePadRemoved(GamePad p) { seen.add("removed " + p.name); }
    @Override public void onGamePadChanged() { }
    @Override public void onGamePadKeyMapChanged(GamePad p) { seen.add("map " + p.name); }
    @Override public void onSuspectedGamePadFound(List<GamePad> l) { }
}
