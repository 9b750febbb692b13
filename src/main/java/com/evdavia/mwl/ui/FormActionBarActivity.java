/*
 * Subclass of ActionBarActivity that declares no members of its own.
 */
package com.evdavia.mwl.ui;

public class FormActionBarActivity extends ActionBarActivity {
}
