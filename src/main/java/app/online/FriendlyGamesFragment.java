package app.online;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import app.game.SaveManager;

/**
 * The open friendly rooms (FRIENDLY_GAMES asks the server for them); the button creates a room
 * with the player's rules, which the server names after the player.
 */
public class FriendlyGamesFragment extends RoomListFragment {
    public FriendlyGamesFragment() {
        super("Friendly_Games", R.string.FriendlyGames, R.string.CreateGame);
    }

    @Override
    void start(MainActivity activity) {
        activity.session.send("createRoom", "name", "", "rules", SaveManager.options.toBytes());
    }
}
