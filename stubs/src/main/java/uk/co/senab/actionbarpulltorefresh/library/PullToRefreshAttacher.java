// Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher: pulling a refreshable view down
// while it is scrolled to its top starts a refresh (OnRefreshListener.onRefreshStarted); while
// refreshing, an indeterminate progress bar shows across the top of the activity's content.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullToRefreshAttacher {

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	/** How far (in dp) a pull must travel to start a refresh. */
	private static final float PULL_DISTANCE_DP = 96f;

	private final Activity mActivity;
	private final float mThreshold;
	private ProgressBar mBar;
	private boolean mRefreshing;

	public PullToRefreshAttacher(Activity activity) {
		mActivity = activity;
		mThreshold = PULL_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
	}

	public void setRefreshableView(final View view, final OnRefreshListener listener) {
		view.setOnTouchListener(new View.OnTouchListener() {
			private float mStartY = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = v.canScrollVertically(-1) ? -1 : event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					if (mStartY >= 0 && v.canScrollVertically(-1)) {
						mStartY = -1;
					} else if (mStartY >= 0 && event.getY() - mStartY > mThreshold) {
						mStartY = -1;
						if (!mRefreshing) {
							setRefreshing(true);
							listener.onRefreshStarted(v);
						}
					}
					break;
				default:
					mStartY = -1;
				}
				// The view keeps handling its own touches.
				return false;
			}
		});
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		if (refreshing && (mBar == null || mBar.getParent() == null)) {
			// Added lazily: setContentView drops views added before it.
			mBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
			mBar.setIndeterminate(true);
			mActivity.addContentView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		if (mBar != null) {
			mBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		}
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}
}
