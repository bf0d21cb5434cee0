/*
 * Gives a spinner three deck entries. Each one is a freshly drawn card bitmap from the card
 * renderer, with the position passed as the deck style.
 */
package com.karmangames.spades.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.karmangames.spades.MainActivity;

import app.game.SpadesGame;

/**
 * The deck styles cards_0 to cards_2, each shown as one of its aces. The position is the deck
 * index SaveManager.deckStyle holds.
 */
public class DeckSpinnerAdapter extends BaseAdapter {
    private final MainActivity activity;

    public DeckSpinnerAdapter(MainActivity activity) {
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
        // The old view is reused, but the bitmap is drawn again on every call.
        ImageView view = convertView != null ? (ImageView) convertView : new ImageView(activity);
        Bitmap card = Bitmap.createBitmap(activity.renderer.getCardWidth(), activity.renderer.getCardHeight(), Bitmap.Config.ARGB_8888);
        // The position goes to the renderer as the deck, so entry 0 draws cards_0.
        activity.renderer.drawCardWithShadow(new CanvasDrawer(new Canvas(card)), SpadesGame.toCardId(12, 0), 0, 0, position, true, false);
        view.setImageBitmap(card);
        view.setPadding(4, 4, 4, 4);
        return view;
    }
}
