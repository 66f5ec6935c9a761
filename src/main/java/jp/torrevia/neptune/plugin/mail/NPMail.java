/*
 * Opens a chooser of mail apps with a mailto address and a URL-decoded subject and body filled in.
 */
package jp.torrevia.neptune.plugin.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NPMail {
	/**
	 * メーラーを起動する
	 *
	 * @param context
	 * @param mailAddress
	 * @param title
	 * @param contents
	 */
	public static void getMailer(Context context, String mailAddress, String title, String contents)
	{
		try{
			// URLDecoder turns "%XX" into UTF-8 bytes and "+" into a space, so "a%20b+c" becomes
			// "a b c".
			String decodeTitle = URLDecoder.decode(title, "UTF-8");
			String decodeContents = URLDecoder.decode(contents, "UTF-8");

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto.
			intent.setData(Uri.parse("mailto:" + mailAddress));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, decodeTitle);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, decodeContents);
			context.startActivity(Intent.createChooser(intent, "メーラーを選択してください。"));
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
