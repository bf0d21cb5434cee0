/*
 * Supplies six list entries, each shown as a freshly drawn bitmap of overlapping cards taken from
 * that position's special cards. Drop-down rows wrap the picture in an inflated layout and set its
 * radio button from the list's checked state.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import app.navigation.BaseScreen;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.CanvasDrawer;

public class TrumpsAdapter extends BaseAdapter {
	MainActivity activity;

	public TrumpsAdapter(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// Each position is passed to SpadesGame.specialCards and hasJokers, so the count must
		// match the variants those methods accept.
		return 6;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		if (convertView == null) {
			layout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.dropdown_item, parent, false);
		}
		else {
			layout = (LinearLayout)convertView;
		}
		// The inner ImageView is passed as convertView, so getView draws into it rather than
		// making a new view.
		getView(position, layout.findViewById(R.id.imageView), layout);
		if (parent instanceof ListView) {
			boolean isChecked = ((ListView)parent).isItemChecked(position);
			RadioButton button = (RadioButton)layout.findViewById(R.id.radioButton);
			button.setChecked(isChecked);
		}
		return layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(activity);
		}
		else {
			imageView = (ImageView) convertView;
		}
		int[] drawCards = SpadesGame.specialCards(position);
		// At least two cards are drawn, which also keeps the divisor cardCount - 1 above zero.
		// Missing slots are filled with toCardId(12 - i + drawCards.length, 0); with no special
		// cards, slots 0 and 1 get toCardId(12, 0) and toCardId(11, 0).
		int cardCount = Math.max(drawCards.length, 2);
		int cardWidth = activity.renderer.getCardWidth();
		int deltaX = cardWidth * 2 / 3;
		// Cards overlap so that each shows two thirds of its width, but the strip is capped at
		// half the smaller screen side. The x offset i * (width - cardWidth) / (cardCount - 1)
		// then spreads the cards so the last one ends at the right edge. For example, 3 cards of
		// width 90 give a width of 90 + 60 * 2 = 210.
		int width = Math.min(cardWidth + deltaX * (cardCount - 1), Math.min(BaseScreen.screenWidth, BaseScreen.screenHeight) / 2);
		Bitmap bitmap = Bitmap.createBitmap(width, activity.renderer.getCardHeight(), Bitmap.Config.ARGB_8888);
		CanvasDrawer canvasDrawer = new CanvasDrawer(new Canvas(bitmap));
		bitmap.eraseColor(0x00FF00FF);
		for (int i = 0; i < cardCount; ++i) {
			int drawCard;
			if (i < drawCards.length) {
				drawCard = drawCards[i];
			}
			else {
				drawCard = SpadesGame.toCardId(12 - i + drawCards.length, 0);
			}
			activity.renderer.drawCardWithShadow(canvasDrawer, drawCard, i * (width - cardWidth) / (cardCount - 1), 0, SaveManager.deckStyle, true, SpadesGame.hasJokers(position));
		}
		imageView.setImageBitmap(bitmap);
		return imageView;
	}
}
