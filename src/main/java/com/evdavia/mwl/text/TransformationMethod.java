package com.evdavia.mwl.text;

/**
 * A text transformation that can be told whether it may change the length of the text.
 */
public interface TransformationMethod extends android.text.method.TransformationMethod {
    void setLengthChangesAllowed(boolean allowLengthChanges);
}
