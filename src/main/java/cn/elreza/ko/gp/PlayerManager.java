/*
 * Hands out player ids 0 to 3 from static flags shared by the whole process, giving the lowest
 * free id on request and freeing ids on removal.
 */
package cn.elreza.ko.gp;

import cn.elreza.ko.log.Logger;

import java.util.Arrays;

/**
 * 玩家管理器（负责分配和回收玩家编号）
 */
public class PlayerManager {

    public static final int MAX_AVAILABLE_PLAYER_COUNT = 4;
    private static final Logger LOG = Logger.getLogger(PlayerManager.class);
    private static int mCurrentPlayerId = -1;

    // 可用的PlayerId标识码
    private static final boolean[] mAvaliablePlayerIdFlags = {
            true, true, true, true
    };

    public static int getCurrentPlayerId() {
        return mCurrentPlayerId;
    }

    /**
     * Takes the lowest free slot; with 0 and 2 taken, for example, it returns 1. When all four are
     * taken no flag changes and the last assigned id comes back again.
     */
    public static int getNextPlayerId() {
        for (int i = 0; i < mAvaliablePlayerIdFlags.length; i++) {
            if (mAvaliablePlayerIdFlags[i]) {
                mCurrentPlayerId = i;
                mAvaliablePlayerIdFlags[i] = false;
                break;
            }
        }
        return mCurrentPlayerId;
    }

    /**
     * Ids outside 0 to 3 are ignored; freeing an id leaves mCurrentPlayerId as it was.
     */
    public static void removePlayer(int pPlayerId) {
        if (pPlayerId > -1 && pPlayerId < MAX_AVAILABLE_PLAYER_COUNT) {
            mAvaliablePlayerIdFlags[pPlayerId] = true;
        }
    }

    public void logAvaliablePlayers() {
        LOG.d("AvaliablePlayers: " + Arrays.toString(mAvaliablePlayerIdFlags));
    }
}
