/*
 * Closes the popup whose WebView this listener was made for. It looks the popup up in the
 * activity's stack at click time rather than keeping a position, because positions shift as other
 * popups close.
 */
package app.ui;

import android.view.View;
import android.webkit.WebView;

import com.sylatec.app.MainActivity;

import kotlin.Pair;

import java.util.ArrayList;

public final class PopupCloseListener implements View.OnClickListener {
    public final MainActivity activity;
    public final WebView webView;

    public PopupCloseListener(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.webView = webView;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        ArrayList<Pair<View, WebView>> stack = mainActivity.webViewStack;
        int size = stack.size();
        // Both counters advance together until a match breaks the loop, so i ends at the match's
        // position. With the WebView third in the stack, i stops at 2.
        int i = 0;
        int index = 0;
        // Find the position of the popup that owns this WebView, or -1.
        while (true) {
            if (index >= size) {
                i = -1;
                break;
            }
            Pair<View, WebView> next = stack.get(index);
            index++;
            // Compares by reference, so the first popup holding this exact WebView is the one
            // closed.
            if (next.getSecond() == this.webView) {
                break;
            }
            i++;
        }
        // If the popup was already removed, i is -1 and a repeated click closes nothing.
        if (i >= 0) {
            mainActivity.closePopupAt(i);
        }
    }
}
