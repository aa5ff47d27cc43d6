package cn.elreza.ko.gm.download.listener;

import java.util.List;

/**
 * 下载引擎监听器
 */
public interface IDownloadListener {

    /**
     * 下载引擎事件：即将启动消息
     *
     */
    void onEngineStart();

    /**
     * 下载引擎事件：任务成功加入队列
     *
     * @param pTaskID 任务ID
     */
    void onTaskAdded(int pTaskID);

    /**
     * 下载引擎事件：任务等待
     *
     * @param pGameID 游戏ID
     */
    void onTaskWaiting(int pGameID);

    /**
     * 下载引擎事件：添加任务（文件）失败
     *
     * @param pGameID 游戏ID
     * @param pResult 操作返回结果
     * @param pDescription 描述
     */
    void onTaskAddFailed(int pGameID, int pResult, String pDescription);

    /**
     * 下载引擎事件：任务删除结果
     *
     * @param pGameID 游戏ID
     * @param pTaskID 任务ID
     */
    void onTaskDeleted(int pGameID, int pTaskID);

    /**
     * 引擎事件：任务状态变更
     *
     * @param pAffectedTaskIDList 受影响的TaskID
     */
    void onTaskStatusChanged(List<Integer> pAffectedTaskIDList);

    /**
     * 引擎事件：解压状态变更
     *
     * @param pGameID 游戏ID
     * @param pZipStatus 状态
     * @param pTotalBytes 总的大小
     * @param pZippedBytes 完成大小
     * @param pZipErrorMsg zip解压错误信息
     */
    void onZipStatusChanged(int pGameID, int pZipStatus, long pTotalBytes, long pZippedBytes, String pZipErrorMsg);

}
