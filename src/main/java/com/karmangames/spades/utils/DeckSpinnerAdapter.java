package com.karmangames.spades.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.karmangames.spades.MainActivity;

public class DeckSpinnerAdapter extends BaseAdapter {
    private final MainActivity activity;

    public DeckSpinnerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 0;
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
        return convertView != null ? convertView : new View(activity);
    }
}
