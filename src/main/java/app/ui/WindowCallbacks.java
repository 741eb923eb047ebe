package app.ui;

import insets.InsetsImpl;
import insets.InsetsListener;
import insets.InsetsState;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import picker.ChooserResult;
import picker.ResultCallback;

import com.sylatec.app.MainActivity;

import callbacks.ChooserCallback;
import callbacks.ReadyCallback;

import function.WindowCallback;

import graphics.Edges;

public final class WindowCallbacks implements ResultCallback, ChooserCallback, ReadyCallback, WindowCallback, InsetsListener {
    public final MainActivity activity;

    public WindowCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object obj) {
        ChooserResult res = (ChooserResult) obj;
        int i = MainActivity.INITIAL_INDEX;
        // parseResult gives null when the chooser was cancelled, and that null is still passed on
        // so the page's request finishes.
        Uri[] uri = WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data);
        MainActivity mainActivity = this.activity;
        ValueCallback valueCallback = mainActivity.filePathCallback;
        if (valueCallback != null) {
            valueCallback.onReceiveValue(uri);
        }
        // Cleared after every result, so one callback never receives two results.
        mainActivity.filePathCallback = null;
    }

    @Override
    public InsetsState applyInsets(View view, InsetsState insets) {
        int i = MainActivity.INITIAL_INDEX;
        InsetsImpl impl = insets.impl;
        Edges insets2 = impl.insetsOf(519);
        Edges insets3 = impl.insetsOf(8);
        // While type 8 is visible the bottom navigation is hidden (8 is GONE) and is shown again
        // (0 is VISIBLE) when it is not.
        boolean visible = impl.isTypeVisible(8);
        MainActivity mainActivity = this.activity;
        View view2 = mainActivity.bottomNavWrap;
        view2.setVisibility(visible ? 8 : 0);
        // Left, top and right always come from the combined set. The bottom switches to type 8's
        // inset while that type is visible.
        view.setPadding(insets2.left, insets2.top, insets2.right, visible ? insets3.bottom : insets2.bottom);
        return InsetsState.CONSUMED;
    }
}
