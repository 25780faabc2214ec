/*
 * Supplies the JSch licence for the licences dialog. The summary and the full text read the same
 * raw resource, and the name, version and URL are fixed strings, with version and URL empty.
 */
package de.zenrotec.dreamepg.dialog;

import android.content.Context;

import de.zenrotec.dvbc.player.R;

final class JschLicenseNotice extends de.psdev.licensesdialog.licenses.License {
    final AboutDialog aboutDialog;

    JschLicenseNotice(final AboutDialog aboutDialog) {
        super();
        this.aboutDialog = aboutDialog;
    }

    @Override
    public final String readSummaryTextFromResources(Context context) {
        // The summary is the same text as the full licence, so either view shows the whole
        // licence.
        return getContent(context, R.raw.jsch_license);
    }

    @Override
    public final String readFullTextFromResources(Context context) {
        return getContent(context, R.raw.jsch_license);
    }

    @Override
    public final String getName() {
        return "JCraft JSch";
    }

    @Override
    public final String getVersion() {
        return "";
    }

    @Override
    public final String getUrl() {
        return "";
    }
}
