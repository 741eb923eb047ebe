package app.ui;

import com.sylatec.app.MainActivity;

public final class LoadingRunnable implements Runnable {
    public final int tabIndex;
    public final MainActivity activity;

    public LoadingRunnable(MainActivity activity, int tabIndex) {
        this.tabIndex = tabIndex;
        this.activity = activity;
    }

    /**
     * Both branches call hideSplash(true), so the tab index has no effect on the result.
     */
    @Override
    public final void run() {
        int i = this.tabIndex;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                mainActivity.hideSplash(true);
                return;
            default:
                mainActivity.hideSplash(true);
                return;
        }
    }
}
