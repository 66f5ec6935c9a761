/*
 * Extends the HTTP response with the purchase that was posted, so a result handler can act on that
 * same purchase. It also holds the request parameter string and header string that were sent.
 */
package jp.torrevia.neptune.task.response;

import jp.torrevia.neptune.plugin.billing.Purchase;

/**
 * 課金情報の送信結果。購入情報と送信したパラメータ、ヘッダーも保持する.
 */
public class InAppBillingPostResponse extends NPHttpResponse {

    private Purchase purchase;

    private String requestParams;

    private String header;

    public Purchase getPurchase() {
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public void setRequestParams(String params) {
        this.requestParams = params;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
