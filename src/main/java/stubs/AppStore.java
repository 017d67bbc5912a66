package stubs;

/**
 * Stand-in for the app store's billing/licence service, which is not part of this project.
 * It always answers unpaid: nothing in the app (no key, setting, date or debug switch) sets
 * {@link #paid}; only test code may.
 */
public final class AppStore {

    /** Whether the store reports the full version as bought. Set by tests only. */
    static boolean paid = false;

    private AppStore() {
    }

    /** Asks the store whether the full version has been bought. */
    public static boolean isPaid() {
        return paid;
    }
}
