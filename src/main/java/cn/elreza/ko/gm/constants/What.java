package cn.elreza.ko.gm.constants;

/**
 * 用于游戏管理模块的Handle forward and receive的消息内容定义类
 *
 */
public class What {

    // inner message
    /** 消息：下载引擎内部通信初始化 */
    public static final int ENGINE_INTERNAL_INITIALED = 1000;
    /** 消息：下载引擎内部通信资源释放 */
    public static final int ENGINE_INTERNAL_RELEASE = 1001;
    /** 消息：下载引擎内部通信增加任务 */
    public static final int ENGINE_INTERNAL_ADD_TASK = 1002;
    /** 消息：下载引擎内部通信暂停任务 */
    public static final int ENGINE_INTERNAL_PAUSE_TASK = 1003;
    /** 消息：下载引擎内部通信恢复任务 */
    public static final int ENGINE_INTERNAL_RESUME_TASK = 1004;
    /** 消息：下载引擎内部通信删除任务 */
    public static final int ENGINE_INTERNAL_DELETE_TASK = 1005;
    /** 消息：下载引擎内部通信刷新任务 */
    public static final int ENGINE_INTERNAL_REFRESH_TASKS = 1006;
    /** 消息：暂停下载引擎 */
    public static final int ENGINE_INTERNAL_PAUSE_ENGINE = 1007;
    /** 消息：恢复下载引擎*/
	public static final int ENGINE_INTERNAL_RESUME_ENGINE = 1008;

    // external message
    /** 消息：下载引擎向外转发任务状态变化 */
    public static final int ENGINE_EXTERNAL_TASK_STATUS_CHANGED = 1100;
    /** 消息：下载引擎向外转发任务已放入列表等待 */
    public static final int ENGINE_EXTERNAL_TASK_WAITING = 1101;
    /** 消息：下载引擎向外转发任务添加成功 */
    public static final int ENGINE_EXTERNAL_TASK_ADDED = 1102;
    /** 消息：下载引擎向外转发任务添加失败 */
    public static final int ENGINE_EXTERNAL_TASK_ADD_FAILED = 1103;
    /** 消息：下载引擎向外转发任务删除 */
    public static final int ENGINE_EXTERNAL_TASK_DELETED = 1104;
    /** 消息：下载引擎初始化完成 */
    public static final int ENGINE_EXTERNAL_INITIALED = 1105;
    /** 消息：下载引擎向外转发任务解压开始 */
    public static final int ENGINE_EXTERNAL_UNZIP_START = 1106;
    /** 消息：下载引擎向外转发任务解压中 */
    public static final int ENGINE_EXTERNAL_UNZIPPING = 1107;
    /** 消息：下载引擎向外转发任务解压完成 */
    public static final int ENGINE_EXTERNAL_UNZIP_FINISH = 1108;
    /** 消息：下载引擎向外转发任务解压过程中发生异常 */
    public static final int ENGINE_EXTERNAL_UNZIP_FAIL = 1109;
    
    // system message
    /**
     * 消息：运行指令转发
     */
    public static final int JNI_BRIDGE = 500;

}
