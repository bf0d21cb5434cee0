package com.karmangames.spades.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.karmangames.spades.MainActivity;

import app.game.SaveManager;
import app.game.SettingsFragment;

/**
 * Pushed by CHOOSE_AVATARS over the settings. Slots 1 to 3 pick one of the avatar images for that
 * player. Slot 0, the own online photo, hands over to the system's image picker, whose result
 * MainNavigator.handleActivityResult takes up under request code 1020.
 */
public class AvatarChooserDialog extends BaseFragment implements BackPressListener {
    int slot;

    public AvatarChooserDialog(int slot) {
        this.slot = slot;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        if (slot == 0) {
            // Started from the activity, so the request code reaches MainActivity unchanged.
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1020);
            onBackPressed();
            return null;
        }
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(4);
        grid.setBackgroundColor(0xFF202830);
        for (int i = 0; i < 12; i++) {
            final int avatar = i;
            ImageView image = new ImageView(activity);
            image.setImageBitmap(activity.renderer.getBitmap("avatar" + i));
            image.setPadding(8, 8, 8, 8);
            image.setOnClickListener(v -> {
                SaveManager.avatars[slot] = avatar;
                activity.saveManager.save();
                ((SettingsFragment) getParentFragmentManager().findFragmentByTag("Settings")).populateSettings();
                onBackPressed();
            });
            grid.addView(image);
        }
        FrameLayout screen = new FrameLayout(activity);
        // Taps around the grid must not reach the settings below.
        screen.setClickable(true);
        screen.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return screen;
    }

    @Override
    public boolean onBackPressed() {
        getParentFragmentManager().beginTransaction().remove(this).commit();
        return true;
    }
}
