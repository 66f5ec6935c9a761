/*
 * Builds an error panel straight into an Activity's content frame: a background image sized from
 * the shorter screen side, with one Retry button whose clicks go to the caller's listener. The
 * constructor shows the panel at once. dismiss() takes it back out of that same activity's
 * android.R.id.content frame.
 */
package jp.torrevia.neptune.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class CustomAlertDialog
{
	private Activity mActivity;
	private Button button;
	private FrameLayout layout;
	
	public CustomAlertDialog(Activity activity, View.OnClickListener listener)
	{
        Log.i("NPObbDownloaderActivity", "create error dialog");
		mActivity = activity;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Using the shorter side keeps the panel the same size in portrait and landscape. For
		// example, 1080x1920 gives dispW 1080, so the panel is 1026 wide and about 678 high.
		float dispW = Math.min(dm.widthPixels, dm.heightPixels);
		
		layout = new FrameLayout(activity);
        layout.setBackgroundResource(NPResource.getResourceId("error", "drawable"));
        layout.setPersistentDrawingCache(0);
        float rate = 0.661211129F;
        int back_h = (int) (dispW * 0.95 * rate);
        int back_w = (int) (dispW * 0.95);
        
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int)(dispW * 0.95), (int)(dispW * 0.95 * rate), Gravity.CENTER);
        activity.addContentView(layout, param);
        
        button = new Button(activity);
        FrameLayout.LayoutParams buttonParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        button.setText("Retry");
        buttonParam.leftMargin = (int)(back_w * 0.30);
        buttonParam.rightMargin = (int)(back_w * 0.30);
        // Margins are fractions of the panel, so the button sits in the lower part of the
        // background at every screen size. With the 1026x678 panel, the top margin is 461 and each
        // side margin is 307.
        buttonParam.topMargin = (int)(back_h * 0.68);
        buttonParam.bottomMargin = (int)(back_h * 0.05);
        layout.addView(button, buttonParam);
        button.setOnClickListener(listener);
	}

	public void dismiss()
	{
        Log.i("NPObbDownloaderActivity", "dismiss error dialog");
        // Background resources are cleared before removal so the views stop holding the drawables.
        button.setBackgroundResource(0);
        layout.removeAllViews();
        layout.refreshDrawableState();
        layout.setBackgroundResource(0);
        
        // addContentView placed the panel in this content frame, so removing it from here takes it
        // off the screen.
        FrameLayout rootFrameLayout = (FrameLayout) mActivity.findViewById(android.R.id.content);
        rootFrameLayout.removeView(layout);
        rootFrameLayout.refreshDrawableState();
	}
}
