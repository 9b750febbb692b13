/*
 * Shared by the linear and grid managers so the proxy tracks scroll offsets and insets on either.
 */
package com.evdavia.mwl.ui;

import androidx.recyclerview.widget.LinearLayoutManager;

public interface ListViewLayoutManager<T extends LinearLayoutManager> {

    T self();

    void addScrollX(int x);
    void addScrollY(int y);
    int getScrollX();
    int getScrollY();
    void setContentInsets(int top, int bottom);
}
