/*
 * Stand-in for the Facebook Android SDK 3.23.1 WebDialog (feed and app-request dialogs), which
 * shows Facebook's web pages. Plain: the dialog logs its action and parameters with tag
 * "FacebookSDK" when shown, and the user completes it at once: a feed dialog with a new post_id,
 * a requests dialog with a new request id.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public class WebDialog extends Dialog {

    /** Told when the dialog completes: the values it returned, or the error. */
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static final AtomicLong nextId = new AtomicLong(1000);

    private final String action;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    public WebDialog(Context context, String action, Bundle parameters, int theme, OnCompleteListener listener) {
        super(context);
        this.action = action;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        StringBuilder text = new StringBuilder("WebDialog " + action + " {");
        String sep = "";
        for (String key : new TreeSet<String>(parameters.keySet())) {
            text.append(sep).append(key).append('=').append(parameters.get(key));
            sep = ", ";
        }
        Log.i("FacebookSDK", text.append('}').toString());
        Bundle values = new Bundle();
        long id = nextId.incrementAndGet();
        if (action.equals("feed")) {
            values.putString("post_id", "1_" + id);
        } else {
            values.putString("request", String.valueOf(id));
        }
        dismiss();
        if (listener != null) {
            listener.onComplete(values, null);
        }
    }

    static class BuilderBase<CONCRETE extends BuilderBase<?>> {
        private final Context context;
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        BuilderBase(Context context, Session session, String action, Bundle parameters) {
            this.context = context;
            this.action = action;
            this.parameters = parameters;
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return (CONCRETE) this;
        }

        public WebDialog build() {
            return new WebDialog(context, action, parameters, 0, listener);
        }
    }

    public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "feed", parameters);
        }
    }

    public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "apprequests", parameters);
        }
    }
}
