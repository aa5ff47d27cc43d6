package cn.elreza.ko.gp;

import cn.elreza.ko.gp.vo.GamePad;

import java.util.List;

/**
 * 当系统手柄变化时的回调接口
 */
public interface OnGamePadChangeListener {

    /**
     * 添加GamePad时回调接口
     */
    public void onGamePadAdded(GamePad pGamePad);

    /**
     * 删除GamePad时回调接口
     */
    public void onGamePadRemoved(GamePad pGamePad);

    /**
     * 当GamePad发生变化时回调接口
     */
    public void onGamePadChanged();

    /**
     * 当手柄按键映射信息进行过修改时回调
     *
     * @param pGamePad 要是需要进行按键配置的手柄
     */
    public void onGamePadKeyMapChanged(GamePad pGamePad);

    /**
     * 当有手柄模糊匹配时的回调
     *
     * @param pSuspectedList 疑似手柄列表
     */
    public void onSuspectedGamePadFound(List<GamePad> pSuspectedList);
}
