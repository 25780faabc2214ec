/*
 * Lets the user tick which categories of local data to delete, then runs the deletions on an
 * AsyncTask while a progress dialog is shown. Checkbox states are read once when OK is pressed and
 * copied into the task, so later changes to the boxes do not affect a running deletion. Each
 * category is handled independently, in the fixed order of deleteData, and the task dismisses the
 * progress dialog when it finishes.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dvbc.player.R;

public final class DeleteDataDialog extends BaseDialogFragment {

    Dialog dialog;

    private CheckBox timerCheckBox;
    private CheckBox moviesCheckBox;
    private CheckBox piconsCheckBox;
    private CheckBox epgCheckBox;
    private CheckBox coverCheckBox;
    private CheckBox searchHistoryCheckBox;
    private CheckBox bouquetsCheckBox;
    private CheckBox providerCheckBox;
    private CheckBox locationsCheckBox;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        final Activity activity = getHostActivity();
        View view = inflater.inflate(R.layout.fragment_dialog_datadelete, null);
        epgCheckBox = (CheckBox) view.findViewById(R.id.checkBoxEPG);
        moviesCheckBox = (CheckBox) view.findViewById(R.id.checkBoxMovies);
        timerCheckBox = (CheckBox) view.findViewById(R.id.checkBoxTimer);
        piconsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxPicons);
        coverCheckBox = (CheckBox) view.findViewById(R.id.checkBoxCover);
        searchHistoryCheckBox = (CheckBox) view.findViewById(R.id.checkBoxSearchHistory);
        bouquetsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxBouquets);
        providerCheckBox = (CheckBox) view.findViewById(R.id.checkBoxProvider);
        locationsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxLocations);

        return new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.delete_data)
                .setView(view).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // ProgressDialog.show displays the dialog at once on the UI thread; the
                        // task keeps it and dismisses it in onPostExecute.
                        DeleteDataTask task = new DeleteDataTask(activity, DeleteDataDialog.this, ProgressDialog.show(activity, getHostActivity().getString(
                                R.string.please_wait), getHostActivity().getString(R.string.deleting_data)), timerCheckBox.isChecked(),
                                moviesCheckBox.isChecked(), piconsCheckBox.isChecked(), epgCheckBox.isChecked(), coverCheckBox.isChecked(),
                                searchHistoryCheckBox.isChecked(), bouquetsCheckBox.isChecked(), providerCheckBox.isChecked(), locationsCheckBox.isChecked());
                        // The arguments are ignored by doInBackground; the flags were passed to
                        // the constructor.
                        task.execute(new String[0]);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
    }

    /**
     * doInBackground runs deleteData on a worker thread, and onPostExecute then runs on the UI
     * thread.
     */
    final class DeleteDataTask extends AsyncTask {
        private final DeleteDataDialog owner;
        private final Activity activity;
        private final DialogInterface dialog;
        private final boolean deleteTimers;
        private final boolean deleteMovies;
        private final boolean deletePicons;
        private final boolean deleteEpg;
        private boolean deleteCover;
        private final boolean deleteSearchHistory;
        private final boolean deleteBouquets;
        private final boolean deleteProvider;
        private final boolean deleteLocations;

        public DeleteDataTask(Activity a, DeleteDataDialog owner, DialogInterface dialog, boolean delTimers, boolean delMovies, boolean delPicons,
                boolean delEpg, boolean delCover, boolean delSearchHistory, boolean delBouquets, boolean delProvider, boolean delLocations) {
            this.owner = owner;
            activity = a;
            this.dialog = dialog;

            deleteTimers = delTimers;
            deleteMovies = delMovies;
            deletePicons = delPicons;
            deleteEpg = delEpg;
            deleteCover = delCover;
            deleteSearchHistory = delSearchHistory;
            deleteBouquets = delBouquets;
            deleteProvider = delProvider;
            deleteLocations = delLocations;
        }

        @Override
        protected final Object doInBackground(Object... args) {
            return deleteData();
        }

        /**
         * Always returns null; onPostExecute does not use the result.
         */
        private Boolean deleteData() {
            // Removes the stored picons and then clears those held by the manager.
            if (deletePicons) {
                EpgManager.getInstance(activity).deleteAllPicons();
                EpgManager.getInstance(activity).clearPicons();
            }

            if (deleteTimers)
                EpgManager.getInstance(activity).database.deleteAllTimers();

            if (deleteMovies) {
                EpgDatabase db = EpgManager.getInstance(activity).database;
                // Starts a transaction in immediate mode; a delete with a null where clause
                // removes every row of the table.
                db.database.beginTransactionNonExclusive();
                db.database.delete("movies", null, null);
                db.database.setTransactionSuccessful();
                db.database.endTransaction();
            }

            if (deleteEpg)
                EpgManager.getInstance(activity).database.deleteAllEpg();

            if (deleteCover)
                EpgManager.getInstance(activity).database.clearCovers();
            if (deleteSearchHistory) {
                EpgDatabase db = EpgManager.getInstance(activity).database;
                db.database.beginTransactionNonExclusive();
                db.database.delete("searchhistory", null, null);
                db.database.setTransactionSuccessful();
                db.database.endTransaction();
            }

            // Bouquets and their services are removed in one transaction, so both deletes are
            // committed together.
            if (deleteBouquets) {
                EpgDatabase db = EpgManager.getInstance(activity).database;
                db.database.beginTransactionNonExclusive();
                db.database.delete("bouquets", null, null);
                db.database.delete("services", null, null);
                db.database.setTransactionSuccessful();
                db.database.endTransaction();
            }

            // Providers and their service links are committed together in the same way.
            if (deleteProvider) {
                EpgDatabase db = EpgManager.getInstance(activity).database;
                db.database.beginTransactionNonExclusive();
                db.database.delete("provider", null, null);
                db.database.delete("provider_services", null, null);
                db.database.setTransactionSuccessful();
                db.database.endTransaction();
            }

            if (deleteLocations) {
                EpgManager.getInstance(activity).database.deleteAllLocations();
                // Refreshes the manager's locations after the stored rows are gone.
                EpgManager.getInstance(activity).updateLocations(null);
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Dismissing can throw if the window is already gone; the exception is swallowed so
            // the owner dialog is still handled.
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            if (owner.dialog != null)
                try {
                    owner.dialog.dismiss();
                } catch (Exception e) {
                }

        }
    }
}
