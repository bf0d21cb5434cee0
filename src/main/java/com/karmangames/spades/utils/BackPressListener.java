package com.karmangames.spades.utils;

/**
 * A screen that handles Back itself. Returning true consumes the press.
 */
public interface BackPressListener {
    boolean onBackPressed();
}
