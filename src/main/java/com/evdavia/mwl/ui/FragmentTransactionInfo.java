/*
 * Mutable holder pairing a fragment transaction with its host activity; by default it goes onto
 * the back stack, with no previous entry marked popped.
 */
package com.evdavia.mwl.ui;

import androidx.fragment.app.FragmentTransaction;

public final class FragmentTransactionInfo
{
	public FragmentTransaction transaction;
	public boolean addToBackStack;
	public boolean previousBackStackPopped;
	public ActionBarActivity activity;

	public FragmentTransactionInfo()
	{
		addToBackStack = true;
		previousBackStackPopped = false;
	}
}
