/*
 * Supplies a spinner with three entries, positions 0 to 2, each drawn as a padded ImageView. The
 * image is the bitmap the activity's renderer returns for ImageCache.pointsCounterName(position).
 * The position also serves as the item id, and getItem returns null, so a listener takes the
 * chosen colour from the position.
 */
package com.karmangames.spades.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.karmangames.spades.MainActivity;

import app.game.ImageCache;

/**
 * The three score colours, green, blue and red, each shown as its points counter.
 */
public class ScoreSpinnerAdapter extends BaseAdapter {
    private final MainActivity activity;

    public ScoreSpinnerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; the cast holds because getView only ever hands out
        // ImageViews.
        ImageView view = convertView != null ? (ImageView) convertView : new ImageView(activity);
        view.setImageBitmap(activity.renderer.getBitmap(ImageCache.pointsCounterName(position)));
        view.setPadding(8, 8, 8, 8);
        return view;
    }
}
