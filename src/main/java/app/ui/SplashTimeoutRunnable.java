/*
 * Ends the splash from a delayed post by calling into the activity. Any check for a splash that is
 * already gone has to happen inside hideSplash, because this task calls it unconditionally.
 */
package app.ui;

import com.sylatec.app.MainActivity;

public final class SplashTimeoutRunnable implements Runnable {
    public final int index;
    public final MainActivity activity;

    public SplashTimeoutRunnable(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    /**
     * Both branches call hideSplash(true), so the index has no effect on the result.
     */
    @Override
    public final void run() {
        int i = this.index;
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
