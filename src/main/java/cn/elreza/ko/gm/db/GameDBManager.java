/*
 * Keeps game records, their recycler copies and their download tasks in SQLite through a
 * GameDBHelper that init creates, behind a lazily built singleton. Until init has run, mDBHelper
 * is null, and every method does nothing or returns null, an empty list or the ID base. Recycling
 * and restoring copy whole rows between the game and game_recycler tables with "select *" and then
 * delete the source rows. Game queries map result columns by position into a Game, and most of
 * them also attach that game's task through queryTaskByGameID. Every SQL failure is logged and
 * swallowed, so callers learn of it only through a null, an empty result or a missing change.
 */
package cn.elreza.ko.gm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.elreza.ko.gm.download.vo.Task;
import cn.elreza.ko.gm.vo.Game;
import cn.elreza.ko.gm.vo.KOFile;
import cn.elreza.ko.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理游戏下载数据
 *
 */
public class GameDBManager {

	/**
	 * Receives every caught SQL error; none of this class's methods rethrows, so the log is the
	 * only trace of a failed statement.
	 */
	private static final Logger LOG = Logger.getLogger(GameDBManager.class);

	/**
	 * Floor for generateLocalGameID, so a generated game ID is never below 900000 even when the
	 * game table is empty.
	 */
	public static final int LOCAL_GAMEID_BASE = 900000;

	/**
	 * Floor for generateHTTPTaskID, so a generated task ID is never below 800000.
	 */
	public static final int HTTP_TASKID_BASE = 800000;

	private Context mContext;

	/**
	 * Null until init runs; each public method tests it first, so calls made before init have no
	 * effect.
	 */
	private GameDBHelper mDBHelper;

	private static GameDBManager mManager;

	private static final Object mLock = new Object();

	private GameDBManager() { }

	/*** get single instance of GameDBManager*/
	public static GameDBManager getInstance() {
		// The check and the creation share the static lock, so two threads calling at the same
		// time get one instance; the field is read again after the lock is released.
		synchronized (mLock) {
			if (mManager == null) {
				mManager = new GameDBManager();
			}
		}
		return mManager;
	}

	/*** init database with specify storage path */
	public synchronized void init(Context pContext, String pDBPath, String pSystemPath) {
		// The same pDBPath reaches the helper on both branches; only the final boolean differs.
		mContext = pContext;
		if (!TextUtils.isEmpty(pDBPath)) {
			File dbPath = new File(pDBPath);
			// True when the directory already exists or mkdirs creates it; a failed mkdirs falls
			// through to the fallback below.
			if (dbPath.exists() || (!dbPath.exists() && dbPath.mkdirs())) {
				if (dbPath.canWrite()) {
					// Reached only with a non-empty path to a directory that exists or was created
					// and is writable.
					mDBHelper = new GameDBHelper(pContext, null, pDBPath, true);
					return;
				}
			}
		}
		// Covers an empty or null path, a directory that could not be created and one that cannot
		// be written, all with the flag false.
		mDBHelper = new GameDBHelper(pContext, null, pDBPath, false);
	}

