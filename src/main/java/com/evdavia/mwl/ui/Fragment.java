/*
 * Bridges an AndroidX fragment to a native view controller identified by a long handle, and most
 * lifecycle callbacks forward that handle to NativeHelpers. Native code supplies the root view,
 * the options menu, item handling and saved state. onDestroy zeroes the handle before releasing
 * it, so finalize only posts a deferred release, on the main thread handler, for controllers that
 * never went through onDestroy. Saved state travels through the hosting ActionBarActivity's bundle
 * as string entries prefixed "c_mwl.", plus a marker key that saveInstanceState writes when native
 * code reports it stored something.
 */
package com.evdavia.mwl.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.FragmentActivity;

import com.evdavia.mwl.Native;
import com.evdavia.mwl.ViewProxy;

import java.util.ArrayList;

public class Fragment extends androidx.fragment.app.Fragment
{
	public interface ViewHierarchyTransformer
	{
		View onCreateView(View view);
	}

	/**
	 * Native handle passed to every NativeHelpers call; it is zero once onDestroy or finalize has
	 * taken it.
	 */
	long mNativePtr = 0;
	private ViewHierarchyTransformer mViewHierarchyTransformer = null;
	/**
	 * Read only in onDestroyView, where it is passed negated as the second argument.
	 */
	boolean mIsInBackStack = false;

	public Fragment() { }
	public Fragment(long nativePtr) { mNativePtr = nativePtr; }

	public final void setViewHierarchyTransformer(ViewHierarchyTransformer transformer)
	{
		mViewHierarchyTransformer = transformer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Child fragment state is not restored from the framework bundle; onActivityCreated
		// restores this fragment's state from the activity's bundle instead.
		super.onCreate(null); // avoid android default bundle restoring
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewProxy<?> root = NativeHelpers.createFragmentView(mNativePtr, getActivity());

		if(root == null)
			return null;

		// The native side may hand back a view that still has a parent, and adding a view that
		// already has a parent throws IllegalStateException, so it is detached first.
		ViewParent parent = root.mView.getParent();

		if(parent != null)
		{
			((ViewGroup) parent).removeView(root.mView);
		}

		return mViewHierarchyTransformer != null ? mViewHierarchyTransformer.onCreateView(root.mView) : root.mView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		NativeHelpers.onFragmentViewDestroyed(mNativePtr, !mIsInBackStack);
	}

	public void handleOnCreateOptionsMenu(Menu menu)
	{
		NativeHelpers.handleOnCreateOptionsMenu(mNativePtr, menu, getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		// The action bar's up button goes to the activity's back handling and never reaches native
		// code.
		if(id == android.R.id.home)
		{
			getActivity().onBackPressed();
			return true;
		}

		// When native code returns false for the item id, the framework default runs.
		if(NativeHelpers.handleOnOptionsItemSelected(mNativePtr, id))
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		long nativePtr = mNativePtr;
		// Because the handle is zeroed before the call, finalize later sees 0 and skips its
		// deferred release; false marks this as the normal teardown path, whereas finalize passes
		// true.
		mNativePtr = 0; // avoid finalize
		NativeHelpers.onFragmentDestroyed(nativePtr, false);
	}

	public void onPostCreate(Bundle savedInstanceState)
	{

	}

	/**
	 * Written by saveInstanceState; its presence tells onActivityCreated that native code stored
	 * entries.
	 */
	private static final String STATE_SET_KEY = "mwl:fragment-state-set";

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		FragmentActivity activity = getActivity();

		if(activity != null && activity instanceof ActionBarActivity)
		{
			// Only the fragment the activity currently tracks as mFragment restores state; any
			// other instance returns without calling native code.
			if(((ActionBarActivity)activity).mFragment != this)
			{
				// Wrong time, wrong place.
				return;
			}

			Object keys[] = null;
			Object values[] = null;

			Bundle bundle = ((ActionBarActivity) activity).mSavedInstanceBundle;

			// Without the marker, keys and values stay null and native code receives two nulls.
			if(bundle != null && bundle.containsKey(STATE_SET_KEY))
			{
				ArrayList<Object> k = new ArrayList<Object>(10);
				ArrayList<Object> v = new ArrayList<Object>(10);

				for(String s : bundle.keySet())
				{
					// The six-character prefix is stripped, so "c_mwl.scroll" is passed as
					// "scroll"; getString yields null for an entry that is not a string.
					if(s.startsWith("c_mwl."))
					{
						k.add(s.substring(6));
						v.add(bundle.getString(s));
					}
				}

				keys = k.toArray();
				values = v.toArray();
			}

			NativeHelpers.handleOnActivityResumeState(mNativePtr, keys, values);
		}
	}

	/**
	 * Not a framework callback; the host must call it with the outgoing bundle for state to be
	 * saved.
	 */
	public void saveInstanceState(Bundle outState)
	{
		if(NativeHelpers.handleOnActivitySaveState(mNativePtr, outState))
		{
			outState.putString(STATE_SET_KEY, "1");
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		if(mNativePtr != 0)
		{
			Log.w("MWL", "Native ViewController's instance still exists in finalize stage, ensure you used it somewhere in the hierarchy. Or it was just created and not used anywhere?");
			final long nativePtr = mNativePtr;
			mNativePtr = 0; // avoid multiple destruction
			// finalize runs off the main thread, so the release is posted to the main handler;
			// true marks it as the finalizer path.
			Native.thread_mainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					NativeHelpers.onFragmentDestroyed(nativePtr, true);
				}
			});
		}

		super.finalize();
	}

	/**
	 * Returns false here, so back presses are not consumed unless a subclass overrides this.
	 */
	public boolean handleBackButtonPressed()
	{
		return false;
	}
}
