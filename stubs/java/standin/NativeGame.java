// Stand-in control for the native game (stubs/native/game.c, loaded by MyActivity): what a test or
// try asks of it. Not part of the game.
package standin;

public final class NativeGame {
    private NativeGame() {
    }

    /** The calls the game got since the last time, one a line, e.g. "nativeSetSeed(42)". */
    public static native String takeCalls();

    /** What nativeTimeToShowAds answers from now on. */
    public static native void setTimeToShowAds(boolean value);
}
