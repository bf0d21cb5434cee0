package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import app.navigation.Action;

/**
 * The rated rooms, which the server makes and fills: the button sits the player down in one
 * (START_RATED_GAME); a second one explains the rating.
 */
public class RatedRoomsFragment extends RoomListFragment {
    public RatedRoomsFragment() {
        super("Rated_Games", R.string.RatedGames, R.string.PlayRatedGame);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        activity.session.send("listRooms", "group", "Rated_Games");
        View explanation = result.findViewById(R.id.button_rating_explanation);
        explanation.setVisibility(View.VISIBLE);
        explanation.setOnClickListener(v -> activity.dispatch(Action.DIALOG_RATING_EXPLANATION));
        return result;
    }

    @Override
    void start(MainActivity activity) {
        activity.dispatch(Action.START_RATED_GAME);
    }
}
