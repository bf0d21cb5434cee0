package app.online;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import java.util.List;

import sfs2x.client.entities.User;

/**
 * The players by rating as the server ranks them, with the own rank; LEADERBOARD asks for them,
 * UPDATE_LEADERBOARD shows them.
 */
public class LeaderboardFragment extends PlayerListFragment {
    public static void refresh(MainActivity activity) {
        LeaderboardFragment f = (LeaderboardFragment) activity.navigator.findFragmentByTag("LEADERBOARD");
        if (f != null)
            f.show();
    }

    @Override
    String title() {
        int rank = ((MainActivity) getActivity()).session.myRank;
        return getString(R.string.Leaderboard) + (rank > 0 ? "\n" + getString(R.string.YourRank, rank) : "");
    }

    @Override
    List<?> items() {
        return ((MainActivity) getActivity()).session.leaderboard;
    }

    @Override
    String rowText(User u, int position) {
        return getString(R.string.LeaderboardRow, position + 1, u.getName(), u.getRating(), u.getGamesPlayed());
    }
}
