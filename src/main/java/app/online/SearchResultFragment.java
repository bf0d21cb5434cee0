package app.online;

import com.karmangames.spades.R;

import java.util.List;

/**
 * The players a search found; a tap opens the user menu.
 */
public class SearchResultFragment extends PlayerListFragment {
    List results;

    public SearchResultFragment(List results) {
        this.results = results;
    }

    @Override
    String title() {
        return getString(R.string.PlayersFound);
    }

    @Override
    List<?> items() {
        return results;
    }
}
