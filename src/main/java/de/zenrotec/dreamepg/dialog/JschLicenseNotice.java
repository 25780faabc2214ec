package de.zenrotec.dreamepg.dialog;

import android.content.Context;

import de.zenrotec.dvbc.player.R;

/**
 * License notice for JSch, whose text is read from a raw resource.
 */
final class JschLicenseNotice extends de.b.a.a.l {
    final AboutDialog aboutDialog;

    JschLicenseNotice(final AboutDialog aboutDialog) {
        super();
        this.aboutDialog = aboutDialog;
    }

    @Override
    public final String a(Context context) {
        // The short and full texts are the same resource.
        return a(context, R.raw.jsch_license);
    }

    @Override
    public final String b(Context context) {
        return a(context, R.raw.jsch_license);
    }

    @Override
    public final String a() {
        return "JCraft JSch";
    }
}
