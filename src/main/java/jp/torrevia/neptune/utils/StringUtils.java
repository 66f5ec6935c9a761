/*
 * Static string helpers: an emptiness test that accepts null, and removal of CRLF, CR and LF line
 * breaks; for example, "a\r\nb\nc" becomes "abc".
 */
package jp.torrevia.neptune.utils;

/**
 * 文字列のユーティリティ.
 */
public class StringUtils {

	/**
	 * nullまたは空文字の場合にtrue.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 改行コードを取り除く.
	 */
	public static String delLineSeparator(String str) {
		return str.replaceAll("\r\n|\r|\n", "");
	}
}
