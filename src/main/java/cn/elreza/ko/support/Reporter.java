/*
 * Wraps the Umeng analytics agent behind static calls. Call init once first: it sets the app key
 * and channel from ReporterConstant, and it turns off automatic activity duration tracking.
 * Because of that, pages are timed by hand: each resume overload must be matched by the pause
 * overload that gets the same page name. onEvent sends one ReportEvent to both Umeng and
 * KOStatAgent. reportEvent sends a bare event ID to Umeng only.
 */
package cn.elreza.ko.support;

import android.app.Activity;
import android.content.Context;

import cn.elreza.ko.log.Logger;
import cn.elreza.ko.net.KOResponseCallback;
import cn.elreza.ko.net.Response;
import cn.elreza.ko.support.analytics.KOStatAgent;
import cn.elreza.ko.support.analytics.event.ReportEvent;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 报表管理
 */
public class Reporter {
    private final static Logger LOG = Logger.getLogger(Reporter.class);

    /**
     * 初始化一些报表配置
     * @param pEnableUmengCatchException 是否让umeng处理未捕获的异常
     */
    public final static void init(final boolean pEnableUmengCatchException) {
        //1、设置appkey,channel
        AnalyticsConfig.setAppkey(ReporterConstant.UMENG_APPKEY);
        // Both values are set before any agent call below, so the first session is tagged with
        // this key and channel.
        AnalyticsConfig.setChannel(ReporterConstant.UMENG_CHANNEL);
        //2、是否根据Activity页面统计,
        //跟resume,pause配合使用
        MobclickAgent.openActivityDurationTrack(false);
        //3、是否捕获全局异常
        MobclickAgent.setCatchUncaughtExceptions(pEnableUmengCatchException);
    }

    /**
     * 跟pause方法配合使用，标识Activity的生命周期
     *
     * @param pActivity 当前Activity
     */
    public final static void resume(final Activity pActivity){
        // The page name is the simple class name, so two activities with the same simple name in
        // different packages are counted as one page.
        MobclickAgent.onPageStart(pActivity.getClass().getSimpleName());
        // The page is started before the session resume, and pause undoes the two in reverse
        // order.
        MobclickAgent.onResume(pActivity);
    }

    /**
     * 用来支持不是Activity类型的
     * @param pClassName 页面名称
     */
    public final static void resume(final String pClassName){
        // This starts only a page, not a session. It suits views or fragments inside an activity
        // that already calls resume(Activity).
        MobclickAgent.onPageStart(pClassName);
    }

    /**
     * 跟resume方法配合使用，标识Activity的生命周期
     *
     * @param pActivity 当前Activity
     */
    public final static void pause(final Activity pActivity){
        // The name is built the same way as in resume(Activity), so the page started there is the
        // one that ends here.
        MobclickAgent.onPageEnd(pActivity.getClass().getSimpleName());
        MobclickAgent.onPause(pActivity);
    }

    /**
     * The name must be exactly the string given to resume(String), or the page is never closed.
     */
    public final static void pause(final String pClassName){
        MobclickAgent.onPageEnd(pClassName);
    }
    /**
     * 方便友盟统计错误日志
     * @param pContext 上下文
     * @param pErrorString 错误信息
     */
    public final static void onError(final Context pContext,final String pErrorString){
        MobclickAgent.reportError(pContext, pErrorString);
    }

    /**
     * 方便友盟统计错误日志
     *
     * @param pContext 上下文
     * @param pError   可以是try-catch拦截到的错误
     */
    public final static void onError(final Context pContext, final Throwable pError) {
        MobclickAgent.reportError(pContext, pError);
    }

    /**
     * 统计事件
     *
     * @param pContext 上下文
     * @param pEvent 事件
     * @param pCallback 上报回调
     */
    public final static void onEvent(Context pContext, ReportEvent pEvent, KOResponseCallback<Response<Void>> pCallback) {
        // A null event, or one whose ID is still 0 or negative, is dropped without a word: neither
        // agent is called and pCallback is never invoked.
        if (pEvent != null && pEvent.getEventID() > 0) {
            // The map holds only pairs put with pSendToUmeng true. For example, after put("a","1")
            // alone the map is empty, so only the event name is sent.
            if (pEvent.getProperties().size() > 0) {
                MobclickAgent.onEvent(pContext, pEvent.getEventName(), pEvent.getProperties());
            } else {
                MobclickAgent.onEvent(pContext, pEvent.getEventName());
            }
            // KOStatAgent gets the whole event, including every parameter stored in its request,
            // whatever the Umeng flag was.
            KOStatAgent.onEvent(pContext, pEvent, pCallback);
        }
    }

    public static void setDebugMode(boolean pDebugMode) {
        MobclickAgent.setDebugMode(pDebugMode);
    }

    /**
     * Unlike onEvent, this skips ReportEvent and the own stat server entirely.
     */
    public static void reportEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * 统计事件，参数为空时只上报事件ID
     */
    public static void reportEvent(Context context, String eventId, Map<String, String> properties) {
        // A null or empty map falls back to the ID-only overload, so Umeng never gets an empty
        // property map.
        if (properties != null && !properties.isEmpty()) {
            MobclickAgent.onEvent(context, eventId, properties);
        } else {
            reportEvent(context, eventId);
        }
    }
}
