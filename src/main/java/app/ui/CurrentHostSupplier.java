package app.ui;

import android.net.Uri;

import com.sylatec.app.MainActivity;

import function.Supplier;

public final class CurrentHostSupplier implements Supplier {
    public final MainActivity activity;

    public CurrentHostSupplier(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The provider's value must be a Uri. A Uri with no host gives an empty string, never null.
     */
    @Override public final Object get() {
        int i = MainActivity.INITIAL_INDEX;
        Object v = this.activity.baseUrlProvider.get();
        String host = ((Uri) v).getHost();
        return host == null ? "" : host;
    }
}
