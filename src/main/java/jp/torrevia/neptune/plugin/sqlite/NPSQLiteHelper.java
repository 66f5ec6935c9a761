/*
 * Wraps an encrypted SQLCipher database opened by file path and key. Each data method reopens the
 * database from the stored path and key if it has been closed, then converts the Java maps and
 * lists it receives into ContentValues and argument arrays. selectRows runs a raw query and
 * serializes every row into a JSON array of objects or an XML document, closing the cursor itself,
 * while selectRow hands the open cursor back. Column types for JSON are read from the SQLCipher
 * CursorWindow through reflection in getType.
 */
package jp.torrevia.neptune.plugin.sqlite;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.utils.StringUtils;

import net.sqlcipher.AbstractWindowedCursor;
import net.sqlcipher.CursorWindow;
import net.sqlcipher.CursorWrapper;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NPSQLiteHelper {
	public static final String TAG = NPSQLiteHelper.class.getSimpleName();

	/**
	 * Used only to load the native libraries before opening.
	 */
	private Activity mActivity;
	private SQLiteDatabase mDb;
	/**
	 * Path and key are kept so later calls can reopen the database after close.
	 */
	private String mDBPath = "";
	private String mKey = "";

	/** insert実行時の優先順位 */
	private int INSERT_ABORT	 = 1;
	/**
	 * Caller-facing codes 1, 2 and 3, translated in insertWithOnConflict into the SQLCipher
	 * constants below.
	 */
	private int INSERT_IGNORE	 = 2;
	private int INSERT_REPLACE   = 3;

	/** insert実行時の優先順位　結果引き渡し用 */
	private int CONFLICT_ABORT	 = SQLiteDatabase.CONFLICT_ABORT;
	private int CONFLICT_IGNORE	 = SQLiteDatabase.CONFLICT_IGNORE;
	private int CONFLICT_REPLACE = SQLiteDatabase.CONFLICT_REPLACE;
	private int CONFLICT_NONE	 = SQLiteDatabase.CONFLICT_NONE;

	public boolean open(String path, String key, Activity mActivity) {
		mDBPath = path;
		mKey = key;
		this.mActivity = mActivity;

		// The native libraries must be loaded before the first openDatabase call.
		SQLiteDatabase.loadLibs(this.mActivity);

		try {
			// Flags 0 opens read-write without CREATE_IF_NECESSARY, so a missing file throws, is
			// logged, and the method returns false.
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, 0);
		} catch (SQLiteException ex) {
			Log.i(TAG, ex.getLocalizedMessage());
		}

		// mDb is still null when opening threw on the first call.
		return mDb != null && mDb.isOpen();
	}

	public void close(){
		// A no-op when never opened or already closed; later data calls reopen it.
		if(mDb != null){
			if(mDb.isOpen()){
				mDb.close();
			}
		}
	}

	public boolean execSQL(String sql, List<String> params){
		boolean result = true;
		try{
			if(!mDb.isOpen()){
				mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, 0);
			}

			// Bind arguments are used only when the list has entries; null or empty runs the
			// statement unbound.
			if(params != null && params.size() > 0)
			{
				mDb.execSQL(sql, params.toArray(new String[params.size()]));
			} else {
				mDb.execSQL(sql);
			}
		}catch(SQLException e){
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	public long insertWithOnConflict(String table, HashMap<String, Object> params, int conflictAlgorithm) {
		if(!mDb.isOpen()){
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, 0);
		}

		ContentValues cv = new ContentValues();
		Set<Entry<String, Object>> st = params.entrySet();
		Iterator<Entry<String, Object>> it = st.iterator();

		while(it.hasNext())
		{
			Map.Entry<String, Object> entry = it.next();
			// Byte arrays are stored as blobs; any other value goes in as its toString text, so
			// Integer 5 is stored as "5" and column affinity decides the final type.
			if(entry.getValue() instanceof byte[])
			{
				cv.put(entry.getKey(), (byte[])entry.getValue());
			} else {
				cv.put(entry.getKey(), entry.getValue().toString());
			}
		}

		// Unknown codes fall back to CONFLICT_NONE; for example 2 becomes CONFLICT_IGNORE and 0 or
		// 4 become CONFLICT_NONE.
		int sendConflictAlgorithm = CONFLICT_NONE;
		if(conflictAlgorithm == INSERT_ABORT) {
			sendConflictAlgorithm = CONFLICT_ABORT;
		} else if(conflictAlgorithm == INSERT_IGNORE) {
			sendConflictAlgorithm = CONFLICT_IGNORE;
		} else if(conflictAlgorithm == INSERT_REPLACE) {
			sendConflictAlgorithm = CONFLICT_REPLACE;
		}

		// Returns the new row id, or -1 when the insert fails.
		return mDb.insertWithOnConflict(table, null, cv, sendConflictAlgorithm);
	}

	public long insert(String table, HashMap<String, String> params){
		if(!mDb.isOpen()){
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, 0);
		}

		ContentValues cv = new ContentValues();
		Set<Entry<String, String>> st = params.entrySet();
		Iterator<Entry<String, String>> it = st.iterator();
		while(it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			cv.put(entry.getKey(), entry.getValue());
		}

		return mDb.insert(table, null, cv);
	}

	public int update(String table, HashMap<String, String> setData, String whereClause, List<String> whereArgs) {
		if(!mDb.isOpen()){
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, 0);
		}

		ContentValues cv = new ContentValues();
		Set<Entry<String, String>> st = setData.entrySet();
		Iterator<Entry<String, String>> it = st.iterator();
		while(it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			cv.put(entry.getKey(), entry.getValue());
		}

		// whereArgs is converted to an array; the number of changed rows is returned.
		return mDb.update(table, cv, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
	}

	public int delete(String table, String whereClause, List<String> whereArgs) {
		if(!mDb.isOpen()){
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, 0);
		}

		// Returns the number of deleted rows.
		return mDb.delete(table, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
	}

	/**
	 * Calls run in the order begin, submit, end; without submit, endTransaction rolls back.
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void endTransaction() {
		mDb.endTransaction();
	}

	public void submitTransaction() {
		mDb.setTransactionSuccessful();
	}

	/**
	 * Static helpers letting callers that hold a cursor from selectRow step through and close it.
	 */
	public static void cursorMoveToFirst(Cursor cursor) {
		cursor.moveToFirst();
	}

	public static void cursorClose(Cursor cursor) {
		cursor.close();
	}

	public static void cursorMoveToNext(Cursor cursor) {
		cursor.moveToNext();
	}

	public String selectRows(String sql, List<String> selectArgs, String responseType) {
		String result = "";

		if(!mDb.isOpen()){
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, 0);
		}

		Cursor cursor;
		if(selectArgs != null && selectArgs.size() > 0)
		{
			cursor = mDb.rawQuery(sql, selectArgs.toArray(new String[selectArgs.size()]));
		} else {
			cursor = mDb.rawQuery(sql, null);
		}

		// "json" and "xml" produce output; any other type returns an empty string.
		if(responseType.equals(NeptuneConstants.SQLITE_RESPONSE_TYPE_JSON))
		{
			Log.i(TAG, responseType);
			result = convertResultToJson(cursor);
		} else if(responseType.equals(NeptuneConstants.SQLITE_RESPONSE_TYPE_XML)) {
			result = convertResultToXML(cursor);
		}

    	// Closed here because the returned string already holds every row.
    	cursor.close();

		return result;
	}

	public Cursor selectRow(String sql, List<String> selectArgs, String responseType) {
		if(!mDb.isOpen()){
			mDb = SQLiteDatabase.openDatabase(mDBPath, mKey, null, 0);
		}

		Cursor cursor;
		if(selectArgs != null && selectArgs.size() > 0)
		{
			cursor = mDb.rawQuery(sql, selectArgs.toArray(new String[selectArgs.size()]));
		} else {
			cursor = mDb.rawQuery(sql, null);
		}

		// The cursor stays open and positioned before the first row; the caller must close it.
		return cursor;
	}

	private static String convertResultToJson(Cursor result) {

        // Jsonで返すために JSONArray のインスタンスを生成
        final JSONArray resultSet = new JSONArray();

        // On an empty result isAfterLast is true at once, so the output is "[]".
        result.moveToFirst();
        // 1レコードずつJSONObjectに変換して追加
        while (!result.isAfterLast()) {
        	resultSet.put(convertOneRecordToJson(result));
            result.moveToNext();
        }

        return resultSet.toString();
	}

	private static JSONObject convertOneRecordToJson(Cursor record) {

		int totalColumn = record.getColumnCount();
        JSONObject rowObject = new JSONObject();

        for (int i = 0; i < totalColumn; i++) {
            // Columns without a name are left out of the object.
            if (record.getColumnName(i) != null) {
                try {
                	// Exceptions are caught per column, so a column whose type can't be read is
                	// skipped and the rest of the row kept.
                	int type = getType(record, i);
                	// NULL columns and unknown types (-1) match no branch, so their keys are
                	// absent from the object.
                	if(type == Cursor.FIELD_TYPE_INTEGER)
                	{
                        // Integer columns are read as long and floats as float, so only float
                        // values in that range come back unchanged.
                        rowObject.put(record.getColumnName(i), record.getLong(i));
                	} else if(type == Cursor.FIELD_TYPE_FLOAT) {
                        rowObject.put(record.getColumnName(i), record.getFloat(i));
                	} else if(type == Cursor.FIELD_TYPE_STRING) {
                        rowObject.put(record.getColumnName(i), record.getString(i));
                	} else if(type == Cursor.FIELD_TYPE_BLOB) {
                        // JSON has no bytes, so a blob goes as Base64 text.
                        rowObject.put(record.getColumnName(i), Base64.encodeToString(record.getBlob(i), Base64.NO_WRAP));
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return rowObject;
	}

	// 内部のCursorWindowをリフレクションで取得し、カラムの型を判定する
	public static int getType(Cursor cursor, int i) throws Exception {
		// Expects the SQLCipher CursorWrapper returned by rawQuery, wrapping an
		// AbstractWindowedCursor; any other cursor throws ClassCastException to the caller.
		CursorWrapper cw = (CursorWrapper) cursor;

        // The wrapped cursor sits in the private field mCursor, so reflection is the only way to
        // reach its window.
        Field mCursor = CursorWrapper.class.getDeclaredField("mCursor");
        mCursor.setAccessible(true);

        AbstractWindowedCursor abstractWindowedCursor = (AbstractWindowedCursor) mCursor
                .get(cw);
        CursorWindow cursorWindow = abstractWindowedCursor.getWindow();
        // Types are judged for the row the cursor currently sits on.
        int pos = abstractWindowedCursor.getPosition();

        // Checks run null, long, float, string, blob in order, and -1 is returned when none
        // matches.
        return cursorWindow.isNull(pos, i) ? Cursor.FIELD_TYPE_NULL : cursorWindow.isLong(pos, i) ? Cursor.FIELD_TYPE_INTEGER
                : cursorWindow.isFloat(pos, i) ? Cursor.FIELD_TYPE_FLOAT : cursorWindow.isString(pos, i) ? Cursor.FIELD_TYPE_STRING
                        : cursorWindow.isBlob(pos, i) ? Cursor.FIELD_TYPE_BLOB : -1;
	}

	private static String convertResultToXML(Cursor result) {
		String xmlResult = "";

        try {
        	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        	Document document = documentBuilder.newDocument();

        	Element rootElement = document.createElement("result");
        	document.appendChild(rootElement);

            // An empty result yields a root element with no record children.
            result.moveToFirst();

            while (!result.isAfterLast()) {

        		Element recordElement = document.createElement("record");
        		rootElement.appendChild(recordElement);

            	// ループ回数はカラム数
        		int totalColumn = result.getColumnCount();

                for (int i = 0; i < totalColumn; i++) {
                    if (result.getColumnName(i) != null) {
                        // Every value is read as a string, and a null becomes an empty element, so
                        // NULL and "" produce the same XML.
                        if(result.getString(i) != null) {
                        	// The column name becomes the element name directly.
                        	Element columnElement = document.createElement(result.getColumnName(i));
                    		columnElement.appendChild(document.createTextNode(result.getString(i)));

                    		recordElement.appendChild(columnElement);
                        }
                        else
                        {
	                    	Element columnElement = document.createElement(result.getColumnName(i));
					        columnElement.appendChild(document.createTextNode(""));

					        recordElement.appendChild(columnElement);
                        }
                    }
                }

                result.moveToNext();
            }


        	TransformerFactory factory = TransformerFactory.newInstance();
        	Transformer transformer = factory.newTransformer();
        	Properties outFormat = new Properties();
        	outFormat.setProperty(OutputKeys.INDENT, "yes");
        	outFormat.setProperty(OutputKeys.METHOD, "xml");
        	outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        	outFormat.setProperty(OutputKeys.VERSION, "1.0");
        	outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
        	transformer.setOutputProperties(outFormat);

        	// Only the root element is transformed, with indentation and a UTF-8 declaration
        	// requested above.
        	DOMSource domSource = new DOMSource(document.getDocumentElement());

        	OutputStream output = new ByteArrayOutputStream();
        	StreamResult streamResult = new StreamResult(output);
        	transformer.transform(domSource, streamResult);

        	Log.i(TAG, output.toString());

        	xmlResult = output.toString();
        	// The indented text is passed through StringUtils.delLineSeparator before it is
        	// returned.
        	xmlResult = StringUtils.delLineSeparator(xmlResult);

        }
        catch(Exception ex)
        {
        	// An exception while building or transforming the document leaves the result as the
        	// empty string.
        	ex.printStackTrace();
        }

        return xmlResult;
	}
}
