package jp.torrevia.neptune.task.response;

/**
 * 未完了の課金情報の再送信結果.
 */
public class InAppBillingRetryResponse extends NPHttpResponse {
}
