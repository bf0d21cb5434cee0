package purchase;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the store's purchase-offer client. It has no pending purchase (the task gives
 * null) unless a test's own call to setPendingPurchaseForTest() sets one; launching completes at
 * once without buying anything.
 */
public class PurchaseClient {
    private static PurchaseClient instance;
    private PurchaseToken pending;
    public int launches;

    public static synchronized PurchaseClient get(Context context) {
        if (instance == null)
            instance = new PurchaseClient();
        return instance;
    }

    public void setPendingPurchaseForTest(PurchaseToken token) {
        pending = token;
    }

    public Task<PurchaseToken> fetchPendingPurchase() {
        return Tasks.forResult(pending);
    }

    public Task<Void> launchPurchase(Activity activity, PurchaseToken token) {
        launches++;
        pending = null;
        return Tasks.forResult(null);
    }
}
