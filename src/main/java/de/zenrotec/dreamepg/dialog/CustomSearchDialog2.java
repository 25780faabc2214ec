/*
 * Prompts for a search query, prefilled with the last query saved under customsearch. On OK the
 * query is saved and, if an event was given through setSelectedFile, EpgManager opens the query
 * for that event in a browser.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dvbc.player.R;

public final class CustomSearchDialog2 extends BaseDialogFragment {

    public EpgEvent selectedFile;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_customsearch, null);
        final EditText editText = (EditText) view.findViewById(R.id.editTextSearchQuery);

        final Dialog dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme())
                .setTitle(R.string.custom_search).setView(view).setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = editText.getText().toString();

                        // Saved even when no event is set, so the next dialog is still prefilled.
                        PreferenceProfiles.getInstance(getHostActivity()).putString("customsearch", value);
                        // With no selected event, OK only stores the query.
                        if (selectedFile != null)
                            EpgManager.getInstance(getHostActivity()).openInBrowser(value, selectedFile, getHostActivity());

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();

        // Prefilling after create is harmless, since the dialog is not shown until it is returned;
        // an empty stored value leaves the field blank.
        String lastSearch = PreferenceProfiles.getInstance(getHostActivity()).getString("customsearch", "");
        if (lastSearch != null && lastSearch.length() > 0)
            editText.setText(lastSearch);

        return dialog;
    }

    public final void setSelectedFile(EpgEvent selectedFile) {
        this.selectedFile = selectedFile;
    }

}
