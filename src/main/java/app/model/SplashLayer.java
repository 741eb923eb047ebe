/*
 * Groups the views of one splash layer so reveal code can reach them as one value; every field is
 * set once by the constructor and never reassigned.
 */
package app.model;

import android.view.View;

import java.util.ArrayList;

/**
 * One splash layer as MainActivity builds it: its root view, the logo, the two balls above the
 * logo, the bar track and the notice line.
 */
public final class SplashLayer {
    public final View root;
    public final View logo;
    /**
     * Reveal code reads entries 0 and 1 of this list.
     */
    public final ArrayList<View> balls;
    public final View track;
    public final View notice;

    public SplashLayer(View root, View logo, ArrayList<View> balls, View track, View notice) {
        this.root = root;
        this.logo = logo;
        this.balls = balls;
        this.track = track;
        this.notice = notice;
    }
}
