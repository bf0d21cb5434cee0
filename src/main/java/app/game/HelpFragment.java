/*
 * Shows the rules screen. The rules and rating texts are joined, passed through TextFormatter and
 * set on the text view. The deepest last view then gets the help links appended and is rendered
 * again as HTML, so the links can be tapped.
 */
package app.game;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;
import com.karmangames.spades.utils.TextFormatter;

import app.navigation.Action;

public class HelpFragment extends BaseFragment implements BackPressListener {
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View result = inflater.inflate(R.layout.help, container, false);
      ((TextView)result.findViewById(R.id.text)).setText(TextFormatter.format(getString(R.string.Rules) + "\n\n" + getString(R.string.RatingGame) + "\n\n" + getString(R.string.RatingRulesText)));
      View view = result;
      // Follows the last child at each level until it reaches a view that is not a group. The cast
      // below needs the layout to end in a TextView.
      while (view instanceof ViewGroup) {
         view = ((ViewGroup)view).getChildAt(((ViewGroup)view).getChildCount() - 1);
      }
      TextView textView = (TextView)view;
      String text = textView.getText() + "\n\n" + getString(R.string.HelpLinks, "http://publisher.example/terms.html", "http://publisher.example/policy.html");
      // HTML ignores plain newlines, so each one becomes a <br/> to keep the paragraph breaks.
      text = text.replaceAll("\n", "<br/>");
      // The two-argument fromHtml exists only from API 24 on, so older devices use the
      // one-argument form.
      textView.setText(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(text, 0) : Html.fromHtml(text));
      // LinkMovementMethod makes taps on the links open them.
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      getActivity().findViewById(R.id.container).setBackgroundColor(-1449809);
      return result;
   }

   @Override
   public boolean onBackPressed() {
      MainActivity activity = (MainActivity)getActivity();
      if (activity != null) {
         activity.dispatch(Action.MENU);
      }
      return true;
   }
}
