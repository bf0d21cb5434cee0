package com.karmangames.spades.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import app.game.GameSettings;
import app.navigation.Action;

/**
 * The statistics screen: the rows of the set chosen above them, which can be cleared and shared
 * as a picture. Back returns to the menu.
 */
public class StatsFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, BackPressListener {
    // In the order of GameSettings.viewIndex: player, rule and all stats.
    private static final int[] setIds = {R.id.stats_player, R.id.stats_rules, R.id.stats_all};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.stats, container, false);
        RadioGroup sets = rootView.findViewById(R.id.stats_sets);
        // getCurrent shows the player stats for any other index.
        sets.check(setIds[GameSettings.viewIndex == 1 || GameSettings.viewIndex == 2 ? GameSettings.viewIndex : 0]);
        sets.setOnCheckedChangeListener(this);
        for (int id : new int[]{R.id.button_clear, R.id.button_share, R.id.button_back})
            rootView.findViewById(id).setOnClickListener(this);
        update();
        return rootView;
    }

    /** Shows the rows of the chosen set again. */
    public void update() {
        ((StatsView) rootView.findViewById(R.id.stats)).setRows(GameSettings.getCurrent((MainActivity) getActivity()).buildStatRows());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < setIds.length; i++)
            if (setIds[i] == checkedId)
                GameSettings.viewIndex = i;
        update();
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        activity.sound.play(R.raw.click);
        if (view.getId() == R.id.button_clear)
            activity.dispatch(Action.DIALOG_CLEAR_STATS);
        else if (view.getId() == R.id.button_share)
            activity.navigator.postAction(Action.SHARE, picture());
        else
            onBackPressed();
    }

    // The whole table on the screen's background, also the part scrolled out of sight.
    private Bitmap picture() {
        View stats = rootView.findViewById(R.id.stats);
        Bitmap bitmap = Bitmap.createBitmap(stats.getWidth(), stats.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rootView.getBackground().draw(canvas);
        stats.draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).dispatch(Action.MENU);
        return true;
    }
}
