// Stand-in for the app store's billing: every purchase stays unpaid unless a test's own call sets it paid.
package com.standin.billing;

public final class Billing {
    private static boolean paid;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** True when the product is paid for. */
    public static boolean purchase(String productId) {
        return paid;
    }
}
