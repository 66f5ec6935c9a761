/*
 * Runs NPSQLite's static database calls on a real SQLite file under Robolectric: open, statements
 * with bound string arguments, inserts with conflict modes, updates, deletes and transactions. It
 * then reads rows back as JSON text, XML text or a raw Cursor. Each test installs a new
 * NPSQLiteHelper and a freshly created empty database file, and @After closes the database so the
 * next test opens anew.
 */
package jp.torrevia.neptune.plugin.sqlite;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import jp.torrevia.neptune.constants.NeptuneConstants;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NPSQLiteTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A fresh helper on an existing, empty database file (the code opens only existing files). */
	private String newDb() {
		// mHelper is a static field, so a new helper drops state from earlier tests.
		NPSQLite.mHelper = new NPSQLiteHelper();
		File f = activity.getDatabasePath("game.db");
		f.getParentFile().mkdirs();
		// Creates the file empty and closes it, since NPSQLite.open fails on a missing file.
		SQLiteDatabase.openOrCreateDatabase(f, null).close();
		return f.getPath();
	}

	private static <T> HashMap<String, T> map(Object... kv) {
		HashMap<String, T> m = new HashMap<String, T>();
		// Keys and values alternate; values are cast unchecked to T, so T must fit every value
		// given.
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (T) kv[i + 1]);
		return m;
	}

	private static String ids() {
		return NPSQLite.selectRows("SELECT id, name FROM t ORDER BY id", null, "json");
	}

	@After
	public void close() {
		NPSQLite.close();
	}

	@Test
	public void sqliteJob() throws Exception {
		assertTrue(NPSQLite.open(newDb(), "secret", activity));
		assertTrue(NPSQLite.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT UNIQUE, score REAL, data BLOB, note TEXT)", null));
		assertTrue(NPSQLite.execSQL("INSERT INTO t (name, score, data) VALUES (?, ?, x'0102')", Arrays.asList("a", "1.5")));
		// Values are strings here; insert returns the new row id, 2.
		assertEquals(2, NPSQLite.insert("t", NPSQLiteTest.<String>map("name", "b", "score", "2")));
		// insertWithOnConflict: 1 abort, 2 ignore, 3 replace
		assertEquals(3, NPSQLite.insertWithOnConflict("t", map("name", "c", "data", new byte[] {3}), 1));
		// Trace: c is new and gets id 3; a duplicate a under ignore returns -1; b under replace
		// deletes row 2 and is inserted again as id 4.
		assertEquals(-1, NPSQLite.insertWithOnConflict("t", map("name", "a", "score", 9), 2));
		assertEquals(4, NPSQLite.insertWithOnConflict("t", map("name", "b", "score", 7), 3));
		assertEquals("[{\"id\":1,\"name\":\"a\"},{\"id\":3,\"name\":\"c\"},{\"id\":4,\"name\":\"b\"}]", ids());
		assertEquals(1, NPSQLite.update("t", NPSQLiteTest.<String>map("note", "n"), "name = ?", Arrays.asList("c")));
		// Row 4 (b) is removed, so the next insert reuses id 4.
		assertEquals(1, NPSQLite.delete("t", "id = ?", Arrays.asList("4")));

		NPSQLite.beginTransaction();
		NPSQLite.insert("t", NPSQLiteTest.<String>map("name", "kept"));
		// submitTransaction marks the transaction successful; without it endTransaction rolls
		// back, as the second block shows.
		NPSQLite.submitTransaction();
		NPSQLite.endTransaction();
		NPSQLite.beginTransaction();
		NPSQLite.insert("t", NPSQLiteTest.<String>map("name", "rolledBack"));
		NPSQLite.endTransaction();
		assertEquals("[{\"id\":1,\"name\":\"a\"},{\"id\":3,\"name\":\"c\"},{\"id\":4,\"name\":\"kept\"}]", ids());

		// json: integer, float and text values, NULL columns left out; the blob column is there
		assertEquals("[{\"id\":1,\"name\":\"a\",\"score\":1.5},{\"id\":3,\"name\":\"c\",\"note\":\"n\"}]",
				NPSQLite.selectRows("SELECT id, name, score, note FROM t WHERE id < ?", Arrays.asList("4"), "json"));
		// a blob as Base64, an integer beyond 32 bits whole
		assertEquals("AQI=", new JSONArray(NPSQLite.selectRows("SELECT data FROM t", null, "json")).getJSONObject(0).getString("data"));
		// A value beyond 32 bits stays whole in the JSON.
		assertEquals("[{\"ms\":1700000000000}]", NPSQLite.selectRows("SELECT 1700000000000 AS ms", null, "json"));
		// xml: one line; NULL is an empty element
		String xml = NPSQLite.selectRows("SELECT id, name, score, note FROM t WHERE id < 4", null, "xml");
		assertFalse(xml.contains("\n"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><record><id>1</id><name>a</name><score>1.5</score><note/></record>"
				+ "<record><id>3</id><name>c</name><score/><note>n</note></record></result>", xml.replaceAll(">\\s+<", "><"));

		// the types follow the cursor: row 1 has every type, row 3 a blob given as byte[] and a NULL score
		Cursor c = NPSQLite.selectRow("SELECT id, score, name, data, note FROM t WHERE id IN (?, 3) ORDER BY id", Arrays.asList("1"), "json");
		NPSQLite.cursorMoveToFirst(c);
		int[] types = new int[5];
		// getType reads the column type in the current row, so row 3's NULL score gives the NULL
		// type below.
		for (int i = 0; i < 5; i++) types[i] = NPSQLite.getType(c, i);
		assertArrayEquals(new int[] {NeptuneConstants.FIELD_TYPE_INTEGER, NeptuneConstants.FIELD_TYPE_FLOAT,
				NeptuneConstants.FIELD_TYPE_STRING, NeptuneConstants.FIELD_TYPE_BLOB, NeptuneConstants.FIELD_TYPE_NULL}, types);
		NPSQLite.cursorMoveToNext(c);
		assertEquals(NeptuneConstants.FIELD_TYPE_NULL, NPSQLite.getType(c, 1));
		assertEquals(NeptuneConstants.FIELD_TYPE_BLOB, NPSQLite.getType(c, 3));
		NPSQLite.cursorMoveToNext(c);
		// Two moves over two rows leave the cursor after the last.
		assertTrue(c.isAfterLast());
		NPSQLite.cursorClose(c);
		assertTrue(c.isClosed());
	}

	@Test
	public void openMissingFileAndBadStatementFail() {
		NPSQLite.mHelper = new NPSQLiteHelper();
		// A path with no file is refused rather than created.
		assertFalse(NPSQLite.open(new File(activity.getFilesDir(), "missing.db").getPath(), "k", activity));
		assertTrue(NPSQLite.open(newDb(), "k", activity));
		// A syntax error and a missing table both give false instead of throwing.
		assertFalse(NPSQLite.execSQL("CREATE TABLEX oops", null));
		assertFalse(NPSQLite.execSQL("INSERT INTO nowhere VALUES (?)", Collections.singletonList("1")));
	}
}
