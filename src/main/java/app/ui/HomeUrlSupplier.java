/*
 * Supplies the fixed home address, parsed into a Uri on each call.
 */
package app.ui;

import android.net.Uri;

import kotlin.jvm.functions.Function0;

public final class HomeUrlSupplier implements Function0<Uri> {
    @Override public final Uri invoke() {
        return Uri.parse("https://service.example/");
    }
}
