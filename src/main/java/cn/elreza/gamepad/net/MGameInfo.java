/*
 * Holds the description of one game session exchanged over the network: emulator type, name,
 * player slot, button count and stick layout. newFormPB builds an instance from a
 * KOMsgProtos.GameInfo message and buidGameInfo turns it back into one, so both must be kept in
 * step when a field is added. Instances are also Java-serializable, and the fixed serialVersionUID
 * keeps stored forms readable while it stays unchanged.
 */
package cn.elreza.gamepad.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

public class MGameInfo implements Serializable {
    private static final long serialVersionUID = 1470151569990100682L;
    private static final String DEFAULT_GAME_NAME = "KOGameBox";
    public int emuType;
    public String name;
    public int player;
    public int numofbtn;
    public int sticktype;
    public int stickways;
    public int gameId;

    /**
     * Defaults describe no running game: the default name makes isDefaultGame() return true, and
     * player stays -1 until it is set.
     */
    public MGameInfo() {
        emuType = MEvent.EMU_T_SYS;
        name = DEFAULT_GAME_NAME;
        player = -1;
        numofbtn = 4;
        sticktype = 2;
        stickways = 8;
        gameId = 0;
    }

    public boolean isDefaultGame() {
        // Compares ignoring case, so "kogamebox" also counts as the default; the log line prints
        // true only when a real game is named.
        boolean isDefault = DEFAULT_GAME_NAME.equalsIgnoreCase(name);
        Log.i("GPLog", "Game Start ? " + (!isDefault));
        return isDefault;
    }

    public static MGameInfo newFormPB(KOMsgProtos.GameInfo gameInfo) {
        MGameInfo tmpGameInfo = new MGameInfo();

        tmpGameInfo.name = gameInfo.getName();
        tmpGameInfo.player = gameInfo.getPlayer();
        tmpGameInfo.numofbtn = gameInfo.getNumofbtn();
        tmpGameInfo.sticktype = gameInfo.getSticktype();
        tmpGameInfo.stickways = gameInfo.getStickways();
        tmpGameInfo.emuType = gameInfo.getEmuType();
        tmpGameInfo.gameId = gameInfo.getGameId();

        return tmpGameInfo;
    }

    /**
     * The stored player field is not sent; the caller's iplayer goes into the message instead.
     */
    public KOMsgProtos.GameInfo buidGameInfo(int iplayer) {
        KOMsgProtos.GameInfo.Builder builder = KOMsgProtos.GameInfo.newBuilder();
        builder.setName(name);
        builder.setPlayer(iplayer);
        builder.setNumofbtn(numofbtn);
        builder.setSticktype(sticktype);
        builder.setStickways(stickways);
        builder.setEmuType(emuType);
        builder.setGameId(gameId);

        return builder.build();
    }

    /**
     * Equal only when both have the same non-empty name and the same emuType; player, buttons,
     * sticks and gameId are ignored, and a null or empty name makes an object unequal even to
     * itself.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && (o instanceof MGameInfo)) {
            MGameInfo tmp = (MGameInfo) o;
            if (!TextUtils.isEmpty(name) && name.equals(tmp.name) && emuType == tmp.emuType) {
                result = true;
            }
        }
        return result;
    }

    @Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{')
				.append("name : " + name + ",")
				.append("player index : " + player + ",")
				.append("button number : " + numofbtn + ",")
				.append("stick type : " + sticktype + ",")
				.append("stickways : " + stickways)
				.append('}');
		
		return sb.toString();
	}

}
