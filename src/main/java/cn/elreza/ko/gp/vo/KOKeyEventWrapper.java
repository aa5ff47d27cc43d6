/*
 * Pairs a KOKeyEvent with a timestamp so that a platform KeyEvent can be matched to it by action,
 * key code and closeness in time.
 */
package cn.elreza.ko.gp.vo;

import android.view.KeyEvent;

import com.yunos.tv.exdeviceservice.keyboard.DKeyEvent;

public class KOKeyEventWrapper extends DKeyEvent {

	static private int DELAY = 100;

	public KOKeyEvent dKeyEvent;
	
	public long time;


	public KOKeyEventWrapper(KOKeyEvent pKeyEvent, long now) {
		this.dKeyEvent = pKeyEvent;
		time = now;
	}
	
	/**
	 * A match needs event times less than 100 ms apart: a stored time of 1000 matches 1099 but not
	 * 1100. Anything else falls back to DKeyEvent's equals.
	 */
	public boolean equals(Object pEvent) {
		if (pEvent instanceof KeyEvent) {
			KeyEvent keyEvent = (KeyEvent) pEvent;
			if (Math.abs(keyEvent.getEventTime() - time) < DELAY
					&& keyEvent.getAction() == this.dKeyEvent.action
					&& keyEvent.getKeyCode() == this.dKeyEvent.code) {
				return true;
			}
		}

		return super.equals(pEvent);
	}
}
