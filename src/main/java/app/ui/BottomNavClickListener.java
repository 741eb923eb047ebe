/*
 * Handles a click on one bottom navigation tab, whose index is fixed when the listener is built.
 * Tab 0 moves back in the WebView history, while tabs 1 to 3 open fixed site paths.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.sylatec.app.MainActivity;

public final class BottomNavClickListener implements View.OnClickListener {
    public final int tabIndex;
    public final MainActivity activity;

    public BottomNavClickListener(MainActivity activity, int tabIndex) {
        this.tabIndex = tabIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.tabIndex;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                // When goBack returns false there is no earlier page, so a toast is shown instead.
                if (!mainActivity.goBack()) {
                    Toast.makeText(mainActivity, "첫 페이지입니다", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 1:
                mainActivity.openSitePath("/buycash");
                return;
            case 2:
                mainActivity.openSitePath("/");
                return;
            case 3:
                mainActivity.openSitePath("/cs");
                return;
            // Any index outside 0 to 3, such as 4 or a negative one, opens /my.
            default:
                mainActivity.openSitePath("/my");
                return;
        }
    }
}
