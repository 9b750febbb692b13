package sk.dravitro.android.nativeapp;

/**
 * Adds nothing to the library's form activity; Application returns this class as its form
 * activity.
 */
public class FormActionBarActivity extends com.evdavia.mwl.ui.FormActionBarActivity
{

}
