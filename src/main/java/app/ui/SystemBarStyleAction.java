/*
 * Wraps a bar restyle as a no-argument Kotlin function that the reveal code can call back later.
 * Its only input is the held palette's background colour, and calling it more than once just
 * applies that colour again.
 */
package app.ui;

import com.sylatec.app.MainActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class SystemBarStyleAction implements Function0<Unit> {
    public final int ballIndex;
    public final MainActivity activity;
    public final SplashPalette palette;

    public SystemBarStyleAction(MainActivity activity, SplashPalette palette, int ballIndex) {
        this.ballIndex = ballIndex;
        this.activity = activity;
        this.palette = palette;
    }

    /**
     * Both indexes apply the same bar style, read when this runs rather than when it was built.
     */
    @Override
    public final Unit invoke() {
        int i = this.ballIndex;
        SplashPalette palette = this.palette;
        MainActivity mainActivity = this.activity;
        // The default branch covers every index but 0.
        switch (i) {
            case 0:
                mainActivity.updateSystemBarStyle(palette.background);
                // Unit.INSTANCE is returned only as the function's completion value.
                return Unit.INSTANCE;
            default:
                mainActivity.updateSystemBarStyle(palette.background);
                return Unit.INSTANCE;
        }
    }
}
