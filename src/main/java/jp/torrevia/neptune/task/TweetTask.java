/*
 * Posts a twitter4j status update on a background thread, optionally with an image, and reports
 * the outcome to a TweetResponse on the UI thread; doInBackground turns it into a Boolean that
 * onPostExecute maps to one callback.
 */
package jp.torrevia.neptune.task;

import android.os.AsyncTask;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TweetTask extends AsyncTask<Void, Void, Boolean> {
	private String twitterStr;
	private Twitter mTwitter;
	private TweetResponse mResponse;
	private File mImage;

	public TweetTask(String str, final File img, final Twitter twitter, final TweetResponse response) {
		twitterStr = str;
		mTwitter = twitter;
		mImage = img;
		mResponse = response;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			final StatusUpdate status = new StatusUpdate(twitterStr);
			// The image is attached only when the File is non-null and names an existing regular
			// file; otherwise the text alone is posted.
			if (mImage != null && mImage.isFile()) {
				status.setMedia(mImage);
			}
			mTwitter.updateStatus(status);
		} catch (final TwitterException e) {
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if (result) {
			mResponse.successResponse();
		} else {
			mResponse.errorResponse();
		}

	}

	public interface TweetResponse {
		void successResponse();

		void errorResponse();
	}

}
