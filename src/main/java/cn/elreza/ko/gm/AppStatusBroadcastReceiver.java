/*
 * Keeps stored game records in step with system package broadcasts. The package name from the
 * intent is looked up through the GameManager singleton, and packages that are not known games are
 * ignored. An add or replace marks the game as installed. A real removal deletes the game's APK
 * file and then its record.
 */
package cn.elreza.ko.gm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.elreza.ko.gm.vo.Game;
import cn.elreza.ko.log.Logger;

import java.io.File;

/**
 * 应用程序状态监听广播接收器,监听应用程序游戏的安装状态
 */
public class AppStatusBroadcastReceiver extends BroadcastReceiver {

    private static final Logger LOG = Logger.getLogger(AppStatusBroadcastReceiver.class);

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //初始化游戏信息对象
        Game game = null;
        // The package name is the scheme-specific part of the data URI, so
        // "package:com.example.game" gives "com.example.game". An empty result skips all handling.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (!TextUtils.isEmpty(packageName)) {
            GameManager gm = GameManager.getInstance();
            game = gm.getGameByPackageName(packageName);
            //若游戏不在列表之中,则不做后续处理
            if(game == null){
                return;
            }
            String action = intent.getAction();
            //若为安装或替换游戏,则更改游戏状态为已安装
            if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // A replace also sets the installed status, so after an update the game ends up
                // marked installed.
                gm.updateGameStatus(game.getID(), Game.STATUS_INSTALLED);
            }
            //若为卸载应用,则删除游戏安装包及数据库中的游戏记录
            // An update sends the removed broadcast with EXTRA_REPLACING before the replaced one;
            // the game stays.
            else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // The APK path joins the stored directory and file name with the platform
                // separator, for example "/sdcard/games" and "a.apk" give "/sdcard/games/a.apk".
                String apkPath = new StringBuffer(game.getFilePath()).append(File.separator).append(game.getFileName()).toString();
                File apkFile = new File(apkPath);
                if (apkFile != null && apkFile.exists()) {
                    apkFile.delete();
                }
                // The record is deleted whether or not the file existed, and the result of
                // delete() is not checked.
                gm.deleteGame(game);
            }
        }

    }
}
