package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page with the page's icon above its title. Tapping a tab
 * shows its page; a line under the current tab follows the pager and the strip scrolls to keep it
 * in view.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Implemented by the pager's adapter: icon and title string resources of each page.
	 */
	public interface IconTabProvider {
		int getPageIconResId(int position);

		int getPageTitleResId(int position);
	}

	/**
	 * A page that puts its own action buttons into the host's menu holder when it is selected.
	 */
	public interface SlidingFragment {
		void invalidateActionMenus(Context context, LinearLayout menuHolder);
	}

	private LinearLayout					mTabsContainer;
	private ViewPager						mPager;
	private ViewPager.OnPageChangeListener	mDelegatePageListener;
	private Paint							mIndicatorPaint;

	private int		mCurrentPosition;
	private float	mCurrentPositionOffset;
	// Set when the tabs are rebuilt: the first layout afterwards scrolls to the current tab.
	private boolean	mScrollPending;

	private int	mIndicatorHeight;
	private int	mTabPaddingHorizontal;
	private int	mTabPaddingVertical;
	private int	mIconPadding;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mTabsContainer);

		mIndicatorHeight = dp(3);
		mTabPaddingHorizontal = dp(10);
		mTabPaddingVertical = dp(4);
		mIconPadding = dp(2);

		mIndicatorPaint = new Paint();
		mIndicatorPaint.setAntiAlias(true);
		mIndicatorPaint.setStyle(Paint.Style.FILL);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Builds one tab per page of the pager's adapter, which must implement IconTabProvider, and
	 * follows the pager's page changes from now on.
	 */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(new PageListener());

		mTabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		IconTabProvider provider = (IconTabProvider) adapter;
		for (int i = 0; i < adapter.getCount(); i++) {
			addTab(i, provider.getPageIconResId(i), provider.getPageTitleResId(i));
		}

		mCurrentPosition = pager.getCurrentItem();
		mCurrentPositionOffset = 0f;
		updateSelection(mCurrentPosition);
		mScrollPending = true;
		requestLayout();
	}

	/**
	 * The listener receives the pager's page changes after the strip has followed them.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegatePageListener = listener;
	}

	private void addTab(final int position, int iconResId, int titleResId) {
		TextView tab = new TextView(getContext());
		tab.setText(titleResId);
		tab.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
		tab.setCompoundDrawablePadding(mIconPadding);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setPadding(mTabPaddingHorizontal, mTabPaddingVertical, mTabPaddingHorizontal, mTabPaddingVertical + mIndicatorHeight);
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(position);
			}
		});

		mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	// Marks the tab at selected as selected and all others as not.
	private void updateSelection(int selected) {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setSelected(i == selected);
		}
	}

	// Scrolls so that the tab at position, moved by offset pixels, sits in the middle of the strip
	// (HorizontalScrollView keeps the scroll within the tabs).
	private void scrollToChild(int position, int offset) {
		if (mTabsContainer.getChildCount() == 0)
			return;

		View tab = mTabsContainer.getChildAt(position);
		int scrollX = tab.getLeft() + offset + tab.getWidth() / 2 - getWidth() / 2;
		scrollTo(scrollX, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mScrollPending) {
			mScrollPending = false;
			scrollToChild(mCurrentPosition, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isInEditMode() || mTabsContainer.getChildCount() == 0)
			return;

		// The line runs under the current tab and slides toward the next one while the pager is
		// dragged.
		TextView currentTab = (TextView) mTabsContainer.getChildAt(mCurrentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();

		if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabsContainer.getChildCount() - 1) {
			View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
			lineLeft += mCurrentPositionOffset * (nextTab.getLeft() - lineLeft);
			lineRight += mCurrentPositionOffset * (nextTab.getRight() - lineRight);
		}

		int height = getHeight();
		mIndicatorPaint.setColor(currentTab.getCurrentTextColor());
		canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mIndicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;

			View tab = mTabsContainer.getChildAt(position);
			if (tab != null)
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));

			invalidate();

			if (mDelegatePageListener != null)
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			updateSelection(position);

			if (mDelegatePageListener != null)
				mDelegatePageListener.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				mCurrentPosition = mPager.getCurrentItem();
				mCurrentPositionOffset = 0f;
				scrollToChild(mCurrentPosition, 0);
				invalidate();
			}

			if (mDelegatePageListener != null)
				mDelegatePageListener.onPageScrollStateChanged(state);
		}
	}
}
