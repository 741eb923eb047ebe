package app.ui;

import com.sylatec.app.MainActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class CallbackAction implements Function0<Unit> {
    public final int tabIndex;
    public final MainActivity activity;
    public final SplashPalette tab;

    public CallbackAction(MainActivity activity, SplashPalette callback, int tabIndex) {
        this.tabIndex = tabIndex;
        this.activity = activity;
        this.tab = callback;
    }

    /**
     * Both indexes apply the same tab style, read when this runs rather than when it was built.
     */
    @Override
    public final Unit invoke() {
        int i = this.tabIndex;
        SplashPalette tab = this.tab;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                mainActivity.updateSystemBarStyle(tab.background);
                // Unit.INSTANCE is returned only as the function's completion value.
                return Unit.INSTANCE;
            default:
                mainActivity.updateSystemBarStyle(tab.background);
                return Unit.INSTANCE;
        }
    }
}
