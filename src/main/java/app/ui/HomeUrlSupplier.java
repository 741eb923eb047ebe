package app.ui;

import android.net.Uri;

import com.sylatec.app.MainActivity;

import function.Supplier;

public final class HomeUrlSupplier implements Supplier {
    /**
     * Always returns the same fixed address, whatever state the activity is in.
     */
    @Override public final Object get() {
        int i = MainActivity.INITIAL_INDEX;
        return Uri.parse("https://app.example/");
    }
}
