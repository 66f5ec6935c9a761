/*
 * Fixes the AsyncTask types for server tasks: no params, no progress, and an NPHttpResponse
 * result. It also declares the two-callback interface through which callers get success or error.
 */
package jp.torrevia.neptune.task;

import android.os.AsyncTask;

import jp.torrevia.neptune.task.response.NPHttpResponse;

/**
 * 自サーバへ送信する非同期処理の基底クラス.
 */
public abstract class NPTaskBase extends AsyncTask<Void, Void, NPHttpResponse> {

	/**
	 * 通信結果を受け取るインターフェース.
	 */
	public interface NPResponseInterface {
		void successResponse(NPHttpResponse result);

		void errorResponse(NPHttpResponse result);
	}
}
