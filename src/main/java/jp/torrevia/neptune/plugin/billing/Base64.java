/*
 * Wraps android.util.Base64 so callers get Base64 text on a single line.
 */
package jp.torrevia.neptune.plugin.billing;

/**
 * 購入データを送信用にBase64エンコードする (改行なし).
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
