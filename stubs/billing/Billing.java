package billing;

import android.content.Context;

import events.EventSink;

/**
 * Stand-in for the store's billing service ("remove ads"). It never reaches a store: a purchase
 * is not made, so ads stay on. Only a test's own call to markPurchasedForTest() may change that.
 */
public class Billing implements EventSink {
    private final Context context;
    private boolean purchased;

    public Billing(Context context) {
        this.context = context;
    }

    /** The store would show its purchase screen; the stand-in has none, so nothing is bought. */
    public void purchase() {
    }

    public boolean adsEnabled() {
        return !purchased;
    }

    public void markPurchasedForTest() {
        purchased = true;
    }
}