	/*** insert or replace game info */
	public synchronized void insertGame(Game pGame) {
		// Only a non-null game with a positive ID is written. With "insert or replace", a row that
		// conflicts on a unique column of game is replaced whole, and both createtime and lastplay
		// are reset to the current time.
		if (mDBHelper != null && pGame != null && pGame.getID() > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder insert = new StringBuilder();
				insert.append("insert or replace into ");
				insert.append("game").append(" ");
				insert.append("( id, name, packagename, type, nameen, ");
				insert.append("  filename, filepath, filesize, iconurl, ");
				insert.append("  guideurl, buttonnum, bxcombo, fileurl, ");
				insert.append("  rate, language, screenshots, tags, ");
				insert.append("  description, releasetime, subtitle, hdiconurl, ");
				insert.append("  status, md5, createtime, lastplay, isapp ) ");
				insert.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				// The 26 arguments must stay in the same order as the 26 columns listed above;
				// isapp takes getApkType, and screenshots are stored as screenshotsToString and
				// read back with stringToSreenshots.
				db.execSQL(insert.toString(), new Object[] {pGame.getID(), pGame.getName(), pGame.getPackageName(), 
						pGame.getType(), pGame.getNameEn(), pGame.getFileName(), pGame.getFilePath(),
						pGame.getFileSize(), pGame.getIconUrl(), pGame.getGuideUrl(), pGame.getButtonNum(),
						pGame.getBXCombo(), pGame.getFileUrl(), pGame.getRate(), pGame.getLanguage(), 
						pGame.screenshotsToString(), pGame.getTags(), pGame.getDescription(), 
						pGame.getReleaseTime(), pGame.getSubTitle(), pGame.getHDIconUrl(), 
						pGame.getStatus(), pGame.getMD5(), System.currentTimeMillis(), System.currentTimeMillis(), pGame.getApkType()});
			} catch (Exception e) {
				LOG.e("insertGame.error : " + e.getMessage());
			}
		}
	}
	
	/*** put game into recycler */
	public void recycleGame(int pGameID) {

		// Moves the game row with this ID into game_recycler. The "select *" copy relies on
		// game_recycler having the same columns in the same order as game.
		if (mDBHelper != null && pGameID > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder insert = new StringBuilder();
				insert.append("insert or replace into ").append("game_recycler");
				insert.append(" select * from ").append("game").append(" ");
				insert.append("where id = ?");
				// The copy must come before the delete. The two statements run separately: if the
				// copy throws, the delete is skipped and the row stays in game; if the delete
				// throws, the row is left in both tables.
				db.execSQL(insert.toString(), new Object[] {pGameID});

				StringBuilder delete = new StringBuilder();
				delete.append("delete from ").append("game").append(" where id = ?");
				db.execSQL(delete.toString(), new Object[] {pGameID});
			} catch (Exception e) {
				LOG.e("recycleGame.error : " + e.getMessage());
			}
		}
	}

	/*** put apk into recycler by pkgname */
	public void recycleApkGame(String pPackageName) {

		// Same move as recycleGame, but matched by package name, so every game row sharing that
		// package name is moved.
		if (mDBHelper != null && !TextUtils.isEmpty(pPackageName)) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder insert = new StringBuilder();
				insert.append("insert or replace into ").append("game_recycler");
				insert.append(" select * from ").append("game").append(" ");
				insert.append("where packagename = ?");
				db.execSQL(insert.toString(), new Object[] {pPackageName});

				StringBuilder delete = new StringBuilder();
				delete.append("delete from ").append("game").append(" where packagename = ?");
				db.execSQL(delete.toString(), new Object[] {pPackageName});
			} catch (Exception e) {
				LOG.e("restoreApkGame.error : " + e.getMessage());
			}
		}
	}

	/*** restore apk from recycler by pkgname */
	public void restoreApkGame(String pPackageName) {

		// Reverse of recycleApkGame: every game_recycler row with this package name is copied back
		// into game, replacing conflicting rows, and then removed from the recycler.
		if (mDBHelper != null && !TextUtils.isEmpty(pPackageName)) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder insert = new StringBuilder();
				insert.append("insert or replace into ").append("game");
				insert.append(" select * from ").append("game_recycler").append(" ");
				insert.append("where packagename = ?");
				db.execSQL(insert.toString(), new Object[] {pPackageName});

				StringBuilder delete = new StringBuilder();
				delete.append("delete from ").append("game_recycler").append(" where packagename = ?");
				db.execSQL(delete.toString(), new Object[] {pPackageName});
			} catch (Exception e) {
				LOG.e("restoreApkGame.error : " + e.getMessage());
			}
		}
	}

	/*** permanent delete apk by pkgname */
	public void deleteApkGame(String pPackageName) {

		// Removes rows with this package name from both tables; task rows are left as they are.
		if (mDBHelper != null && !TextUtils.isEmpty(pPackageName)) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder delete = new StringBuilder();
				delete.append("delete from ").append("game").append(" where packagename = ?");
				db.execSQL(delete.toString(), new Object[] {pPackageName});

				StringBuilder deleteRecycler = new StringBuilder();
				deleteRecycler.append("delete from ").append("game_recycler").append(" where packagename = ?");
				db.execSQL(deleteRecycler.toString(), new Object[] {pPackageName});
			} catch (Exception e) {
				LOG.e("deleteApkGame.error : " + e.getMessage());
			}
		}
	}

	/*** query game info by pkgname */
	public Game queryGameByPackageName(String pPackageName, boolean pIsUnrecycled) {
		// pIsUnrecycled picks the table, with true for game and false for game_recycler. The
		// result is null when nothing matches, when the package name is empty or when any step
		// throws.
		Game game = null;
		if (mDBHelper != null && !TextUtils.isEmpty(pPackageName)) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			Cursor cursor = null;
			try {
				StringBuilder queryG = new StringBuilder();
				queryG.append("select id, name, type, nameen,  ");
				queryG.append("filename, filepath, filesize, iconurl,  ");
				queryG.append("guideurl, buttonnum, fileurl, status, ");
				queryG.append("md5, createtime, lastplay, bxcombo, ");
				queryG.append("rate, language, screenshots, tags, ");
				queryG.append("description, releasetime, subtitle, hdiconurl, packagename, isapp ");
				// The trailing space after each table name keeps it apart from the "where" that
				// follows.
				queryG.append("from ").append(pIsUnrecycled ? "game " : "game_recycler ");
				queryG.append("where packagename = ?");
				cursor = db.rawQuery(queryG.toString(), new String[] {pPackageName});
				// Only the first matching row is read; there is no ORDER BY, so when several rows
				// share a package name the query does not fix which one is returned.
				if (cursor.moveToNext()) {
					game = new Game();
					// Column indexes follow the select list: 0 is id, 24 is packagename and 25 is
					// isapp.
					game.setID(cursor.getInt(0));
					game.setName(cursor.getString(1));
					game.setType(cursor.getInt(2));
					game.setNameEn(cursor.getString(3));
					game.setFileName(cursor.getString(4));
					game.setFilePath(cursor.getString(5));
					game.setFileSize(cursor.getLong(6));
					game.setIconUrl(cursor.getString(7));
					game.setGuideUrl(cursor.getString(8));
					game.setButtonNum(cursor.getInt(9));
					game.setFileUrl(cursor.getString(10));
					game.setStatus(cursor.getInt(11));
					game.setMD5(cursor.getString(12));
					game.setCreateTime(cursor.getLong(13));
					game.setLastPlayTime(cursor.getLong(14));
					game.setBXCombo(cursor.getInt(15));
					game.setRate(cursor.getFloat(16));
					game.setLanguage(cursor.getString(17));
					game.stringToSreenshots(cursor.getString(18));
					game.setTags(cursor.getString(19));
					game.setDescription(cursor.getString(20));
					game.setReleaseTime(cursor.getString(21));
					game.setSubTitle(cursor.getString(22));
					game.setHDIconUrl(cursor.getString(23));
					game.setPackageName(cursor.getString(24));
					game.setApkType(cursor.getInt(25));
					// The task is looked up by game ID in the task table whichever game table the
					// row came from.
					game.setTask(queryTaskByGameID(game.getID()));
				}
				// The finally block closes the cursor again when an exception skips this close.
				cursor.close();
			} catch (Exception e) { 
				LOG.e("queryGameByPackageName.error : " + e.getMessage());
				// Drops any partly filled Game, so callers never receive a half-read record.
				game = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return game;
	}

	/*** restore game */
	public void restoreGame(int pGameID) {

		// Reverse of recycleGame: the row with this ID is copied back into game, replacing a
		// conflicting row, and then deleted from game_recycler.
		if (mDBHelper != null && pGameID > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder insert = new StringBuilder();
				insert.append("insert or replace into ").append("game");
				insert.append(" select * from ").append("game_recycler").append(" ");
				insert.append("where id = ?");
				db.execSQL(insert.toString(), new Object[] {pGameID});

				StringBuilder delete = new StringBuilder();
				delete.append("delete from ").append("game_recycler").append(" where id = ?");
				db.execSQL(delete.toString(), new Object[] {pGameID});
			} catch (Exception e) {
				LOG.e("restoreGame.error : " + e.getMessage());
			}
		}
	}

	/*** permanent delete game */
	public void deleteGame(int pGameID) {

		// Deletes the game from both tables; its task rows stay until deleteTaskByGameID removes
		// them.
		if (mDBHelper != null && pGameID > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder delete = new StringBuilder();
				delete.append("delete from ").append("game").append(" where id = ?");
				db.execSQL(delete.toString(), new Object[] {pGameID});

				StringBuilder deleteRecycler = new StringBuilder();
				deleteRecycler.append("delete from ").append("game_recycler").append(" where id = ?");
				db.execSQL(deleteRecycler.toString(), new Object[] {pGameID});
			} catch (Exception e) {
				LOG.e("deleteGame.error : " + e.getMessage());
			}
		}
	}

	/*** query game info */
	public Game queryGame(int pGameID, boolean pIsUnrecycled) {
		// Same mapping as queryGameByPackageName, matched on the numeric ID, which is bound as its
		// decimal string.
		Game game = null;
		if (mDBHelper != null && pGameID > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			Cursor cursor = null;
			try {
				StringBuilder queryG = new StringBuilder();
				queryG.append("select id, name, type, nameen,  ");
				queryG.append("filename, filepath, filesize, iconurl,  ");
				queryG.append("guideurl, buttonnum, fileurl, status, ");
				queryG.append("md5, createtime, lastplay, bxcombo, ");
				queryG.append("rate, language, screenshots, tags, ");
				queryG.append("description, releasetime, subtitle, hdiconurl, packagename, isapp ");
				queryG.append("from ").append(pIsUnrecycled ? "game " : "game_recycler ");
				queryG.append("where id = ? ");
				cursor = db.rawQuery(queryG.toString(), new String[] {String.valueOf(pGameID)});
				if (cursor.moveToNext()) {
					game = new Game();
					game.setID(cursor.getInt(0));
					game.setName(cursor.getString(1));
					game.setType(cursor.getInt(2));
					game.setNameEn(cursor.getString(3));
					game.setFileName(cursor.getString(4));
					game.setFilePath(cursor.getString(5));
					game.setFileSize(cursor.getLong(6));
					game.setIconUrl(cursor.getString(7));
					game.setGuideUrl(cursor.getString(8));
					game.setButtonNum(cursor.getInt(9));
					game.setFileUrl(cursor.getString(10));
					game.setStatus(cursor.getInt(11));
					game.setMD5(cursor.getString(12));
					game.setCreateTime(cursor.getLong(13));
					game.setLastPlayTime(cursor.getLong(14));
					game.setBXCombo(cursor.getInt(15));
					game.setRate(cursor.getFloat(16));
					game.setLanguage(cursor.getString(17));
					game.stringToSreenshots(cursor.getString(18));
					game.setTags(cursor.getString(19));
					game.setDescription(cursor.getString(20));
					game.setReleaseTime(cursor.getString(21));
					game.setSubTitle(cursor.getString(22));
					game.setHDIconUrl(cursor.getString(23));
					game.setPackageName(cursor.getString(24));
					game.setApkType(cursor.getInt(25));
				    // Uses pGameID directly, which equals the row's id because the row was matched
				    // on it.
				    game.setTask(queryTaskByGameID(pGameID));
				}
				cursor.close();
			} catch (Exception e) { 
				LOG.e("queryGame.error : " + e.getMessage());
				game = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return game;
	}

	/*** query game info by filename */
	public Game queryGameByFile(KOFile pFile, boolean pIsUnrecycled) {
		Game game = null;
		// A non-empty path is required, but only the file name and size are compared in the query.
		if (mDBHelper != null && pFile != null
				&& !TextUtils.isEmpty(pFile.getName())
				&& !TextUtils.isEmpty(pFile.getPath())) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			Cursor cursor = null;
			try {
				StringBuilder queryG = new StringBuilder();
				queryG.append("select id, name, type, nameen,  ");
				queryG.append("filename, filepath, filesize, iconurl,  ");
				queryG.append("guideurl, buttonnum, fileurl, status, ");
				queryG.append("md5, createtime, lastplay, bxcombo, ");
				queryG.append("rate, language, screenshots, tags, ");
				// This select list stops at hdiconurl, so the returned Game keeps its default
				// package name and APK type.
				queryG.append("description, releasetime, subtitle, hdiconurl ");
				queryG.append("from ").append(pIsUnrecycled ? "game " : "game_recycler ");
				queryG.append("where filename = ? and filesize = ?");
				// The size is bound as a decimal string, so a 1048576-byte file matches filesize
				// 1048576 together with an equal filename.
				cursor = db.rawQuery(queryG.toString(), new String[] {pFile.getName(), String.valueOf(pFile.getSize())});
				if (cursor.moveToNext()) {
					game = new Game();
					game.setID(cursor.getInt(0));
					game.setName(cursor.getString(1));
					game.setType(cursor.getInt(2));
					game.setNameEn(cursor.getString(3));
					game.setFileName(cursor.getString(4));
					game.setFilePath(cursor.getString(5));
					game.setFileSize(cursor.getLong(6));
					game.setIconUrl(cursor.getString(7));
					game.setGuideUrl(cursor.getString(8));
					game.setButtonNum(cursor.getInt(9));
					game.setFileUrl(cursor.getString(10));
					game.setStatus(cursor.getInt(11));
					game.setMD5(cursor.getString(12));
					game.setCreateTime(cursor.getLong(13));
					game.setLastPlayTime(cursor.getLong(14));
					game.setBXCombo(cursor.getInt(15));
					game.setRate(cursor.getFloat(16));
					game.setLanguage(cursor.getString(17));
					game.stringToSreenshots(cursor.getString(18));
					game.setTags(cursor.getString(19));
					game.setDescription(cursor.getString(20));
					game.setReleaseTime(cursor.getString(21));
					game.setSubTitle(cursor.getString(22));
					game.setHDIconUrl(cursor.getString(23));
				    game.setTask(queryTaskByGameID(game.getID()));
				}
				cursor.close();
			} catch (Exception e) { 
				LOG.e("queryGame.error : " + e.getMessage());
				game = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return game;
	}

	/*** check whether a game of the file is unzipping, matched by filename */
	public boolean isUnzippingFile(KOFile pFile) {
		int gameID = 0;
		// Reports only whether a matching row exists in game; game_recycler is never searched.
		if (mDBHelper != null && pFile != null && !TextUtils.isEmpty(pFile.getName())) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			Cursor cursor = null;
			try {
				StringBuilder queryG = new StringBuilder();
				queryG.append("select id ");
				queryG.append("from ").append("game").append(" ");
				queryG.append("where filename = ? and type = ").append(6).append(" and status = ").append(3);
				// The lookup name swaps the file's extension for "zip", so "abc.nes" with
				// extension "nes" is looked up as "abc.zip"; only the last occurrence is swapped.
				// Only game rows with type 6 and status 3 count as a match.
				String name = pFile.getName();
				// When the extension is not in the name, lastIndexOf gives -1 and substring
				// throws; the catch turns that into false.
				cursor = db.rawQuery(queryG.toString(), new String[] {name.substring(0, name.lastIndexOf(pFile.getExtention())) + "zip"});
				if (cursor.moveToNext()) {
					gameID = cursor.getInt(0);
				}
				cursor.close();
			} catch (Exception e) { 
				LOG.e("getUnzippingFileGameID.error : " + e.getMessage());
				// Any failure counts as "not unzipping".
				gameID = 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return gameID > 0;
	}

	/*** query game list without count limit */
	public List<Game> queryGameList(boolean pIsUnrecycled, Integer[] pStatus) {
		// A count of 0 means no LIMIT clause is added.
		return queryGameList(pIsUnrecycled, pStatus, 0);
	}

	/*** query game list */
	public List<Game> queryGameList(boolean pIsUnrecycled, Integer[] pStatus, int pQueryCount) {
		// Reads all matching rows from either table, most recently played first and, for equal
		// lastplay, most recently created first. On an exception the rows read so far are
		// returned, because the list is not cleared.
		List<Game> list = new ArrayList<Game>();
		if (mDBHelper != null) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			Cursor cursor = null;
			try {
				StringBuilder queryG = new StringBuilder();
				queryG.append("select id, name, type, nameen,  ");
				queryG.append("filename, filepath, filesize, iconurl,  ");
				queryG.append("guideurl, buttonnum, fileurl, status, ");
				queryG.append("md5, createtime, lastplay, bxcombo, ");
				queryG.append("rate, language, screenshots, tags, ");
				queryG.append("description, releasetime, subtitle, hdiconurl, packagename, isapp ");
				queryG.append("from ").append(pIsUnrecycled ? "game " : "game_recycler ");
				if (pStatus != null && pStatus.length > 0) {
					// The statuses are written into the SQL itself, so {2, 3} becomes "where
					// (status = 2 or status = 3) "; a null or empty array adds no filter.
					queryG.append("where (status = ").append(TextUtils.join(" or status = ", pStatus)).append(") ");
				}
				queryG.append("order by lastplay desc, createtime desc");
				if (pQueryCount > 0) {
					// A positive pQueryCount caps the result, so 5 appends " limit 5".
					queryG.append(" limit ").append(pQueryCount);
				}
				// No selection arguments, because every value is already inside the SQL text.
				cursor = db.rawQuery(queryG.toString(), null);
				while (cursor.moveToNext()) {
					Game game = new Game();
					game.setID(cursor.getInt(0));
					game.setName(cursor.getString(1));
					game.setType(cursor.getInt(2));
					game.setNameEn(cursor.getString(3));
					game.setFileName(cursor.getString(4));
					game.setFilePath(cursor.getString(5));
					game.setFileSize(cursor.getLong(6));
					game.setIconUrl(cursor.getString(7));
					game.setGuideUrl(cursor.getString(8));
					game.setButtonNum(cursor.getInt(9));
					game.setFileUrl(cursor.getString(10));
					game.setStatus(cursor.getInt(11));
					game.setMD5(cursor.getString(12));
					game.setCreateTime(cursor.getLong(13));
					game.setLastPlayTime(cursor.getLong(14));
					game.setBXCombo(cursor.getInt(15));
					game.setRate(cursor.getFloat(16));
					game.setLanguage(cursor.getString(17));
					game.stringToSreenshots(cursor.getString(18));
					game.setTags(cursor.getString(19));
					game.setDescription(cursor.getString(20));
					game.setReleaseTime(cursor.getString(21));
					game.setSubTitle(cursor.getString(22));
					game.setHDIconUrl(cursor.getString(23));
					game.setPackageName(cursor.getString(24));
					game.setApkType(cursor.getInt(25));
					// Each row triggers one more query for its task, so N games cost N + 1
					// queries.
					game.setTask(queryTaskByGameID(game.getID()));
					list.add(game);
				}
				cursor.close();
			} catch (Exception e) {
				LOG.e("queryGame.error : " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return list;
	}

	/*** update game status */
	public void updateGameStatus(int pGameID, int pStatus) {
		// Statuses outside 0..Game.MAX_STATUS are ignored silently, and only the game table is
		// updated.
		if (mDBHelper != null && pGameID > 0
				&& pStatus >= 0
				&& pStatus <= Game.MAX_STATUS) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder update = new StringBuilder();
				update.append("update ").append("game").append(" set ");
				update.append("status = ? ");
				update.append("where id = ?");
				db.execSQL(update.toString(), new Object[]{pStatus, pGameID});
			} catch (Exception e) {
				LOG.e("updateGameStatus.error : " + e.getMessage());
			}
		}
	}

	/*** update game status by pkg name */
	public void updateGameStatus(String pPackageName, int pStatus) {
		// Updates every game row with this package name; rows in game_recycler keep their status.
		if (mDBHelper != null && !TextUtils.isEmpty(pPackageName)
				&& pStatus >= 0
				&& pStatus <= Game.MAX_STATUS) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder update = new StringBuilder();
				update.append("update ").append("game").append(" set ");
				update.append("status = ? ");
				update.append("where packagename = ?");
				db.execSQL(update.toString(), new Object[]{pStatus, pPackageName});
			} catch (Exception e) {
				LOG.e("updateGameStatus.error : " + e.getMessage());
			}
		}
	}

	/*** update game file info */
	public void updateGameFileInfo(int pGameID, String pFilePath, String pFileName, long pFileSize) {
		// The row is updated only when the file at pFilePath/pFileName exists and is readable;
		// pFileSize is stored as passed and is not read from the file.
		if (mDBHelper != null && pGameID > 0) {
			File file = new File(pFilePath, pFileName);
			if (file.exists() && file.canRead()) {
				SQLiteDatabase db = mDBHelper.getWritableDatabase();
				try {
					StringBuilder update = new StringBuilder();
					update.append("update ").append("game").append(" set ");
					update.append("filepath = ?, ");
					update.append("filename = ?, ");
					update.append("filesize = ? ");
					update.append("where id = ?");
					db.execSQL(update.toString(), new Object[]{pFilePath, pFileName, pFileSize, pGameID});
				} catch (Exception e) {
					LOG.e("updateGameFileInfo.error : " + e.getMessage());
				}
			}
		}
	}

	/*** update game info */
	public void updateGameInfo(Game pGame) {
		// pGame is dereferenced without a null check, so callers must pass a game. Only
		// descriptive columns change; the file fields, status, rate, md5 and times stay as they
		// are.
		if (mDBHelper != null && pGame.getID() > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder update = new StringBuilder();
				update.append("update ").append("game").append(" set ");
				update.append("type = ?, ");
				update.append("name = ?, ");
				update.append("packagename = ?, ");
				update.append("nameen = ?, ");
				update.append("iconurl = ?, ");
				update.append("hdiconurl = ?, ");
				update.append("guideurl = ?, ");
				update.append("language = ?, ");
				update.append("screenshots = ?, ");
				update.append("tags = ?, ");
				update.append("description = ? ");
				update.append("where id = ?");
				// The twelve arguments follow the eleven SET columns in order, with the ID last
				// for the where clause.
				db.execSQL(update.toString(), new Object[]{pGame.getType(), pGame.getName(), pGame.getPackageName(),
					pGame.getNameEn(), pGame.getIconUrl(), pGame.getHDIconUrl(), pGame.getGuideUrl(), pGame.getLanguage(), 
					pGame.screenshotsToString(), pGame.getTags(), pGame.getDescription(), pGame.getID()});
			} catch (Exception e) {
				LOG.e("updateGameInfo.error : " + e.getMessage());
			}
		}
	}

	/*** update game last play time */
	public void updateGameLastPlayTime(int pGameID, long pLastPlayTime) {
		// The max() keeps lastplay from moving back: with 2000 stored, passing 1500 leaves 2000
		// and passing 2500 stores 2500. A non-positive time is ignored.
		if (mDBHelper != null && pGameID > 0 && pLastPlayTime > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder update = new StringBuilder();
				update.append("update ").append("game").append(" set ");
				update.append("lastplay = max(?, lastplay) ");
				update.append("where id = ?");
				db.execSQL(update.toString(), new Object[]{pLastPlayTime, pGameID});
			} catch (Exception e) {
				LOG.e("updateGameLastPlayTime.error : " + e.getMessage());
			}
		}
	}

	/*** insert task info to database */
	public synchronized void insertTask(Task pTask) {
		// Both createtime and resumetime are set to the same current time, so a newly inserted
		// task starts with equal create and resume times.
		if (mDBHelper != null && pTask != null && pTask.getGameID() > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				long currentTime = System.currentTimeMillis();
				StringBuilder insert = new StringBuilder();
				insert.append("insert or replace into ");
				insert.append("task").append(" ");
				insert.append("( id, gameid, status, filename, filepath, ");
				insert.append("  filesize, downloadedsize, downloadspeed, url, type, ");
				insert.append("  createtime, resumetime, finishtime, timecost, errorcode) ");
				insert.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				// finishtime and timecost start at 0. Replacing an existing task with the same id
				// resets all of its progress columns to the values passed in. A task not yet in the
				// engine (id 0) is stored under minus its game id, unique as the game id is, so
				// waiting tasks do not replace one another.
				db.execSQL(insert.toString(), new Object[] {pTask.getID() != 0 ? pTask.getID() : -pTask.getGameID(), pTask.getGameID(), pTask.getStatus(), 
						pTask.getFileName(), pTask.getFilePath(), pTask.getFileSize(), pTask.getDownloadedSize(),
						pTask.getDownloadSpeed(), pTask.getUrl(), pTask.getType(), currentTime, currentTime, 0, 0, pTask.getErrorCode()});
			} catch (Exception e) {
				LOG.e("insertTask.error : " + e.getMessage());
			}
		}
	}

	/*** delte task info */
	public void deleteTask(int pTaskID, int pGameID) {

		// A task ID of 0 is accepted, but negative IDs are rejected here, so rows stored under
		// minus their game ID can only be removed by deleteTaskByGameID.
		if (mDBHelper != null && pTaskID >= 0 && pGameID > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder delete = new StringBuilder();
				delete.append("delete from ").append("task").append(" where id = ? and gameid = ?");
				db.execSQL(delete.toString(), new Object[] {pTaskID, pGameID});
			} catch (Exception e) {
				LOG.e("deleteTask.error : " + e.getMessage());
			}
		}
	}
	
	/*** delte task info by gameid */
	public void deleteTaskByGameID(int pGameID) {

		// Removes every task row of the game, including any stored under a negative ID.
		if (mDBHelper != null && pGameID > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder delete = new StringBuilder();
				delete.append("delete from ").append("task").append(" where gameid = ?");
				db.execSQL(delete.toString(), new Object[] {pGameID});
			} catch (Exception e) {
				LOG.e("deleteTaskByGameID.error : " + e.getMessage());
			}
		}
	}
	
	/*** query task info */
	public Task queryTaskByGameID(int pGameID) {
		Task task = null;
		// Returns the first task of the game or null. With no ORDER BY, which row comes first is
		// not fixed by this query when a game has several tasks.
		if (mDBHelper != null && pGameID > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			Cursor cursor = null;
			try {
				StringBuilder query = new StringBuilder();
				query.append("select id, gameid, status, filename, filepath, ");
				query.append("filesize, downloadedsize, downloadspeed, url, type, ");
				query.append("createtime, resumetime, finishtime, timecost, errorcode ");
				query.append("from ").append("task").append(" ");
				query.append("where gameid = ? ");
				cursor = db.rawQuery(query.toString(), new String[] {String.valueOf(pGameID)});
				if (cursor.moveToNext()) {
					task = new Task();
					// Column indexes follow the select list, from 0 for id to 14 for errorcode.
					task.setID(cursor.getInt(0));
					task.setGameID(cursor.getInt(1));
					task.setStatus(cursor.getInt(2));
					task.setFileName(cursor.getString(3));
					task.setFilePath(cursor.getString(4));
					task.setFileSize(cursor.getLong(5));
					task.setDownloadedSize(cursor.getLong(6));
					task.setDownloadSpeed(cursor.getInt(7));
					task.setUrl(cursor.getString(8));
					task.setType(cursor.getInt(9));
					task.setCreateTime(cursor.getLong(10));
					task.setResumeTime(cursor.getLong(11));
					task.setFinishTime(cursor.getLong(12));
					task.setTimeCost(cursor.getLong(13));
					task.setErrorCode(cursor.getInt(14));
				}
				cursor.close();
			} catch (Exception e) { 
				LOG.e("queryGame.error : " + e.getMessage());
				task = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return task;
	}

	/*** query task info */
	public Task queryTaskByID(int pTaskID) {
		Task task = null;
		// Only positive IDs are looked up, so tasks stored under minus their game ID are reachable
		// only through queryTaskByGameID.
		if (mDBHelper != null && pTaskID > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			Cursor cursor = null;
			try {
				StringBuilder query = new StringBuilder();
				query.append("select id, gameid, status, filename, filepath, ");
				query.append("filesize, downloadedsize, downloadspeed, url, type, ");
				query.append("createtime, resumetime, finishtime, timecost, errorcode ");
				query.append("from ").append("task").append(" ");
				query.append("where id = ? ");
				cursor = db.rawQuery(query.toString(), new String[] {String.valueOf(pTaskID)});
				if (cursor.moveToNext()) {
					task = new Task();
					task.setID(cursor.getInt(0));
					task.setGameID(cursor.getInt(1));
					task.setStatus(cursor.getInt(2));
					task.setFileName(cursor.getString(3));
					task.setFilePath(cursor.getString(4));
					task.setFileSize(cursor.getLong(5));
					task.setDownloadedSize(cursor.getLong(6));
					task.setDownloadSpeed(cursor.getInt(7));
					task.setUrl(cursor.getString(8));
					task.setType(cursor.getInt(9));
					task.setCreateTime(cursor.getLong(10));
					task.setResumeTime(cursor.getLong(11));
					task.setFinishTime(cursor.getLong(12));
					task.setTimeCost(cursor.getLong(13));
					task.setErrorCode(cursor.getInt(14));
				}
				cursor.close();
			} catch (Exception e) { 
				LOG.e("queryGame.error : " + e.getMessage());
				task = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return task;
	}

	/*** query tasks with specific status */
	public List<Task> queryTasksByStatus(Integer[] pStatus) {
		// Same inline status filter as queryGameList, ordered by createtime ascending so older
		// tasks come first; on an exception the tasks read so far are returned.
		List<Task> tasks = new ArrayList<Task>();
		if (mDBHelper != null) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			Cursor cursor = null;
			try {
				StringBuilder query = new StringBuilder();
				query.append("select id, gameid, status, filename, filepath, ");
				query.append("filesize, downloadedsize, downloadspeed, url, type, ");
				query.append("createtime, resumetime, finishtime, timecost, errorcode ");
				query.append("from ").append("task").append(" ");
				if (pStatus != null && pStatus.length > 0) {
					query.append("where (status = ").append(TextUtils.join(" or status = ", pStatus)).append(") ");
				}
				query.append("order by createtime ");
				cursor = db.rawQuery(query.toString(), null);
				while (cursor.moveToNext()) {
					Task task = new Task();
					task.setID(cursor.getInt(0));
					task.setGameID(cursor.getInt(1));
					task.setStatus(cursor.getInt(2));
					task.setFileName(cursor.getString(3));
					task.setFilePath(cursor.getString(4));
					task.setFileSize(cursor.getLong(5));
					task.setDownloadedSize(cursor.getLong(6));
					task.setDownloadSpeed(cursor.getInt(7));
					task.setUrl(cursor.getString(8));
					task.setType(cursor.getInt(9));
					task.setCreateTime(cursor.getLong(10));
					task.setResumeTime(cursor.getLong(11));
					task.setFinishTime(cursor.getLong(12));
					task.setTimeCost(cursor.getLong(13));
					task.setErrorCode(cursor.getInt(14));
					tasks.add(task);
				}
				cursor.close();
			} catch (Exception e) {
				LOG.e("queryGame.error : " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return tasks;
	}

	/*** update task status to database*/
	public synchronized void updateTaskStatus(Task pTask) {
		// Needs a positive task ID, so a task stored under minus its game ID is not updated until
		// it is stored again with its real ID.
		if (mDBHelper != null && pTask != null && pTask.getID() > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder update = new StringBuilder();
				update.append("update ").append("task").append(" set ");
				update.append("status = ?, ");
				update.append("filesize = ?, ");
				update.append("downloadedsize = ?, ");
				update.append("downloadspeed = ?, ");
				// the error code is kept only for status 4, otherwise reset to 0
				update.append("errorcode = case when ? = ").append(4).append(" then ? else 0 end ");
				update.append("where id = ?");
				// The status is bound twice, first for the status column and again for the CASE
				// test. With status 4 and error code 12, errorcode becomes 12; with status 2 it
				// becomes 0.
				db.execSQL(update.toString(), new Object[]{pTask.getStatus(), pTask.getFileSize(),
					pTask.getDownloadedSize(), pTask.getDownloadSpeed(), 
					pTask.getStatus(), pTask.getErrorCode(), pTask.getID()});
			} catch (Exception e) {
				LOG.e("updateTaskStatus.error : " + e.getMessage());
			}
		}
	}

	/*** update task time cost to database*/
	public synchronized void updateTaskTimeCost(Task pTask) {
		// resumetime and finishtime only move forward: with 5000 stored, passing 3000 keeps 5000.
		// timecost is overwritten as passed.
		if (mDBHelper != null && pTask != null && pTask.getID() > 0) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder update = new StringBuilder();
				update.append("update ").append("task").append(" set ");
				update.append("resumetime = max(?, resumetime), ");
				update.append("finishtime = max(?, finishtime), ");
				update.append("timecost = ? ");
				update.append("where id = ?");
				db.execSQL(update.toString(), new Object[]{pTask.getResumeTime(), pTask.getFinishTime(), 
					pTask.getTimeCost(), pTask.getID()});
			} catch (Exception e) {
				LOG.e("updateTaskTimeCost.error : " + e.getMessage());
			}
		}
	}

	/*** generate game id for local file game */
	public synchronized int generateLocalGameID() {
		// Computes max(900000, highest game ID + 1). On an empty table max(id) is NULL, ifnull
		// turns it into 0 and the result is 900000; with IDs up to 900004 it is 900005; with IDs
		// only below the base, such as 1234, it stays 900000.
		int localGameID = LOCAL_GAMEID_BASE;
		if (mDBHelper != null) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder query = new StringBuilder();
				// Only the game table is scanned, so IDs held by rows in game_recycler are not
				// considered.
				query.append("select max(").append(LOCAL_GAMEID_BASE).append(", ifnull(max(id) + 1, 0)) ");
				query.append("from ").append("game");
				Cursor cursor = db.rawQuery(query.toString(), new String[] {});
				if (cursor.moveToNext()) {
					// Nothing is inserted here, so two calls with no insert between them return
					// the same ID; the lock covers only this query.
					localGameID = cursor.getInt(0);
				}
				cursor.close();
			} catch (Exception e) {
				LOG.e("updateTaskTimeCost.error : " + e.getMessage());
			}
		}
		return localGameID;
	}

	/*** generate task id for http task */
	public synchronized int generateHTTPTaskID() {
		// Same scheme as generateLocalGameID over the task table. Negative IDs lower the result
		// only below the floor: with just -5 stored the inner value is -4, and the result is
		// 800000.
		int httpTaskID = HTTP_TASKID_BASE;
		if (mDBHelper != null) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				StringBuilder query = new StringBuilder();
				query.append("select max(").append(HTTP_TASKID_BASE).append(", ifnull(max(id) + 1, 0)) ");
				query.append("from ").append("task");
				Cursor cursor = db.rawQuery(query.toString(), new String[] {});
				if (cursor.moveToNext()) {
					// On any failure the floor of 800000 is returned.
					httpTaskID = cursor.getInt(0);
				}
				cursor.close();
			} catch (Exception e) {
				LOG.e("updateTaskTimeCost.error : " + e.getMessage());
			}
		}
		return httpTaskID;
	}
}
