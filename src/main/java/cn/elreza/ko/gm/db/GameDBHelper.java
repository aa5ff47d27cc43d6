/*
 * Opens the game-management SQLite database and builds its schema of three tables: game,
 * game_recycler and task. The constructor picks either the app's default database location, given
 * only a bare name, or a file under a caller-given directory opened through the LocalDBContext
 * wrapper. onCreate builds each table only if sqlite_master does not already list it, so it can
 * run again after dropAllTables. onUpgrade adds missing columns step by step, keyed on the stored
 * version, and onDowngrade throws the data away and rebuilds the schema. Most SQL failures are
 * caught and logged instead of being thrown.
 */
package cn.elreza.ko.gm.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import cn.elreza.ko.gm.GameManager;
import cn.elreza.ko.log.Logger;

import java.io.File;

/**
 * 游戏管理模块 数据库帮助类
 */
public class GameDBHelper extends SQLiteOpenHelper {

    private static final Logger LOG = Logger.getLogger(GameDBHelper.class);

    /**
     * When the stored version is lower than this value, onUpgrade runs. The isapp step checks
     * newVersion == 4 exactly, so that condition is tied to this value.
     */
    private static int DB_VERSION = 4;
    /**
     * This is the bare database name in default mode, and the file name appended to pDBPath in
     * directory mode.
     */
    private static String DB_NAME = "cn.elreza.gm.db";

