package com.evdavia.mwl.libui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * One tab of a MaterialTabHost: a title that selects the tab when clicked and tells its listener.
 */
public class MaterialTab implements View.OnClickListener {

	final TextView mView;
	private final MaterialTabHost mHost;
	private MaterialTabListener mListener;

	MaterialTab(Context context, MaterialTabHost host) {
		mHost = host;
		mView = new TextView(context);
		mView.setGravity(Gravity.CENTER);
		mView.setSingleLine(true);
		mView.setAllCaps(true);
		mView.setOnClickListener(this);
	}

	public MaterialTab setText(CharSequence text) {
		mView.setText(text);
		return this;
	}

	public MaterialTab setTabListener(MaterialTabListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * The tab's index in its host, which counts tabs inserted before it.
	 */
	public int getPosition() {
		return mHost.indexOf(this);
	}

	@Override
	public void onClick(View v) {
		mHost.select(this, true);
	}

	void notifySelected() {
		if (mListener != null) mListener.onTabSelected(this);
	}

	void notifyReselected() {
		if (mListener != null) mListener.onTabReselected(this);
	}

	void notifyUnselected() {
		if (mListener != null) mListener.onTabUnselected(this);
	}
}
