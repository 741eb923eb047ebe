package app.ui;

import app.model.SplashLayer;

import android.view.View;
import android.widget.FrameLayout;

import com.sylatec.app.MainActivity;

public final class TabSwitchRunnable implements Runnable {
    public final int tabIndex;
    public final MainActivity activity;
    public final FrameLayout layout;
    public final SplashLayer tabHolder;
    public final SplashLayer tabHolder2;
    public final SplashPalette tabCallback;

    public TabSwitchRunnable(MainActivity activity, FrameLayout layout, SplashLayer tabHolder, SplashLayer tabHolder2, SplashPalette tabCallback, int tabIndex) {
        this.tabIndex = tabIndex;
        this.activity = activity;
        this.layout = layout;
        this.tabHolder = tabHolder;
        this.tabHolder2 = tabHolder2;
        this.tabCallback = tabCallback;
    }

    /**
     * The tab index only chooses which of the first two views to reveal and passes the same index
     * to the callback.
     */
    @Override
    public final void run() {
        int i = this.tabIndex;
        FrameLayout layout = this.layout;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                // Runs only if this layout is still the splash layer. If the splash was replaced
                // or cleared before this ran, nothing happens.
                if (mainActivity.splashLayer == layout) {
                    // The views list must be an ArrayList. Index 0 reads its first entry.
                    View view = this.tabHolder.balls.get(0);
                    CallbackAction action = new CallbackAction(mainActivity, this.tabCallback, 0);
                    mainActivity.revealLayer(view, this.tabHolder2, layout, action);
                }
                break;
            default:
                if (mainActivity.splashLayer == layout) {
                    // Any index other than 0 reads the second entry, so the list needs at least
                    // two views.
                    View view = this.tabHolder.balls.get(1);
                    CallbackAction action = new CallbackAction(mainActivity, this.tabCallback, 1);
                    mainActivity.revealLayer(view, this.tabHolder2, layout, action);
                }
                break;
        }
    }
}
