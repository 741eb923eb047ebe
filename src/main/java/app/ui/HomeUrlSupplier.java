package app.ui;

import android.net.Uri;

import com.sylatec.app.MainActivity;

import kotlin.jvm.functions.Function0;

public final class HomeUrlSupplier implements Function0<Uri> {
    /**
     * Always returns the same fixed address, whatever state the activity is in.
     */
    @Override public final Uri invoke() {
        int i = MainActivity.INITIAL_INDEX;
        return Uri.parse("https://service.example/");
    }
}
