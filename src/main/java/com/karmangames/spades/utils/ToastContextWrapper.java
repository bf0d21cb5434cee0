package com.karmangames.spades.utils;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context MainNavigator gives a toast's view, so the toast window is not tied to an
 * activity token that may already be gone.
 */
public class ToastContextWrapper extends ContextWrapper {
    public ToastContextWrapper(Context base) {
        super(base);
    }
}
