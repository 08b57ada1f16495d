/*
 * The context argument is never read.
 */
package com.zenvavio.workspace.lib;

import android.content.Context;

/**
 * Stand-in for the maker's native helper, which can't be had here. It answers 0, so the lock
 * screen keeps its five-minute limit and its translucent window.
 */
public class ZenvavioWorkspace {

    public int reflectNativeDip0(Context context) {
        return 0;
    }
}
