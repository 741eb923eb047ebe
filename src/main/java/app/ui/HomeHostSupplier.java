/*
 * Supplies the host of the activity's current base address on demand, so each call reads the
 * provider afresh rather than a host captured when this object was built.
 */
package app.ui;

import com.sylatec.app.MainActivity;

import kotlin.jvm.functions.Function0;

public final class HomeHostSupplier implements Function0<String> {
    public final MainActivity activity;

    public HomeHostSupplier(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The provider's value must be a Uri. A Uri with no host gives an empty string, never null.
     */
    @Override public final String invoke() {
        String host = this.activity.baseUrlProvider.getValue().getHost();
        return host == null ? "" : host;
    }
}
