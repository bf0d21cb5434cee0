package purchase;

/**
 * Stand-in for the store's token of a pending purchase offer.
 */
public class PurchaseToken {
}
