package uk.co.selbebex.preview;

/**
 * Says whether this build may talk to the shop. This build serves the shop's own audience.
 */
final class Audience {
    private Audience() {
    }

    static boolean mayUseShop() { return true; }
}
