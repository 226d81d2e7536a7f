// Stand-in for com.astuetz.PagerSlidingTabStrip as the app used it (a private fork of pagerslidingtabstrip with setTextSize(int, int), makeFolderLike() and getChild(int), which no served artifact has): own code with only the members the app calls.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A horizontally scrolling row of tabs, one per page title of a ViewPager's adapter.
 * Tapping a tab selects its page; page changes move the indicator under the selected tab
 * and are passed on to the listener set with setOnPageChangeListener().
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final PageListener pageListener = new PageListener();
    private ViewPager.OnPageChangeListener delegatePageListener;
    private ViewPager pager;

    private int tabCount;
    // Page shown at the left while scrolling, and how far the next one has come in (for the indicator)
    private int currentPosition;
    private float currentPositionOffset;
    private int selectedPosition;

    private final Paint paint = new Paint();
    private int indicatorColor = 0xFF666666;
    private final int indicatorHeight;
    private int textColor = 0xFF666666;
    private int textSize;
    private int selectedTextSize;
    private boolean allCaps = true;
    private boolean folderLike;
    private final int tabPadding;
    private final int scrollOffset;
    private final float folderCornerRadius;
    private final int folderStroke;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        // 4 dp here; the library's indicator defaults to 8 dp.
        indicatorHeight = dip(4);
        tabPadding = dip(24);
        scrollOffset = dip(52);
        folderCornerRadius = dip(6);
        folderStroke = dip(1);
        textSize = selectedTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    private int dip(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Shows one tab per page of the pager's adapter (set the adapter first) and follows the pager's page.
     */
    public void setViewPager(ViewPager pager) {
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);

        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gives a NullPointerException here, whereas the library throws
        // an IllegalStateException.
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            // Titles only: the library can also show icon tabs, through its IconTabProvider.
            addTab(i, adapter.getPageTitle(i));
        }

        currentPosition = selectedPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        updateTabStyles();
        post(new Runnable() {
            @Override
            public void run() {
                scrollToChild(currentPosition, 0);
            }
        });
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    /**
     * @return the tab view at the position (a TextView), or null
     */
    public View getChild(int position) {
        return tabsContainer.getChildAt(position);
    }

    /** Text size of all tabs, in pixels. */
    public void setTextSize(int textSizePx) {
        setTextSize(textSizePx, textSizePx);
    }

    /** Text size of the tabs and of the selected tab, in pixels. */
    public void setTextSize(int textSizePx, int selectedTextSizePx) {
        textSize = textSizePx;
        selectedTextSize = selectedTextSizePx;
        updateTabStyles();
    }

    public void setTextColor(int color) {
        textColor = color;
        updateTabStyles();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        updateSelection();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        updateTabStyles();
    }

    /**
     * Draws the tabs as folder tabs (rounded top corners, the selected one in front) instead of
     * underlining the selected tab.
     */
    public void makeFolderLike() {
        folderLike = true;
        updateSelection();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, i == selectedPosition ? selectedTextSize : textSize);
            tab.setTextColor(textColor);
            tab.setAllCaps(allCaps);
        }
        updateSelection();
    }

    // Only what depends on the selected tab, so that a tab's own text size set through getChild() stays
    private void updateSelection() {
        for (int i = 0; i < tabCount; i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            if (selectedTextSize != textSize) {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, i == selectedPosition ? selectedTextSize : textSize);
            }
            if (folderLike) {
                tab.setBackground(folderTab(i == selectedPosition));
            }
        }
        invalidate();
    }

    private GradientDrawable folderTab(boolean selected) {
        GradientDrawable tab = new GradientDrawable();
        tab.setColor(selected ? 0xFFFFFFFF : 0xFFDDDDDD);
        tab.setStroke(folderStroke, indicatorColor);
        tab.setCornerRadii(new float[] { folderCornerRadius, folderCornerRadius, folderCornerRadius,
                folderCornerRadius, 0, 0, 0, 0 });
        return tab;
    }

    private void scrollToChild(int position, int offset) {
        if (tabCount == 0) {
            return;
        }

        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        scrollTo(newScrollX, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (tabCount == 0 || folderLike) {
            return;
        }

        // Indicator under the current tab, moving toward the next one while the pages scroll
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float left = currentTab.getLeft();
        float right = currentTab.getRight();
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
        }

        paint.setColor(indicatorColor);
        // Only the indicator is drawn; the library also draws a full-width underline and dividers
        // between the tabs.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < tabCount) {
                currentPosition = position;
                currentPositionOffset = positionOffset;
                scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
                invalidate();
            }

            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            updateSelection();

            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                scrollToChild(pager.getCurrentItem(), 0);
            }

            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
