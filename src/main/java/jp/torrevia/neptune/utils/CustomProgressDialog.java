/*
 * Draws a download progress panel into an Activity's content frame: a background image, a
 * horizontal ProgressBar with a custom drawable, and three digit images that show the percentage
 * as hundreds, tens and units. The constructor adds everything at once with 0 shown. setProgress
 * updates both the bar and the digits, and it must run on the UI thread. dismiss removes the panel
 * from the activity's android.R.id.content frame. Sizes and margins are fractions of the shorter
 * screen side, so the layout scales with the screen.
 */
package jp.torrevia.neptune.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class CustomProgressDialog {
    private Activity mActivity;
    private FrameLayout layout;
    private ProgressBar mProgressBar;
    /**
     * imgProgress100 is the hundreds place, imgProgress10 the tens place and imgProgress the units
     * place. The first two start hidden so that 0 shows as a single digit.
     */
    private ImageView imgProgress100;
    private ImageView imgProgress10;
    private ImageView imgProgress;

    public CustomProgressDialog(Activity activity) {
        Log.i("NPObbDownloaderActivity", "create progressDialog");
        mActivity = activity;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dispW = Math.min(dm.widthPixels, dm.heightPixels);
        layout = new FrameLayout(activity);
        layout.setPersistentDrawingCache(0);
        layout.setBackgroundResource(NPResource.getResourceId("win_update", "drawable"));
        float rate = 0.556666672F;
        // With dispW 1080, the panel is 864 wide and about 480 high.
        int back_h = (int) (dispW * 0.8 * rate);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) (dispW * 0.8), (int) (dispW * 0.8 * rate), Gravity.CENTER);
        activity.addContentView(layout, param);

        int numWidth = (int) (dispW * 0.04);
        imgProgress100 = new ImageView(activity);
        FrameLayout.LayoutParams paramNum100 = new FrameLayout.LayoutParams(numWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        paramNum100.topMargin = (int) (back_h * 0.36);
        // Each digit is centred horizontally and shifted left of centre by its right margin. The
        // margins are 12.5%, 8.5% and 4.5% of dispW, so the digits read hundreds, tens, units from
        // left to right.
        paramNum100.rightMargin = (int) (dispW * 0.125);
        paramNum100.bottomMargin = (int) (back_h * 0.49);
        imgProgress100.setBackgroundResource(NPResource.getResourceId("num1", "drawable"));
        imgProgress100.setVisibility(ImageView.GONE);
        layout.addView(imgProgress100, paramNum100);

        imgProgress10 = new ImageView(activity);
        FrameLayout.LayoutParams paramNum10 = new FrameLayout.LayoutParams(numWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        paramNum10.topMargin = (int) (back_h * 0.36);
        paramNum10.rightMargin = (int) (dispW * 0.085);
        paramNum10.bottomMargin = (int) (back_h * 0.49);
        imgProgress10.setBackgroundResource(NPResource.getResourceId("num0", "drawable"));
        imgProgress10.setVisibility(ImageView.GONE);
        layout.addView(imgProgress10, paramNum10);

        imgProgress = new ImageView(activity);
        FrameLayout.LayoutParams paramNum = new FrameLayout.LayoutParams(numWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        paramNum.topMargin = (int) (back_h * 0.36);
        paramNum.rightMargin = (int) (dispW * 0.045);
        paramNum.bottomMargin = (int) (back_h * 0.49);
        imgProgress.setBackgroundResource(NPResource.getResourceId("num0", "drawable"));
        layout.addView(imgProgress, paramNum);

        mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(false);
        Drawable drawable = activity.getResources().getDrawable(NPResource.getResourceId("custom_progress", "drawable"));
        mProgressBar.setProgressDrawable(drawable);
        // Max 100 matches the percentage the activity passes in. setMax can change it, but
        // setProgress still caps the bar value at 100.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        lps.leftMargin = (int) (dispW * 0.06);
        lps.rightMargin = (int) (dispW * 0.06);
        lps.topMargin = (int) (back_h * 0.54);
        lps.bottomMargin = (int) (back_h * 0.33);
        layout.addView(mProgressBar, lps);

    }

    public void setMax(int max) {
        mProgressBar.setMax(max);
    }

    /**
     * Splits the value into digits and picks the drawable named "num" plus the digit. For example,
     * 47 gives hundreds 0, tens 4 and units 7, so the tens view is shown with num4 and the units
     * view gets num7.
     */
    public void setProgress(int progress) {
        int ms_hyakuNum = progress / 100;
        int ms_juuNum = (progress - ms_hyakuNum * 100) / 10;
        int ms_koNum = progress - (ms_hyakuNum * 100) - (ms_juuNum * 10);

        // Any value of 100 or more is displayed as 100: the hundreds view already holds num1, and
        // the other two views are set to num0.
        if (ms_hyakuNum >= 1) {
            imgProgress100.setVisibility(ImageView.VISIBLE);
            imgProgress10.setVisibility(ImageView.VISIBLE);
            imgProgress.setBackgroundResource(NPResource.getResourceId("num0", "drawable"));
            imgProgress10.setBackgroundResource(NPResource.getResourceId("num0", "drawable"));
        } else {
            // Below 10 the tens view is left as it was, so it stays hidden until the value first
            // reaches 10. Once shown, this method does not hide it again.
            if (ms_juuNum >= 1) {
                imgProgress10.setVisibility(ImageView.VISIBLE);
                imgProgress10.setBackgroundResource(NPResource.getResourceId("num" + ms_juuNum, "drawable"));
            }
            imgProgress.setBackgroundResource(NPResource.getResourceId("num" + ms_koNum, "drawable"));
        }

        // The bar is capped at 100 even if setMax raised the maximum.
        mProgressBar.setProgress(progress >= 100 ? 100 : progress);
    }

    public void dismiss() {
        Log.i("NPObbDownloaderActivity", "dismiss progressDialog");
        // Drawables are cleared from every child before the views are removed. Then the panel
        // itself is taken out of the content frame where addContentView put it.
        imgProgress100.setBackgroundResource(0);
        imgProgress10.setBackgroundResource(0);
        imgProgress.setBackgroundResource(0);
        mProgressBar.setBackgroundResource(0);
        layout.removeAllViews();
        layout.refreshDrawableState();
        layout.setBackgroundResource(0);

        FrameLayout rootFrameLayout = (FrameLayout) mActivity.findViewById(android.R.id.content);
        rootFrameLayout.removeView(layout);
        rootFrameLayout.refreshDrawableState();
    }
}
