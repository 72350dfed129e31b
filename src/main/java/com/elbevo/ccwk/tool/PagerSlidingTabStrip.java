/*
 * Keeps a horizontal row of text tabs in step with a ViewPager. setViewPager builds one tab per
 * adapter page and installs the inner PageListener. That listener records the scroll position and
 * offset, scrolls the strip, and redraws. onDraw then slides the indicator between the current tab
 * and the next one. Selection changes recolour the tab texts, and every page event is passed on to
 * an optional delegate. setViewPager must run before any tab or page event. Setters that affect
 * tab views reapply styling to all tabs at once.
 */
package com.elbevo.ccwk.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 分页标签栏：ViewPager上方的一排标签，标题取自适配器的getPageTitle。
 * 点击标签切换页面；选中页的标签文字变色，底部画指示条、下划线，标签之间画分割线。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	/**
	 * The scroll view's only child; it holds one TextView per page, in page order.
	 */
	private LinearLayout tabsContainer;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private Paint rectPaint;
	private Paint dividerPaint;
	/**
	 * The left page of the current scroll. Together with the offset, it places the indicator, so
	 * it can differ from selectedPosition mid-swipe.
	 */
	private int currentPosition = 0;// 正在滑动的页
	/**
	 * How far, from 0 up to 1, the scroll has moved from currentPosition toward the next page.
	 */
	private float currentPositionOffset = 0f;
	private int selectedPosition = 0;// 选中的页
	/**
	 * When true, tabs share the width equally by weight; otherwise each wraps its text and the
	 * strip scrolls.
	 */
	private boolean shouldExpand = false;
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int tabPadding;
	private int tabTextSize;
	private int tabTextColor = 0xFF666666;
	private int selectedTextColor = 0xFF666666;
	private int tabBackgroundResId = 0;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab row to the view's width when its content is narrower, which the
		// weighted layout needs.
		setFillViewport(true);
		// ViewGroups skip onDraw by default; without this the indicator, underline and dividers
		// would not appear.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
		indicatorHeight = dp(8);
		underlineHeight = dp(2);
		dividerPadding = dp(12);
		tabPadding = dp(24);
		// 12sp converted to pixels, later applied as pixels in updateTabStyles.
		tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dp(1));
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	// 绑定ViewPager，按其页数建立标签
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Takes the pager's single listener slot. Callers should register through this strip's
		// setOnPageChangeListener to keep receiving events.
		pager.setOnPageChangeListener(new PageListener());
		tabsContainer.removeAllViews();
		// The pager must already have an adapter; a null adapter throws here.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			addTab(i, pager.getAdapter().getPageTitle(i));
		}
		// Starts the indicator and the highlight on the pager's current page, with zero offset.
		currentPosition = selectedPosition = pager.getCurrentItem();
		updateTabStyles();
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects the page through the pager, whose onPageSelected callback then restyles
				// the tabs.
				pager.setCurrentItem(position);
			}
		});
		tabsContainer.addView(tab);
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// New params on each call, so toggling shouldExpand also changes existing tabs. Width
			// 0 with weight 1 splits the row evenly.
			tab.setLayoutParams(shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			// Resource id 0 clears the background.
			tab.setBackgroundResource(tabBackgroundResId);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
			tab.setTextColor(i == selectedPosition ? selectedTextColor : tabTextColor);
		}
		invalidate();
	}

	// 滚动使当前标签可见
	private void scrollToChild(int position, int offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// Places the tab's left edge plus offset tabPadding pixels from the strip's left,
			// never below 0. For example, left 300, offset 50 and padding 72 scroll to 278.
			scrollTo(Math.max(0, tab.getLeft() + offset - tabPadding), 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		// There are no tabs before setViewPager, so there is nothing to draw.
		if (count == 0) {
			return;
		}
		int height = getHeight();
		// 指示条：滑动时在当前标签和下一个标签之间移动
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Mid-swipe, both edges move toward the next tab. With offset 0.25, current left 0 and
		// next left 200, the left edge becomes 50. The last tab has no next tab, so it is skipped.
		if (currentPositionOffset > 0f && currentPosition < count - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(indicatorColor);
		// The underline is drawn after this, so it paints over the bottom of the indicator.
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
		rectPaint.setColor(underlineColor);
		// Spans the whole tab row, including parts scrolled out of view.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
		dividerPaint.setColor(dividerColor);
		// One divider after each tab except the last, inset by dividerPadding at top and bottom.
		for (int i = 0; i < count - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// While dragging back from page 2, position reports 1 and the offset falls from 1
			// toward 0.
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			// Scrolls by the same fraction of the current tab's width, so the moving indicator
			// stays in view. A missing tab gives offset 0.
			scrollToChild(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			// At rest the indicator moves straight to the new page; during a scroll,
			// onPageScrolled keeps setting currentPosition instead.
			if (currentPositionOffset == 0f) {
				currentPosition = position;
			}
			updateTabStyles();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// When scrolling stops, the strip snaps to the current tab with no offset.
				scrollToChild(pager.getCurrentItem(), 0);
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	}

	/**
	 * The delegate receives every page event after the strip has handled it.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}

	/**
	 * Takes pixels, unlike the dp-based defaults set in the constructor.
	 */
	public void setUnderlineHeight(int underlineHeightPx) {
		underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setTextSize(int textSizePx) {
		tabTextSize = textSizePx;
		updateTabStyles();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
		updateTabStyles();
	}

	// 标签的背景资源，0为无背景
	public void setTabBackground(int resId) {
		tabBackgroundResId = resId;
		updateTabStyles();
	}
}
