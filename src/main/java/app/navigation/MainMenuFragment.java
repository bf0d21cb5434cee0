/*
 * Builds the main menu from a layout, wiring its fixed buttons to actions through two arrays
 * matched by index and adding one button per entry of GameConstants.gamePackages. Each resume
 * shows Continue only while a game is in progress and Buy only while ads are enabled. A click is
 * dropped while clicksFiltered is set; otherwise it plays the click sound and dispatches the
 * matching action. update closes the activity once Back has been pressed.
 */
package app.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.karmangames.spades.R;

import app.game.GameConstants;

/**
 * The main menu: one button per action, drawn over the table background. Back leaves the app.
 */
public class MainMenuFragment extends BaseScreen implements View.OnClickListener {
    /** True while a screen pushed over the menu filters its clicks. */
    public boolean clicksFiltered;

    /**
     * buttonIds and buttonActions are paired by position, so both arrays must keep the same length
     * and order; for example, the third id, button_settings, dispatches SETTINGS.
     */
    private static final int[] buttonIds = {R.id.button_new_game, R.id.button_continue, R.id.button_settings,
            R.id.button_stats, R.id.button_help, R.id.button_online, R.id.button_rate, R.id.button_buy, R.id.button_support};
    private static final Action[] buttonActions = {Action.DIALOG_ASK_NEW_GAME, Action.GAME, Action.SETTINGS,
            Action.STATS, Action.HELP, Action.ONLINE, Action.RATE, Action.BUY, Action.DIALOG_SUPPORT};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.main_menu, container, false);
        for (int id : buttonIds)
            result.findViewById(id).setOnClickListener(this);
        LinearLayout otherGames = result.findViewById(R.id.other_games);
        for (int i = 0; i < GameConstants.gamePackages.length; i++) {
            // The label is the text after the last dot of the package name, with its first letter
            // upper-cased: "x.y.hearts" gives "Hearts". A name with no dot is used whole, since
            // lastIndexOf returns -1.
            String name = GameConstants.gamePackages[i].substring(GameConstants.gamePackages[i].lastIndexOf('.') + 1);
            Button button = (Button) inflater.inflate(R.layout.menu_button, otherGames, false);
            button.setText(getString(R.string.OtherGame, Character.toUpperCase(name.charAt(0)) + name.substring(1)));
            // The loop index is copied into a final local so the lambda can capture it; OTHER_GAME
            // receives the position in gamePackages.
            final int index = i;
            button.setOnClickListener(v -> activity.dispatch(Action.OTHER_GAME, index));
            otherGames.addView(button);
        }
        activity.navigator.applyTypeface(result);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is reset on every resume, not at creation, so the menu reflects changes made
        // while another screen was open.
        getView().findViewById(R.id.button_continue).setVisibility(activity.game.isGameInProgress() ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.button_buy).setVisibility(activity.billing.adsEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (clicksFiltered)
            return;
        activity.sound.play(R.raw.click);
        // All ids are checked without breaking; the ids differ, so at most one action is
        // dispatched per click.
        for (int i = 0; i < buttonIds.length; i++) {
            if (view.getId() == buttonIds[i])
                activity.dispatch(buttonActions[i]);
        }
    }

    @Override
    public void update(int elapsedMs) {
        super.update(elapsedMs);
        // On this screen Back leaves the app instead of opening another screen.
        if (backPressed)
            activity.finish();
    }
}
