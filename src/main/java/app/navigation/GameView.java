package app.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.utils.CanvasDrawer;

/**
 * Runs and draws the current BaseScreen. While running, a frame every 16 ms calls the screen's
 * update with the elapsed time and redraws it when it asks; touches and Back reach the screen as
 * flags that last one frame (justPressed, isUp, backPressed) or while held (isDown).
 */
public class GameView extends View {
    private static final int FRAME_MS = 16;
    public BaseScreen current;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private long lastFrame;
    private final Runnable frame = this::runFrame;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes screen the current one (null for none) and initialises it for the present size.
     */
    public void setScreen(BaseScreen screen) {
        current = screen;
        if (screen != null) {
            screen.edgePadding = BaseScreen.scaled(4, 320);
            screen.onInit();
            screen.needsRedraw = true;
            invalidate();
        }
    }

    public void startRunner() {
        if (!running) {
            running = true;
            lastFrame = SystemClock.uptimeMillis();
            handler.postDelayed(frame, FRAME_MS);
        }
    }

    public void stopRunner() {
        running = false;
        handler.removeCallbacks(frame);
    }

    /**
     * A touch in progress must not carry over into the screen that replaces this one.
     */
    public void prepareForScreenChange() {
        if (current != null) {
            current.isDown = current.isUp = current.justPressed = current.backPressed = false;
        }
    }

    public void pressBack() {
        if (current != null)
            current.backPressed = true;
    }

    private void runFrame() {
        if (!running)
            return;
        long now = SystemClock.uptimeMillis();
        int elapsed = (int) Math.min(now - lastFrame, 200);
        lastFrame = now;
        BaseScreen screen = current;
        if (screen != null) {
            screen.update(elapsed);
            screen.justPressed = screen.isUp = screen.backPressed = false;
            if (screen.needsRedraw)
                invalidate();
        }
        handler.postDelayed(frame, FRAME_MS);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        BaseScreen.setScreenSize(width, height);
        if (current != null) {
            current.edgePadding = BaseScreen.scaled(4, 320);
            current.onLayoutChanged();
            current.needsRedraw = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BaseScreen screen = current;
        if (screen == null || screen.activity == null)
            return;
        screen.needsRedraw = false;
        screen.drawBackground(new CanvasDrawer(canvas, ((MainActivity) getContext()).renderer.paint));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        BaseScreen screen = current;
        if (screen == null)
            return false;
        screen.touchX = (int) event.getX();
        screen.touchY = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                screen.isDown = true;
                screen.justPressed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                screen.isDown = false;
                screen.isUp = true;
                break;
        }
        return true;
    }
}
