/*
 * Extends ListView with pull-down refresh, and with load-more by pulling up or tapping the footer.
 * The header is a wrapper of height 0 that grows by the drag distance divided by OFFSET_RADIO.
 * Releasing it past mHeaderHeight sets mPullRefreshing, calls onRefresh and holds the header open
 * until stopRefresh collapses it. Upward drags at the last row add up in mFooterPull; releasing
 * past the same threshold, or tapping the footer, calls startLoadMore, which runs only when
 * loading is enabled and idle. The owner must call stopRefresh and stopLoadMore once data arrives,
 * or further pulls trigger nothing.
 */
package com.dalratec.app.common.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalratec.app.R;

/**
 * 下拉刷新、上拉（或点底部）加载更多的 ListView。
 * 头部始终是第 0 行，所以数据行的 position 从 1 开始。
 */
public class XListView extends ListView {
	/** 拉动距离与头部高度变化之比 */
	private static final float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListViewListener;
	/**
	 * -1 means no recorded position; it is reset on release so the next MOVE without a DOWN starts
	 * from its own Y.
	 */
	private float mLastY = -1;

	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	/**
	 * Also the release threshold for both header and footer pulls.
	 */
	private int mHeaderHeight;
	private boolean mPullRefreshing;

	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private float mFooterPull;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// 60dp in pixels; at density 2.0 this is 120px.
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderView = new LinearLayout(context);
		// Keeps the hint content aligned to the wrapper's bottom, so it shows from the bottom up
		// as the wrapper grows.
		mHeaderView.setGravity(Gravity.BOTTOM);
		mHeaderView.addView(header, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
		// Starts at height 0 so the header stays hidden until pulled.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// Not selectable and always at position 0.
		addHeaderView(mHeaderView, null, false);
		setHeaderState(false);

		mFooterContent = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterHint = (TextView) mFooterContent.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterContent.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
		LinearLayout footer = new LinearLayout(context);
		footer.addView(mFooterContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Wrapped so that setting the content GONE collapses the footer row while the wrapper
		// stays attached.
		addFooterView(footer, null, false);
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/** 是否可加载更多（显示底部） */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Changing the setting also drops any load in progress.
		mPullLoading = false;
		mFooterContent.setVisibility(enable ? VISIBLE : GONE);
		setFooterState(false);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(false);
			// Collapses the header; stopRefresh does nothing when no refresh is running.
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false);
		}
	}

	/** 最近更新时间 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText("最近更新：" + time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int visible = mHeaderView.getLayoutParams().height;
			// The header changes only when the top row shows and it is already open or being
			// pulled down; for example, visible 0 and deltaY +36 gives height 20.
			if (getFirstVisiblePosition() == 0 && (visible > 0 || deltaY > 0)) {
				setHeaderHeight((int) (visible + deltaY / OFFSET_RADIO));
				if (!mPullRefreshing) {
					// Once refreshing, the hint stays on "loading" instead of switching between
					// pull and release.
					setHeaderState(mHeaderView.getLayoutParams().height > mHeaderHeight);
				}
				// Keeps the list pinned to the top while the header resizes.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading
					&& getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// deltaY is negative when dragging up, so this adds; an upward drag of 216px adds
				// 120, which equals the 120px threshold at density 2.0 but does not pass it.
				mFooterPull -= deltaY / OFFSET_RADIO;
				setFooterState(mFooterPull > mHeaderHeight);
			}
			break;
		// Covers UP, CANCEL and any other action, so any end of a gesture settles the header and
		// footer.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Starts a refresh only once per pull, and only when the header is open past the
				// threshold.
				if (!mPullRefreshing && mHeaderView.getLayoutParams().height > mHeaderHeight) {
					mPullRefreshing = true;
					mHeaderHint.setText("正在加载...");
					mHeaderProgress.setVisibility(VISIBLE);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// Snaps to full height while refreshing, otherwise collapses.
				setHeaderHeight(mPullRefreshing ? mHeaderHeight : 0);
			}
			// There is no in-progress check here; startLoadMore guards against a second load.
			if (mEnablePullLoad && mFooterPull > mHeaderHeight) {
				startLoadMore();
			}
			mFooterPull = 0;
			break;
		}
		// Normal scrolling still goes to ListView.
		return super.onTouchEvent(ev);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Upward drags can make the sum negative; it is clamped to 0.
		lp.height = Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
	}

	/** 头部提示：ready 为松开即刷新 */
	private void setHeaderState(boolean ready) {
		mHeaderHint.setText(ready ? "松开刷新数据" : "下拉刷新");
		// Every state change hides the progress; the refresh branch in onTouchEvent shows it again
		// afterwards.
		mHeaderProgress.setVisibility(GONE);
	}

	/** 底部提示：ready 为松开即加载 */
	private void setFooterState(boolean ready) {
		mFooterHint.setVisibility(VISIBLE);
		mFooterHint.setText(ready ? "松开载入更多" : "查看更多");
		mFooterProgress.setVisibility(GONE);
	}

	private void startLoadMore() {
		// Guards against a tap and a release both starting a load.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setVisibility(GONE);
		mFooterProgress.setVisibility(VISIBLE);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	/**
	 * 刷新与加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
