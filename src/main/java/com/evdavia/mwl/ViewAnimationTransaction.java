/*
 * Animation transaction built from a native pointer; asking for overridden parameters returns this
 * same instance unchanged.
 */
package com.evdavia.mwl;

import com.evdavia.mwl.animation.AnimationTransaction;

public class ViewAnimationTransaction extends AnimationTransaction
{

    public ViewAnimationTransaction(long nativePtr)
    {
        super(nativePtr);
    }

    public AnimationTransaction getTransactionWithOverridenParameters() {
        return this;
    }
}
