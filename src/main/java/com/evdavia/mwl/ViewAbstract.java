package com.evdavia.mwl;

/**
 * A native-backed Android view: it hands out the proxy that drives it and can take a child proxy
 * back at a given index.
 */
public interface ViewAbstract
{
    ViewProxy<?> getStub();

    void readdView(ViewProxy<?> child, int atIndex);
}
