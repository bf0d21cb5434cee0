package app.online;

import com.karmangames.spades.utils.BaseFragment;
import java.util.List;

public class SearchResultFragment extends BaseFragment {
    List results;

    public SearchResultFragment(List results) {
        this.results = results;
    }
}
