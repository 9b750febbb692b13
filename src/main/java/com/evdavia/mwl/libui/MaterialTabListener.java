/*
 * Declares three tab callbacks for an implementing class, each of which is passed a MaterialTab.
 */
package com.evdavia.mwl.libui;

public interface MaterialTabListener {

	public void onTabSelected(MaterialTab tab);

	public void onTabReselected(MaterialTab tab);

	public void onTabUnselected(MaterialTab tab);
}
