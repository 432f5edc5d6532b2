/*
 * Adds nothing to LinearLayoutManager: the one constructor passes the context up, which gives the
 * default non-reversed vertical layout.
 */
package it.galremex.empty.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical layout manager of the log list.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {
    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
