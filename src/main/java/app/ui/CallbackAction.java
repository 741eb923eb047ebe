package app.ui;

import com.sylatec.app.MainActivity;

import common.Done;

import function.Supplier;

public final class CallbackAction implements Supplier {
    public final int tabIndex;
    public final MainActivity activity;
    public final TabCallback tab;

    public CallbackAction(MainActivity activity, TabCallback callback, int tabIndex) {
        this.tabIndex = tabIndex;
        this.activity = activity;
        this.tab = callback;
    }

    /**
     * Both indexes apply the same tab style, read when this runs rather than when it was built.
     */
    @Override
    public final Object get() {
        int i = this.tabIndex;
        TabCallback tab = this.tab;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = MainActivity.INITIAL_INDEX;
                mainActivity.updateSystemBarStyle(tab.style);
                // Done.INSTANCE is returned only as the Supplier's completion value.
                return Done.INSTANCE;
            default:
                int i3 = MainActivity.INITIAL_INDEX;
                mainActivity.updateSystemBarStyle(tab.style);
                return Done.INSTANCE;
        }
    }
}
