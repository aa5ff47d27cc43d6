package cn.elreza.ko.gp.event;

import cn.elreza.ko.gp.vo.KOCombKeyEvent;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.gp.vo.KOMotionEvent;
import cn.elreza.ko.gp.vo.KoGame;

import java.util.List;

/**
 * 事件处理器接口.
 * 
 */
public interface IEventHandler {

    /**
     * 初始化游戏.
     * 
     * @param pPlayerIndex 手柄序号.
     */
    void startKoGame(int pPlayerIndex);

    /**
     * 重置数据.
     */
    void reset();

    /**
     * 获取游戏类型.
     * 
     * @return 游戏类型.
     */
    @Deprecated
    int getGameType();

    /**
     * 获取所有关联游戏列表.
     * 
     * @return 游戏列表.
     */
    List<KoGame> getKoGameList();

    /**
     * 分发KEY事件.
     * 
     * @param pKoke KEY事件实例.
     * @return 是否处理完成.
     */
    boolean handleKOKeyEvent(KOKeyEvent pKoke);

    /**
     * 分发组合KEY事件.
     * 
     * @param pCombKoke 组合KEY事件实例.
     * @return 是否处理完成.
     */
    boolean handleKOCombKeyEvent(KOCombKeyEvent pCombKoke);

    /**
     * 分发MOTION事件.
     * 
     * @param pKome MotionEvent实例.
     * @return 是否处理完成.
     */
    boolean handleKOMotionEvent(KOMotionEvent pKome);

    /**
     * 是否需要Motion2Key的转换过程.
     * 
     * @return 是否需要Motion2Key的转换过程.
     */
    boolean needMotion2Key();
}
