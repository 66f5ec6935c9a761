/*
 * Static facade that forwards every call to one shared NPSQLiteHelper, so all callers use the same
 * database connection and path and key. open must succeed before the data calls, which use the
 * helper's database without checking for null. Transactions follow the helper's order:
 * beginTransaction, then submitTransaction to mark success, then endTransaction to commit or roll
 * back. Cursors from selectRow stay open until passed to cursorClose.
 */
package jp.torrevia.neptune.plugin.sqlite;

import android.app.Activity;
import android.database.Cursor;

import java.util.HashMap;
import java.util.List;

public class NPSQLite {

	/**
	 * Created once when the class loads and never replaced, so a second open changes the path and
	 * key for every caller.
	 */
	public static NPSQLiteHelper mHelper = new NPSQLiteHelper();

	public static boolean open(String path, String key, Activity mActivity) {
		return mHelper.open(path, key, mActivity);
	}

	public static void close() {
		mHelper.close();
	}

	public static boolean execSQL(String sql, List<String> params) {
		return mHelper.execSQL(sql, params);
	}

	public static long insertWithOnConflict(String table, HashMap<String, Object> params, int conflictAlgorithm) {
		return mHelper.insertWithOnConflict(table, params, conflictAlgorithm);
	}

	public static long insert(String table, HashMap<String, String> params) {
		return mHelper.insert(table, params);
	}

	public static int update(String table, HashMap<String, String> setData, String whereClause, List<String> whereArgs) {
		return mHelper.update(table, setData, whereClause, whereArgs);
	}

	public static int delete(String table, String whereClause, List<String> whereArgs) {
		return mHelper.delete(table, whereClause, whereArgs);
	}

	public static void beginTransaction() {
		mHelper.beginTransaction();
	}

	public static void endTransaction() {
		mHelper.endTransaction();
	}

	public static void submitTransaction() {
		mHelper.submitTransaction();
	}

	public static String selectRows(String sql, List<String> param, String format) {
		return mHelper.selectRows(sql, param, format);
	}

	/**
	 * format is passed along but not used by the helper; the caller owns the returned cursor.
	 */
	public static Cursor selectRow(String sql, List<String> param, String format) {
		return mHelper.selectRow(sql, param, format);
	}

	public static int getType(Cursor cursor, int index) throws Exception {
		return NPSQLiteHelper.getType(cursor, index);
	}

	public static void cursorClose(Cursor cursor) {
		NPSQLiteHelper.cursorClose(cursor);
	}

	public static void cursorMoveToFirst(Cursor cursor) {
		NPSQLiteHelper.cursorMoveToFirst(cursor);
	}

	public static void cursorMoveToNext(Cursor cursor) {
		NPSQLiteHelper.cursorMoveToNext(cursor);
	}

}
