/*
 * Shows the bidding popup, with a blind-nil button and a show-cards button, placed over the game
 * view and acting on the activity's SpadesGame. onCreateView measures the inflated panel and asks
 * the fragment tagged "GAME" where to put it. onClick changes the game's bid and state, removes
 * the popup and refreshes the current screen. Clicks act only while game.state is 10; in any other
 * state the popup is just removed.
 */
package app.game;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.navigation.Action;
import app.navigation.BaseScreen;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

public class BidPanelFragment extends BaseFragment implements View.OnClickListener, BackPressListener {
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View result = inflater.inflate(R.layout.bid_panel, container, false);
      result.findViewById(R.id.button_blind_nil).setOnClickListener(this);
      result.findViewById(R.id.button_show).setOnClickListener(this);
      ((MainActivity)getActivity()).navigator.applyTypeface(result);
      // Measuring with UNSPECIFIED gives the panel's natural content size before any layout pass,
      // and popupPosition needs that size to place it.
      result.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      Fragment fragment = getFragmentManager().findFragmentByTag("GAME");
      // Without a GAME fragment that implements LayoutOffsetProvider, the panel keeps the layout
      // params it got from inflation.
      if (fragment != null && (fragment instanceof LayoutOffsetProvider)) {
         int[] position = ((LayoutOffsetProvider)fragment).popupPosition(result.getMeasuredWidth(), result.getMeasuredHeight());
         // The margins put the popup's top-left corner at the returned x,y.
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
         params.setMargins(position[0], position[1], 0, 0);
         result.setLayoutParams(params);
      }
      return result;
   }

   @Override
   public void onClick(View view) {
      MainActivity activity = (MainActivity)getActivity();
      if (activity == null)
         return;
      SpadesGame game = activity.game;
      if (game == null)
         return;
      // A click that arrives after the game has left state 10 only closes the popup and redraws,
      // with no sound and no change to the bid.
      if (game.state != 10) {
         activity.dispatch(Action.REMOVE_POPUP);
         BaseScreen currentScreen = activity.gameView.current;
         if (currentScreen != null) {
            currentScreen.refresh();
         }
         return;
      }
      activity.sound.play(R.raw.click);
      int id = view.getId();
      if (id == R.id.button_blind_nil) {
         // Seat 0 bids zero and is flagged blind nil. Online games call sendPlayedCard before
         // advanceTurn passes the turn on.
         game.bids[0] = 0;
         game.blindNil[0] = true;
         game.state = 6;
         if (game.online) {
            game.sendPlayedCard();
         }
         game.advanceTurn();
         activity.dispatch(Action.REMOVE_POPUP);
      } else if (id == R.id.button_show) {
         // For the show button, assignBidDefault fills in the bid and the turn timer restarts
         // instead of the turn advancing.
         game.assignBidDefault();
         game.state = 6;
         game.startTurnTimer();
         activity.dispatch(Action.REMOVE_POPUP);
      }
      // Every click that gets this far redraws the current screen, including clicks on any other
      // view id.
      BaseScreen currentScreen = activity.gameView.current;
      if (currentScreen != null) {
         currentScreen.refresh();
      }
   }

   @Override
   public boolean onBackPressed() {
      MainActivity activity = (MainActivity)getActivity();
      // The back press is always consumed: online it does nothing, and offline it returns to the
      // menu.
      if (activity.game.online) {
         return true;
      }
      activity.dispatch(Action.MENU);
      BaseScreen currentScreen = activity.gameView.current;
      if (currentScreen != null) {
         currentScreen.refresh();
      }
      return true;
   }
}
