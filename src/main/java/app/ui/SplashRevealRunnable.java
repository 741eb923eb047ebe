/*
 * Runs a delayed reveal of the next splash layer, starting from one of the current layer's balls.
 * When it fires, it checks that the layout is still the active splash and picks the ball by index.
 * It then hands the ball, the target layer, the layout and a bar style callback to the activity.
 * The callback holds the palette, so the bars are restyled whenever revealLayer calls it, not when
 * this task runs.
 */
package app.ui;

import app.model.SplashLayer;

import android.view.View;
import android.widget.FrameLayout;

import com.sylatec.app.MainActivity;

public final class SplashRevealRunnable implements Runnable {
    public final int ballIndex;
    public final MainActivity activity;
    public final FrameLayout layout;
    /**
     * The layer whose balls start the reveal; to is the layer being revealed.
     */
    public final SplashLayer from;
    public final SplashLayer to;
    /**
     * Passed unchanged to the bar style callback.
     */
    public final SplashPalette palette;

    public SplashRevealRunnable(MainActivity activity, FrameLayout layout, SplashLayer from, SplashLayer to, SplashPalette palette, int ballIndex) {
        this.ballIndex = ballIndex;
        this.activity = activity;
        this.layout = layout;
        this.from = from;
        this.to = to;
        this.palette = palette;
    }

    /**
     * The ball index only chooses which of the first two views to reveal and passes the same index
     * to the callback.
     */
    @Override
    public final void run() {
        int i = this.ballIndex;
        FrameLayout layout = this.layout;
        MainActivity mainActivity = this.activity;
        // Index 0 uses the first ball; every other value, negative ones included, uses the second.
        switch (i) {
            case 0:
                // Runs only if this layout is still the splash layer. If the splash was replaced
                // or cleared before this ran, nothing happens.
                if (mainActivity.splashLayer == layout) {
                    // The views list must be an ArrayList. Index 0 reads its first entry.
                    View view = this.from.balls.get(0);
                    SystemBarStyleAction action = new SystemBarStyleAction(mainActivity, this.palette, 0);
                    mainActivity.revealLayer(view, this.to, layout, action);
                }
                break;
            default:
                if (mainActivity.splashLayer == layout) {
                    // Any index other than 0 reads the second entry, so the list needs at least
                    // two views.
                    View view = this.from.balls.get(1);
                    SystemBarStyleAction action = new SystemBarStyleAction(mainActivity, this.palette, 1);
                    mainActivity.revealLayer(view, this.to, layout, action);
                }
                break;
        }
    }
}
