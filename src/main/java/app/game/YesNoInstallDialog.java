/*
 * Shows the end-of-game dialog with the win or lose message, a yes button and a no button; the
 * install button is hidden. After certain wins, onCreateView starts an asynchronous fetch of a
 * pending purchase. If one has arrived by the time a button is clicked, that click first launches
 * the purchase flow, and the button's own action runs only when the launch task completes. Yes
 * starts another game and no returns to a menu.
 */
package app.game;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

import app.navigation.Action;
import app.navigation.BaseScreen;
import purchase.PurchaseClient;
import purchase.PurchaseToken;

public class YesNoInstallDialog extends BaseDialog implements View.OnClickListener {
   PurchaseToken pendingPurchase;

   private void onPurchaseLoaded(PurchaseToken task) {
      pendingPurchase = task;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The dialog is not cancelable, so only the two buttons close it.
      setCancelable(false);
      View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
      final MainActivity activity = (MainActivity)getActivity();
      if (activity == null)
         return result;
      ((TextView)result.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
      ((TextView)result.findViewById(R.id.text)).setText(activity.game.getWinLoseMessage());
      result.findViewById(R.id.button_yes).setOnClickListener(this);
      result.findViewById(R.id.button_no).setOnClickListener(this);
      result.findViewById(R.id.button_install).setVisibility(View.GONE);
      if (activity.game.didWin()) {
         SpadesGame gameState = activity.game;
         // The fetch starts only when handNumber is a multiple of 100 and one more condition
         // holds. Offline, handNumber must exceed half of handsPerGame; online, canBidNil must be
         // true. For example, offline with handNumber 100 and handsPerGame 10, 100 > 5 holds.
         if (gameState.progress.handNumber % 100 == 0 && (!gameState.online && gameState.progress.handNumber > gameState.progress.handsPerGame / 2 || gameState.online && gameState.canBidNil())) {
            PurchaseClient.get(getActivity())
                  .fetchPendingPurchase()
                  .addOnSuccessListener(task -> onPurchaseLoaded((PurchaseToken) task));
         }
      }
      return result;
   }

   @Override
   public void onClick(View view) {
      final MainActivity activity = (MainActivity)getActivity();
      if (activity == null)
         return;
      if (pendingPurchase != null) {
         Task task = PurchaseClient.get(activity).launchPurchase(activity, pendingPurchase);
         // Cleared before the task completes, so the replayed onClick runs the button's normal
         // action instead of launching the purchase again.
         pendingPurchase = null;
         task.addOnCompleteListener(task2 -> onInstallComplete(view, task2));
         return;
      }
      activity.sound.play(R.raw.click);
      int id = view.getId();
      if (id == R.id.button_yes) {
         if (activity.game.online) {
            // Online, the game restarts in place and the current screen is marked to reset when it
            // is left. Offline, the NEW_GAME action handles the restart.
            activity.game.state = 13;
            BaseScreen currentScreen = activity.gameView.current;
            if (currentScreen != null) {
               currentScreen.resetOnExit = true;
            }
            activity.game.restart();
         } else {
            activity.dispatch(Action.NEW_GAME);
         }
         dismiss();
      } else if (id == R.id.button_no) {
         // Online, the menu action is dispatched before leaveGame ends the session's game.
         activity.dispatch(activity.game.online ? Action.ONLINE_MENU_AFTER_GAME : Action.MENU);
         if (activity.game.online) {
            activity.session.leaveGame();
         }
         dismiss();
      }
   }

   private void onInstallComplete(View view, Task task) {
      // Replays the original click whatever the task's result was.
      onClick(view);
   }
}
