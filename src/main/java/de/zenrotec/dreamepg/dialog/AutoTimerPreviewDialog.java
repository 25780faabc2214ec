/*
 * Shows a search preview list for an autotimer and then saves it. While its view exists, the
 * dialog listens to EpgManager events, and an AUTOTIMER_PREVIEW_COUNT event rewrites the title
 * with the count. The caller sets the autotimer, source fragment, original and mode through the
 * setters before the dialog is created. On save, variant one and some OWIF firmware versions are
 * diverted to nag-screen events. Otherwise an add or change task is queued and the host navigates
 * back.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.autotimer.AutoTimerEditFragment;
import de.zenrotec.dreamepg.autotimer.AutoTimerSearchAdapter;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.tasks.AutoTimerAddAction;
import de.zenrotec.dreamepg.tasks.AutoTimerChangeTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class AutoTimerPreviewDialog extends BaseDialogFragment implements PropertyChangeListener {
    /**
     * Kept so propertyChange can change the title after the dialog is created.
     */
    private AlertDialog dialog;
    private AutoTimer autoTimer;
    private AutoTimerEditFragment previewSource;
    private AutoTimer originalAutoTimer;
    /**
     * When true, save queues AutoTimerAddAction. When false, it queues AutoTimerChangeTask with
     * the original as well.
     */
    private boolean addMode = false;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Registered here and removed in onDestroyView, so count events reach this dialog only
        // while its view exists.
        EpgManager.getInstance(getHostActivity()).addListener(this);

        View previewView = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_preview, null);
        ListView listView = previewView.findViewById(R.id.ListViewSearch);

        TextView emptyText = previewView.findViewById(R.id.textViewSearchEmpty);
        // The adapter starts with empty arrays, so the empty view shows the loading text until the
        // list gets rows.
        listView.setAdapter(new AutoTimerSearchAdapter(getHostActivity(), new String[0], new int[0], getHostActivity(), previewSource, listView, autoTimer, emptyText, "AutoTimerPreview"));
        if(emptyText != null) {
            emptyText.setText(getHostActivity().getString(R.string.loading_data));
            listView.setEmptyView(emptyText);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(getString(R.string.autotimer_preview_title)).setView(previewView).setCancelable(true).setPositiveButton(R.string.autotimer_preview_save, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // In variant one nothing is saved: the host navigates back, the dialog is
                // cancelled and a nag-screen event is broadcast.
                if(EpgManager.getInstance(getHostActivity()).isVariantOne()) {
                    ((MainActivity)getHostActivity()).navigateBack(false);
                    dialogInterface.cancel();
                    EpgManager.getInstance(getHostActivity()).notifyListeners("SHOW_NAG_SCREEN_AUTOTIMER", null);
                    return;
                }

                // With no connection, the firmware check is skipped and saving goes ahead.
                if(DeviceClient.getInstance().connection != null) {
                    Receiver connection = DeviceClient.getInstance().connection;
                    // OpenWebif 0.1.x and 0.2.x (except 0.2.9) are not supported for saving autotimers
                    boolean openWebif_019 = false;
                    // For example, "OWIF 0.2.5" becomes "0.2.5", starts with "0.2." and is not
                    // "0.2.9", so saving is refused. "OWIF 0.2.9" and "OWIF 1.0" pass the check.
                    if(connection.firmware != null && connection.firmware.toUpperCase().contains("OWIF")) {
                        String numVersion = connection.firmware.replace("OWIF", "").trim();
                        if(!numVersion.equals("0.2.9") && (numVersion.startsWith("0.2.") || numVersion.startsWith("0.1."))) {
                            openWebif_019 = true;
                        }

                    }

                    // Returns without queuing a task or navigating back; only the nag-screen event
                    // is sent.
                    if(openWebif_019) {
                        EpgManager.getInstance(getHostActivity()).notifyListeners("SHOW_NAG_SCREEN_AUTOTIMER_OPENWEBIF", null);
                        return;
                    }
                }

                if(addMode) {
                    TaskManager.getInstance(getHostActivity()).addTask(new AutoTimerAddAction("Add autotimer", Task.TaskPriority.NORMAL, autoTimer));
                }
                else {
                    // Passing the original along with the edited autotimer gives the change task
                    // both versions.
                    TaskManager.getInstance(getHostActivity()).addTask(new AutoTimerChangeTask("Change autotimer", Task.TaskPriority.NORMAL, autoTimer, originalAutoTimer));
                }

                ((MainActivity)getHostActivity()).navigateBack(false);
                dialogInterface.cancel();
            }
        }).setNegativeButton(R.string.autotimer_preview_back, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        }).create();
        return dialog;
    }

    /**
     * This setter and the three below only take effect if called before onCreateDialog, where the
     * adapter and the save buttons read these fields.
     */
    public final void setAutoTimer(AutoTimer autoTimer) {
        this.autoTimer = autoTimer;
    }

    public final void setSource(DreamFragment source) {
        // Casts the source, so anything other than an AutoTimerEditFragment throws
        // ClassCastException.
        this.previewSource = (AutoTimerEditFragment)source;
    }

    public final void setOriginalAutoTimer(AutoTimer originalAutoTimer) {
        this.originalAutoTimer = originalAutoTimer;
    }

    public final void setAddMode(boolean addMode) {
        this.addMode = addMode;
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent event) {
        if("AUTOTIMER_PREVIEW_COUNT".equals(event.getPropertyName())) {
            // The title change is posted to the UI thread. For example, a new value of 12 gives
            // the title followed by " (12)".
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    dialog.setTitle(getHostActivity().getString(R.string.autotimer_preview_title) + " (" + event.getNewValue() + ")");
                }
            });
        }
    }

    @Override
    public final void onDestroyView() {
        // Unregistered before the view goes away, so later count events no longer touch this
        // dialog.
        EpgManager.getInstance(getHostActivity()).removeListener(this);
        super.onDestroyView();
    }
}
