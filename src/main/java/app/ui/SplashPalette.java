/*
 * Carries one layer's five colours as plain ints, fixed at construction; the bar style step reads
 * only background.
 */
package app.ui;

/**
 * The colours of one splash layer, read from the splash* colour resources.
 */
public final class SplashPalette {
    public final int background;
    public final int ink;
    public final int sub;
    /**
     * One colour for each of the two balls.
     */
    public final int ball1;
    public final int ball2;

    public SplashPalette(int background, int ink, int sub, int ball1, int ball2) {
        this.background = background;
        this.ink = ink;
        this.sub = sub;
        this.ball1 = ball1;
        this.ball2 = ball2;
    }
}
