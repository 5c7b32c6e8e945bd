// A billing stand-in (no payment provider here): every purchase answers unpaid; only a test's own call
// to setPaidForTest may make it answer paid.
package billing;

import android.app.Activity;

public final class BillingStandIn {
    private static boolean paid = false;

    private BillingStandIn() {
    }

    /** Asks for payment of the product; true only when it was paid. */
    public static boolean pay(Activity activity, String product) {
        return paid;
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
