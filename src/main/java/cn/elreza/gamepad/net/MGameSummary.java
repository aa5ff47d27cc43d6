/*
 * Carries a short listing entry for a game, with Gson keys fixed by @SerializedName so the JSON
 * stays the same if the Java fields are renamed.
 */
package cn.elreza.gamepad.net;

import cn.elreza.ko.log.Logger;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MGameSummary implements Serializable {

	private final static Logger LOG = Logger.getLogger(MGameSummary.class);
	private static final long serialVersionUID = 940887748906170645L;
	@SerializedName("gameId")
	public int gameId;

	@SerializedName("gameName")
	public String gameName;

	@SerializedName("enName")
	public String enName;

	@SerializedName("icoUrl")
	public String icoUrl;

	@SerializedName("rate")
	public float rate;

	@SerializedName("language")
	public String language;

	public MGameSummary() {
	}

	public MGameSummary(int gId, String gName, String eName, String ico,float r,String lang) {
		this.gameId = gId;
		this.gameName = gName;
		this.enName=eName;
		this.icoUrl=ico;
		this.rate=r;
		this.language=lang;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append('}');

		return sb.toString();
	}

	/**
	 * Two summaries match when both have a positive and equal gameId; otherwise, for example with
	 * ids of 0, only the same instance is equal, through Object.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MGameSummary) {
			MGameSummary m = (MGameSummary) o;
			if (gameId > 0 && m.gameId > 0 && gameId == m.gameId) {
				return true;
			}
		}

		return super.equals(o);
	}
}
