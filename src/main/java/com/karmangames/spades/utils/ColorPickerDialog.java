/*
 * Builds a panel of a preview, three sliders and OK, all in code. Each slider holds one byte of
 * the colour, and color() packs them again, so the preview and the stored value follow the same
 * packing. OK saves the colour, repaints the background and closes only this panel.
 */
package com.karmangames.spades.utils;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import app.game.ImageCache;
import app.game.SaveManager;

/**
 * Pushed by PICK_COLOR: mixes any table colour from red, green and blue sliders, shown as the
 * gradient it gives. OK stores it in SaveManager.backgroundColor and the background follows.
 */
public class ColorPickerDialog extends BaseFragment implements BackPressListener, SeekBar.OnSeekBarChangeListener {
    private final SeekBar[] channels = new SeekBar[3];
    private View preview;

    /**
     * Example: progresses 29, 79 and 145 pack to 0x1D4F91.
     */
    private int color() {
        return channels[0].getProgress() << 16 | channels[1].getProgress() << 8 | channels[2].getProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        // The density is truncated to a whole number, so 2.625 gives 2.
        int dp = (int) getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFF202830);
        panel.setPadding(16 * dp, 16 * dp, 16 * dp, 16 * dp);
        preview = new View(activity);
        panel.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64 * dp));
        for (int i = 0; i < 3; i++) {
            // The shifts are 16, 8 and 0, for red, green and blue in that order.
            int shift = 16 - 8 * i;
            channels[i] = new SeekBar(activity);
            channels[i].setMax(255);
            // Example: 0x0E6B2E starts the sliders at 14, 107 and 46.
            channels[i].setProgress(SaveManager.backgroundColor >> shift & 255);
            // Each bar is tinted with its own pure channel at full alpha, for example 0xFFFF0000
            // for red.
            channels[i].setProgressTintList(ColorStateList.valueOf(0xFF000000 | 255 << shift));
            // The listener is attached only after setProgress, so the initial values fire no
            // callback while later sliders are still null.
            channels[i].setOnSeekBarChangeListener(this);
            panel.addView(channels[i]);
        }
        preview.setBackground(ImageCache.createGradient(color()));
        Button ok = new Button(activity);
        ok.setText(R.string.Ok);
        ok.setOnClickListener(v -> {
            SaveManager.backgroundColor = color();
            activity.saveManager.save();
            activity.navigator.applyBackground();
            // The game view still shows the last screen's frame until it redraws.
            activity.gameView.invalidate();
            onBackPressed();
        });
        panel.addView(ok);
        FrameLayout screen = new FrameLayout(activity);
        // Taps around the panel must not reach the settings below.
        screen.setClickable(true);
        // The panel is 4/5 of the screen width and centred.
        screen.addView(panel, new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return screen;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change, whether from the user or not, rebuilds the preview from all three sliders.
        preview.setBackground(ImageCache.createGradient(color()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onBackPressed() {
        // Removes only this panel and, unlike BaseFragment's Back, does not resume the game.
        getParentFragmentManager().beginTransaction().remove(this).commit();
        return true;
    }
}
