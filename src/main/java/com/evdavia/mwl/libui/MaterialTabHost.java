/*
 * Keeps its tabs in a list in the same order as its child views, and tracks the selection as an
 * index into that list, -1 while the list is empty. Inserting, selecting and setting colours
 * recolour every tab's text. onDraw paints the bottom separator and, just above it, an accent bar
 * under the selected tab's view. A click on a tab reaches select with listeners told;
 * setSelectedNavigationItem selects without telling anyone.
 */
package com.evdavia.mwl.libui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of equally wide tabs on a primary colour, with an accent line under the selected tab and
 * an optional separator along the bottom.
 */
public class MaterialTabHost extends LinearLayout {

	private final List<MaterialTab> mTabs = new ArrayList<>();
	private final Paint mPaint = new Paint();
	private int mSelected = -1;
	private int mAccentColor = Color.WHITE;
	private int mTextColor = Color.WHITE;
	private int mSelectedTextColor = Color.WHITE;
	private int mSeparatorColor = 0;
	private int mSeparatorHeight = 0;
	/**
	 * Two density-independent pixels, rounded: at density 3 this is 6 px.
	 */
	private final int mIndicatorHeight;

	public MaterialTabHost(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		// A LinearLayout is marked not to draw by default, which can skip onDraw and with it the
		// accent bar and separator.
		setWillNotDraw(false);
		mIndicatorHeight = Math.round(2 * context.getResources().getDisplayMetrics().density);
	}

	public MaterialTab newTab() {
		return new MaterialTab(getContext(), this);
	}

	public void addTab(MaterialTab tab) {
		insertTab(mTabs.size(), tab);
	}

	/**
	 * The selection stays on the tab it was on, so inserting before it moves its index.
	 */
	public void insertTab(int index, MaterialTab tab) {
		mTabs.add(index, tab);
		addView(tab.mView, index, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		// Example: with tab 1 selected, inserting at 0 or at 1 moves the selection to 2, the same
		// tab. The first tab ever added becomes selected without any listener hearing of it.
		if (mSelected >= index) mSelected++;
		else if (mSelected < 0) mSelected = 0;
		updateTextColors();
	}

	public void setPrimaryColor(int color) {
		setBackgroundColor(color);
	}

	public void setAccentColor(int color) {
		mAccentColor = color;
		invalidate();
	}

	public void setTextColor(int color) {
		setTextColor(color, color);
	}

	public void setTextColor(int color, int selectedColor) {
		mTextColor = color;
		mSelectedTextColor = selectedColor;
		updateTextColors();
	}

	public void setBottomSeparator(int color, int height) {
		mSeparatorColor = color;
		mSeparatorHeight = height;
		invalidate();
	}

	/**
	 * Selects the tab at index without telling the tabs' listeners.
	 */
	public void setSelectedNavigationItem(int index) {
		if (index < 0 || index >= mTabs.size()) return;
		select(mTabs.get(index), false);
	}

	int indexOf(MaterialTab tab) {
		return mTabs.indexOf(tab);
	}

	void select(MaterialTab tab, boolean notify) {
		// The index is stored and the strip recoloured before any listener runs, so listeners
		// already see the new selection. The old tab hears onTabUnselected before the new one
		// hears onTabSelected.
		final int index = mTabs.indexOf(tab);
		final int previous = mSelected;
		mSelected = index;
		updateTextColors();
		invalidate();
		if (!notify) return;
		if (previous == index) {
			tab.notifyReselected();
			return;
		}
		if (previous >= 0 && previous < mTabs.size()) mTabs.get(previous).notifyUnselected();
		tab.notifySelected();
	}

	private void updateTextColors() {
		for (int i = 0; i < mTabs.size(); i++)
			mTabs.get(i).mView.setTextColor(i == mSelected ? mSelectedTextColor : mTextColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int height = getHeight();
		if (mSeparatorHeight > 0) {
			mPaint.setColor(mSeparatorColor);
			canvas.drawRect(0, height - mSeparatorHeight, getWidth(), height, mPaint);
		}
		if (mSelected >= 0 && mSelected < mTabs.size()) {
			final android.view.View view = mTabs.get(mSelected).mView;
			mPaint.setColor(mAccentColor);
			// The bar sits directly on top of the separator. With a height of 48, a 1 px separator
			// and a 6 px bar, it spans y 41 to 47 between the selected tab's left and right edges.
			canvas.drawRect(view.getLeft(), height - mSeparatorHeight - mIndicatorHeight, view.getRight(), height - mSeparatorHeight, mPaint);
		}
	}
}
