/*
 * Lists the player's achievements. Creation sends an "achievements" request, and the list shows
 * session.achievements as it stands when read.
 */
package app.online;

import android.os.Bundle;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import java.util.List;

/**
 * The player's achievements as the server keeps them, asked for on opening.
 */
public class AchievementsFragment extends PlayerListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).session.send("achievements");
    }

    @Override
    String title() {
        return getString(R.string.Achievements);
    }

    @Override
    List<?> items() {
        // The list is the session's own object, not a copy made here.
        return ((MainActivity) getActivity()).session.achievements;
    }
}
