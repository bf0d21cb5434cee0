/*
 * Draws playing cards cut from deck sprite sheets laid out as 13 columns by 4 rows, on top of
 * ImageCache. decodeBitmap adds two kinds of key. A "DARK_" prefix builds a shaded copy of another
 * image, and "cards_3" loads a deck from assets and scales it to a built-in deck's size. Card
 * width and height are held in two fields: setCardSize fills them, the getters fill them lazily
 * and evict clears them. The draw methods clip the canvas to one card cell and draw the whole
 * sheet shifted so that cell lands at x, y.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.utils.CanvasDrawer;

public class CardRenderer extends ImageCache {
   /**
    * Both are set together by setCardSize and zeroed together by evict.
    */
   private int cachedCardWidth,cachedCardHeight;

   public CardRenderer(MainActivity activity) {
      super(activity);
   }

   @Override
   int getCardColumns() {
      return 13;
   }

   @Override
   public Bitmap decodeBitmap(String key) {
      Bitmap bitmap;
      // Removes the 5-character prefix, so "DARK_cards_1" is built from "cards_1" fetched through
      // getBitmap.
      if (key.startsWith("DARK_")) {
         bitmap = getBitmap(key.substring(5));
         Bitmap darkBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
         CanvasDrawer darkCanvas = new CanvasDrawer(new Canvas(darkBitmap));
         darkCanvas.drawBitmap(bitmap, 0, 0, CanvasDrawer.TOP | CanvasDrawer.LEFT);
         // SRC_IN with a color filter keeps the source pixel's alpha and takes its color from the
         // filter. The second pass therefore shades only the card's own pixels and leaves the
         // transparent areas clear.
         darkCanvas.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
         darkCanvas.drawBitmap(bitmap, 0, 0, CanvasDrawer.TOP | CanvasDrawer.LEFT);
         darkCanvas.paint.setColorFilter(null);
         return darkBitmap;
      } else if (key.equals("cards_3")) {
         int deck;
         byte[] data = activity.assetLoader.load(key + ".png").data;
         // A missing or empty asset gives null instead of a bitmap.
         if (data == null || data.length == 0) {
            return null;
         }
         bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
         // The reference key below replaces the "3" with deckStyle when that is 0, 1 or 2, and
         // with 0 otherwise. For example, deckStyle 1 sizes the deck against "cards_1", and
         // deckStyle 4 sizes it against "cards_0".
         deck = SaveManager.deckStyle;
         // Scale the loaded deck to the size of the built-in deck it replaces
         Bitmap reference = getBitmap(key.replace("3", Integer.toString(deck < 3 ? deck : 0)));
         int width = reference.getWidth();
         int height = reference.getHeight();
         // When the sizes already match, the decoded bitmap is returned without making a scaled
         // copy.
         if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
         }
         return Bitmap.createScaledBitmap(bitmap, width, height, true);
      }
      return super.decodeBitmap(key);
   }

   @Override
   public synchronized void evict(boolean images, boolean photos, boolean all) {
      // Zeroing makes the next getCardWidth or getCardHeight read the sizes again from the current
      // deck's sheet.
      cachedCardWidth = 0;
      cachedCardHeight = 0;
      super.evict(images, photos, all);
   }

   @Override
   public void setCardSize(String name, int width, int height) {
      // The name is ignored. For example, a 1300 by 600 sheet gives cards 100 wide and 150 high.
      cachedCardWidth = width / 13;
      cachedCardHeight = height / 4;
   }

   public int getCardHeight() {
      // A value of 0 means not yet computed, and it is then read lazily from the current deck's
      // sheet.
      if (cachedCardHeight <= 0) {
         cachedCardHeight = getBitmap("cards_" + SaveManager.deckStyle).getHeight() / 4;
      }
      return cachedCardHeight;
   }

   public int getCardWidth() {
      if (cachedCardWidth <= 0) {
         // Follows the same lazy rule as the height, dividing the sheet's width by its 13 columns.
         cachedCardWidth = getBitmap("cards_" + SaveManager.deckStyle).getWidth() / 13;
      }
      return cachedCardWidth;
   }

   public void drawCard(CanvasDrawer canvas, int cardIndex, int x, int y, int deck, boolean bright) {
      // Jokers are off here, so indices 13 and 26 are cut from the sheet like any other card.
      drawCardWithShadow(canvas, cardIndex, x, y, deck, bright, false);
   }

   public void drawCardWithShadow(CanvasDrawer canvas, int cardIndex, int x, int y, int deck, boolean bright, boolean jokers) {
      int column;
      // With jokers, indices 13 and 26 use separate joker bitmaps instead of the sheet.
      if ((cardIndex == 26 || cardIndex == 13) && jokers) {
         String cardName;
         if (cardIndex == 26) {
            cardName = "joker_big";
         } else {
            cardName = "joker_little";
         }
         if (!bright) {
            // The dark variants come from the "DARK_" keys that decodeBitmap builds.
            canvas.drawBitmap(getBitmap("DARK_" + cardName), x, y, CanvasDrawer.TOP | CanvasDrawer.LEFT);
         } else {
            canvas.drawBitmap(getBitmap(cardName), x, y, CanvasDrawer.TOP | CanvasDrawer.LEFT);
            if (!bright) {
               canvas.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
               canvas.drawBitmap(getBitmap(cardName), x, y, CanvasDrawer.TOP | CanvasDrawer.LEFT);
               canvas.paint.setColorFilter(null);
            }
         }
      } else {
         // The previous clip is saved so it can be restored after this one card is drawn.
         int clipX = canvas.getClipLeft();
         int clipY = canvas.getClipTop();
         int clipW = canvas.getClipWidth();
         int clipH = canvas.getClipHeight();
         int rank = cardIndex % 13;
         // Rank 12 maps to sheet column 0 and the others shift right by one, e.g. index 27
         // gives sheet row 2, column 2.
         column = rank == 12 ? 0 : rank + 1;
         // Clipping to a single card cell hides the rest of the sheet, which is drawn in full.
         canvas.setClip(x, y, getCardWidth(), getCardHeight());
         if (!bright) {
            // The sheet is shifted left by column card widths and up by row card heights. For
            // example, index 38 (rank 12, row 2) is drawn at x, and at y minus twice the card
            // height.
            canvas.drawBitmap(getBitmap("DARK_cards_" + deck), x - column * getCardWidth(), y - cardIndex / 13 * getCardHeight(), CanvasDrawer.TOP | CanvasDrawer.LEFT);
         } else {
            canvas.drawBitmap(getBitmap("cards_" + deck), x - getCardWidth() * column, y - getCardHeight() * (cardIndex / 13), CanvasDrawer.TOP | CanvasDrawer.LEFT);
            if (!bright) {
               canvas.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
               canvas.drawBitmap(getBitmap("cards_" + deck), x - column * getCardWidth(), y - (cardIndex / 13) * getCardHeight(), CanvasDrawer.TOP | CanvasDrawer.LEFT);
               canvas.paint.setColorFilter(null);
            }
         }
         // Restoring the clip leaves later drawing on the canvas unaffected.
         canvas.setClip(clipX, clipY, clipW, clipH);
      }
   }
}
