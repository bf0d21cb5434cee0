package com.karmangames.spades.common;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

public class StatsView extends View {
    public StatsView(Context context) {
        super(context);
    }

    public void setTypeface(Typeface typeface) {
    }
}