    public GameDBHelper(Context context, SQLiteDatabase.CursorFactory factory, String pDBPath, boolean pUseSdcardDB) {
        // In directory mode, pDBPath "/sdcard/x" gives the full path "/sdcard/x/cn.elreza.gm.db".
        // The wrapped context then opens that exact path when the helper asks it to open or create
        // the database.
        super(pUseSdcardDB?new LocalDBContext(context):context, pUseSdcardDB? new File(pDBPath, DB_NAME).getPath() : DB_NAME, factory, DB_VERSION);
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three create methods check for an existing table first, so the order only decides
        // which failures get logged first.
        createGameTable(db);
        createGameRecyclerTable(db);
        createTaskTable(db);
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 1 -> 2及以上
        if (oldVersion == 1 && newVersion >= 2) {
            // Only version 1 lacks task.errorcode. Databases created by createTaskTable already
            // have the column.
            alterTaskTableAddColumnErrorcode(db);
        }
        // 1~2 -> 3及以上
        if ((oldVersion == 1 || oldVersion == 2) && newVersion >= 3) {
            // Traced: old 1 to new 4 runs errorcode, then packagename, then isapp. Old 2 runs
            // packagename and isapp, and old 3 runs only isapp.
            alterGameTableAddColumnPackageName(db);
        }
        // 1~3
        if (oldVersion > 0 && oldVersion < 4 && newVersion == 4) {
            // This step needs newVersion to equal 4 exactly. Any other target version skips the
            // isapp column.
            alterGameTableAddColumnIsApp(db);
        }
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("javadoc")
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs when the stored version is higher than DB_VERSION. Every table is rebuilt at the
        // current schema and all rows are lost.
        LOG.d("onDowngrade()");
        try {
            dropAllTables(db);
            onCreate(db);
            // The engine path is reset only after the tables, including task, have been recreated
            // empty.
            GameManager.getInstance().resetDownloadEnginePath();
            LOG.d("onDowngrade().success");
        } catch (Exception e) {
            // If rebuilding fails, API 11 and later fall back to SQLiteOpenHelper's default
            // downgrade, which throws. On older APIs the exception is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onDowngrade(db, oldVersion, newVersion);
            }
        }
    }

    private void createGameTable(SQLiteDatabase db) {
        try {
            // The query uses bound parameters. moveToNext() returns true only if a row named
            // "game" of type "table" exists, and the cursor is closed before any DDL runs.
            Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "game"});
            boolean exists = cursor.moveToNext();
            cursor.close();
            if (!exists) {
                StringBuilder sql = new StringBuilder();
                sql.append("CREATE TABLE game (  ");
                // id is unique, so inserting a second row with the same id breaks the constraint.
                sql.append("    id INTEGER unique NOT NULL DEFAULT 0,  ");
                sql.append("    name VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    packagename VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    type INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    nameen VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    filename VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    filepath VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    filesize INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    iconurl VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    hdiconurl VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    guideurl VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    buttonnum INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    bxcombo INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    fileurl VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    rate FLOAT NOT NULL DEFAULT 0,  ");
                sql.append("    language VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    screenshots TEXT NOT NULL DEFAULT '',  ");
                sql.append("    tags VARCHAR(100) NOT NULL DEFAULT '',  ");
                sql.append("    description TEXT NOT NULL DEFAULT '',  ");
                sql.append("    releasetime VARCHAR(30) NOT NULL DEFAULT '',  ");
                sql.append("    subtitle VARCHAR(100) NOT NULL DEFAULT '',  ");
                sql.append("    status INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    md5 VARCHAR(40) NOT NULL DEFAULT '',   ");
                sql.append("    createtime INTEGER NOT NULL DEFAULT 0,   ");
                sql.append("    lastplay INTEGER NOT NULL DEFAULT 0,   ");
                // isapp is also added by alterGameTableAddColumnIsApp for older databases. The two
                // definitions match, so fresh and upgraded tables end up with the same column.
                sql.append("    isapp INTEGER NOT NULL DEFAULT 0 )  ");
                db.execSQL(sql.toString());
            }
        } catch (Exception e) {
            // A failure here is only logged, and onCreate goes on to the next table.
            LOG.w("createGameTable.error" + e.toString());
        }
    }
    /**
     * game_recycler copies game column for column. The packagename and isapp upgrades alter both
     * tables together so they keep the same columns.
     */
    private void createGameRecyclerTable(SQLiteDatabase db){
    	try {
            Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "game_recycler"});
            boolean exists = cursor.moveToNext();
            cursor.close();
            if (!exists) {
                StringBuilder sql = new StringBuilder();
                sql.append("CREATE TABLE game_recycler (  ");
                sql.append("    id INTEGER unique NOT NULL DEFAULT 0,  ");
                sql.append("    name VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    packagename VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    type INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    nameen VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    filename VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    filepath VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    filesize INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    iconurl VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    hdiconurl VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    guideurl VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    buttonnum INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    bxcombo INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    fileurl VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    rate FLOAT NOT NULL DEFAULT 0,  ");
                sql.append("    language VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    screenshots TEXT NOT NULL DEFAULT '',  ");
                sql.append("    tags VARCHAR(100) NOT NULL DEFAULT '',  ");
                sql.append("    description TEXT NOT NULL DEFAULT '',  ");
                sql.append("    releasetime VARCHAR(30) NOT NULL DEFAULT '',  ");
                sql.append("    subtitle VARCHAR(100) NOT NULL DEFAULT '',  ");
                sql.append("    status INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    md5 VARCHAR(40) NOT NULL DEFAULT '',   ");
                sql.append("    createtime INTEGER NOT NULL DEFAULT 0,   ");
                sql.append("    lastplay INTEGER NOT NULL DEFAULT 0,   ");
                sql.append("    isapp INTEGER NOT NULL DEFAULT 0 )  ");
                db.execSQL(sql.toString());
            }
        } catch (Exception e) {
            LOG.w("createGameTable.error" + e.toString());
        }
    }
    private void createTaskTable(SQLiteDatabase db) {
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "task"});
            boolean exists = cursor.moveToNext();
            cursor.close();
            if (!exists) {
                StringBuilder sql = new StringBuilder();
                sql.append("CREATE TABLE task (  ");
                sql.append("    id INTEGER unique NOT NULL DEFAULT 0,  ");
                // gameid is unique, so each game can have at most one task row.
                sql.append("    gameid INTEGER unique NOT NULL DEFAULT 0,  ");
                sql.append("    status INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    filename VARCHAR(50) NOT NULL DEFAULT '',  ");
                sql.append("    filepath VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    filesize INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    downloadedsize INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    downloadspeed INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    url VARCHAR(250) NOT NULL DEFAULT '',  ");
                sql.append("    type INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    createtime INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    resumetime INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    timecost INTEGER NOT NULL DEFAULT 0,  ");
                sql.append("    finishtime INTEGER NOT NULL DEFAULT 0,  ");
                // errorcode belongs to fresh databases. Its definition matches the ALTER in
                // alterTaskTableAddColumnErrorcode.
                sql.append("    errorcode INTEGER NOT NULL DEFAULT 0 )  ");
                db.execSQL(sql.toString());
            }
        } catch (Exception e) {
            LOG.w("createTaskTable.error" + e.toString());
        }
    }

    private void alterTaskTableAddColumnErrorcode(SQLiteDatabase db) {
        try {
            StringBuilder sql = new StringBuilder();
            // SQLite allows ADD COLUMN with NOT NULL only when a non-null default is given, and
            // DEFAULT 0 meets that rule.
            sql.append("ALTER TABLE task ADD COLUMN errorcode INTEGER NOT NULL DEFAULT 0 ");
            db.execSQL(sql.toString());
        } catch (Exception e) {
            LOG.w("alterTaskTableAddColumnErrorcode.error" + e.toString());
        }
    }

    private void alterGameTableAddColumnPackageName(SQLiteDatabase db) {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("ALTER TABLE game ADD COLUMN packagename VARCHAR(50) NOT NULL DEFAULT '' ");
            // Both ALTERs share one try block. If this one throws, for instance because the column
            // already exists, the game_recycler ALTER is skipped.
            db.execSQL(sql.toString());
            
            sql=new StringBuilder();
            sql.append("ALTER TABLE game_recycler ADD COLUMN packagename VARCHAR(50) NOT NULL DEFAULT '' ");
            db.execSQL(sql.toString());
            
        } catch (Exception e) {
            LOG.w("alterGameTableAddColumnPackageName.error" + e.toString());
        }
    }

    private void alterGameTableAddColumnIsApp(SQLiteDatabase db) {
        try {
            StringBuilder sql = new StringBuilder();
            // As in the packagename step, a failure on game skips the matching ALTER on
            // game_recycler.
            sql.append("ALTER TABLE game ADD COLUMN isapp INTEGER NOT NULL DEFAULT 0 ");
            db.execSQL(sql.toString());
            sql = new StringBuilder();
            sql.append("ALTER TABLE game_recycler ADD COLUMN isapp INTEGER NOT NULL DEFAULT 0 ");
            db.execSQL(sql.toString());
        } catch (Exception e) {
            LOG.w("alterGameTableAddColumnIsApp.error" + e.toString());
        }
    }

    /**
     * 在sqlite_master中查找除android_metadata外的所有table，然后逐个删除
     * @param db
     */
    private void dropAllTables(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            final StringBuilder buf = new StringBuilder();
            // SQLite builds the statements itself. Each row is a string such as "drop table game",
            // and android_metadata is left out by the WHERE clause.
            buf.append("select 'drop table ' || name from sqlite_master where type = 'table' and name <> 'android_metadata'");
            cursor = db.rawQuery(buf.toString(), new String[0]);
            // Each DROP statement runs in turn. The first one that throws stops the remaining
            // drops, and the error is only logged.
            while (cursor.moveToNext()) {
                String sql = cursor.getString(0);
                LOG.d(sql);
                db.execSQL(sql);
            }
            cursor.close();
        } catch (Exception e) {
            LOG.w("dropAllTables.error" + e.toString());
        } finally {
            // The finally block closes the cursor on the exception path as well.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    // 使用指定路径（如SDCard）放置数据库，按完整路径打开或创建数据库文件
    private static class LocalDBContext extends ContextWrapper {
        
        public LocalDBContext(Context pContext) {
            super(pContext);
        }

        /* (non-Javadoc)
         * @see android.content.ContextWrapper#openOrCreateDatabase(java.lang.String, int, android.database.sqlite.SQLiteDatabase.CursorFactory)
         */
        @SuppressWarnings("javadoc")
        @Override
        public SQLiteDatabase openOrCreateDatabase(String pName, int pMode, SQLiteDatabase.CursorFactory pFactory) {
            // pName is the full path built in the GameDBHelper constructor. pMode is ignored, and
            // CREATE_IF_NECESSARY creates the database file when it is missing.
            File dbFile = new File(pName);
            return SQLiteDatabase.openDatabase(dbFile.getPath(), pFactory, SQLiteDatabase.CREATE_IF_NECESSARY);
        }
        
    }
}
