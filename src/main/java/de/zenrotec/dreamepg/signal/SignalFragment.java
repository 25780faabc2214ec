/*
 * Shows live reception values for the tuned service as three lines on a 0–100 chart, and lets the
 * user zap through a bouquet spinner and a service spinner. A Timer queues a ChannelTask "Signal"
 * every second. Its result comes back through propertyChange as "SIGNAL_INFO_AVAILABLE" with a
 * Progress. updateChart plots that Progress and looks up the service named in its status text. It
 * then broadcasts "SIGNAL_BOUQUET_SELECTED" and "SIGNAL_SERVICE_SELECTED" so both spinners follow
 * the tuned service. Picking a spinner entry cancels the timer, drops the queued "Signal" task,
 * disables both spinners, queues a ZapFailedAction and restarts polling. A finished Progress is
 * treated as standby: polling stops and a wake-up dialog is offered.
 */
package de.zenrotec.dreamepg.signal;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import de.zenrotec.dreamepg.adapters.BouquetSpinnerAdapter;
import de.zenrotec.dreamepg.adapters.ServiceSpinnerAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Progress;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.ChannelTask;
import de.zenrotec.dreamepg.tasks.PowerCommandTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.ZapFailedAction;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SignalFragment extends DreamFragment implements
        PropertyChangeListener {

    private View rootView;
    private Spinner bouquetSpinner;
    private Spinner serviceSpinner;

    private BouquetSpinnerAdapter bouquetAdapter;
    private ServiceSpinnerAdapter serviceAdapter;

    public boolean refreshEnabled = false;

    public boolean paused = false;
    private LineChart signalChart;
    /**
     * True while the service spinner is being moved by code, so its selection callback must not
     * zap; it starts true until the service data has arrived.
     */
    private boolean suppressServiceZap;

    private Timer refreshTimer;
    /**
     * Static 1-based spinner position that survives fragment recreation; spinner position p maps
     * to bouquet list index p - 1.
     */
    public static int bouquetIndex = 1;

    @Override
    public List<EpgEvent> getEvents() {
        List<EpgEvent> emptymap = new ArrayList<EpgEvent>(); // dummy
        return emptymap;
    }

    @Override
    public EpgEvent getEvent() {
        return null;
    }

    @Override
    public Bouquet getBouquet() {

        // Falls back to the first bouquet when bouquetIndex is out of range. Example: with three
        // bouquets, bouquetIndex 2 returns element 1, while 0 or 5 returns element 0. It returns
        // null only when the list is null or empty.
        EpgManager manager = EpgManager.getInstance(mainActivity);
        List<Bouquet> bqList = manager.getBouquets();

        if (bqList != null) {
            if (bqList.size() > (bouquetIndex - 1) && (bouquetIndex > 0) ) {
                return bqList.get(bouquetIndex - 1);
            } else {
                if (bqList.size() > 0) {
                    return bqList.get(0);
                }
            }
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Paired with removeListener in onDestroyView.
        EpgManager.getInstance(mainActivity).addListener(this);
        rootView = inflater
                .inflate(R.layout.fragment_signal, container, false);



        bouquetSpinner = (Spinner) rootView.findViewById(R.id.spinner_bouquet);
        bouquetSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                            int position, long arg3) {
                        // Position 0 and callbacks while the fragment has no activity are ignored.
                        if (getMainActivity() == null || position <= 0) {
                            return;
                        }

                        // Zap to service from this bouquet
                        List<Bouquet> bqList = EpgManager.getInstance((Context) getMainActivity()).getBouquets();

                        // Position p needs at least p bouquets; setBouquet runs even when p is
                        // already the current bouquetIndex.
                        if (bqList.size() >= position) {
                            setBouquet(bqList.get(position - 1));
                        }


                        // Reselecting the current bouquet stops here without zapping. This covers
                        // the setSelection calls made from propertyChange, which update
                        // bouquetIndex first.
                        if (position == bouquetIndex) {
                            return;
                        }
                        if (position > 0) {
                            if (refreshTimer != null) {
                                refreshTimer.cancel();
                            }

                            // Drops any queued "Signal" poll so polling resumes only through
                            // startAutoRefresh below.
                            TaskManager.getInstance(getMainActivity()).removeTaskById("Signal");

                            bouquetIndex = position;
                            // The broadcast comes back to propertyChange, which rebuilds the
                            // service spinner for this bouquet.
                            EpgManager.getInstance((Context) getMainActivity()).notifyListeners("SIGNAL_BOUQUET_SELECTED", bqList.get(position - 1));

                            // Zaps to the bouquet's first shown service and keeps both spinners
                            // disabled until a later event enables them again; an empty bouquet
                            // causes no zap, but polling still restarts.
                            if (bqList.get((position - 1)).shown.size() > 0) {
                                Service2 service = bqList.get((position - 1)).shown.get(0);
                                bouquetSpinner.setEnabled(false);
                                serviceSpinner.setEnabled(false);
                                TaskManager.getInstance(getMainActivity()).addTask(new ZapFailedAction("Zap", Task.TaskPriority.NORMAL, service, false));
                            }
                            startAutoRefresh(1000);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        // Set before the listener is attached, so the selection callback caused by setting the
        // adapter does not zap.
        suppressServiceZap = true;
        serviceSpinner = (Spinner) rootView.findViewById(R.id.spinner_services);
        serviceSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                            final int position, long arg3) {
                        if (suppressServiceZap) {
                            return;
                        }

                        // The value from getServiceName is looked up as a service reference; if
                        // nothing matches, nothing happens.
                        Service2 service =  EpgManager.getInstance((Context) getMainActivity()).findServiceByRef(serviceAdapter.getServiceName(position));

                        if (service == null) {
                            return;
                        }

                        if (refreshTimer != null) {
                            refreshTimer.cancel();
                        }
                        TaskManager.getInstance(getMainActivity()).removeTaskById("Signal");

                        bouquetSpinner.setEnabled(false);
                        serviceSpinner.setEnabled(false);
                        TaskManager.getInstance(getMainActivity()).addTask(new ZapFailedAction("Zap", Task.TaskPriority.NORMAL, service, false));

                        startAutoRefresh(1000);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        bouquetAdapter = new BouquetSpinnerAdapter(bouquetSpinner, mainActivity, R.layout.custom_spinner, true);
        serviceAdapter = new ServiceSpinnerAdapter(serviceSpinner, mainActivity, mainActivity, this);
        if (bouquetAdapter != null) {
            bouquetSpinner.setAdapter(bouquetAdapter);
        }
        if (serviceAdapter != null) {
            serviceSpinner.setAdapter(serviceAdapter);
        }

        signalChart = (LineChart) rootView.findViewById(R.id.chart_signal);
        signalChart.setDescription("");
        signalChart.setDescriptionTextSize(20f);
        signalChart.setDescriptionColor(EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.colorTextMain));
        signalChart.setHighlightEnabled(true);
        // disable touch gestures
        signalChart.setTouchEnabled(false);
        // disable dragging, enable scaling
        signalChart.setDragEnabled(false);
        signalChart.setScaleEnabled(true);
        signalChart.setDrawGridBackground(false);

        // if disabled, scaling can be done on x- and y-axis separately
        signalChart.setPinchZoom(false);

        int backColor = EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.color_background_signal);
        // set an alternative background color
        signalChart.setBackgroundColor(backColor);
        signalChart.setNoDataText("");

        LineData data = new LineData();
        data.setValueTextColor(EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.colorTextMain));

        // add empty data
        signalChart.setData(data);

        // get the legend (only possible after setting data)
        Typeface tf = Typeface.createFromAsset(
        		EpgManager.getInstance(mainActivity).activity.getAssets(), "fonts/OpenSans-Semibold.ttf");

       Legend l = signalChart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        l.setForm(Legend.LegendForm.LINE);
        l.setTypeface(tf);
        l.setTextColor(EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.colorTextMain));
        XAxis xl = signalChart.getXAxis();
        xl.setTypeface(tf);
        xl.setTextColor(EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.colorTextMain));
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setSpaceBetweenLabels(5);
        xl.setEnabled(true);

        YAxis yr = signalChart.getAxisLeft();
        yr.setTypeface(tf);
        yr.setTextColor(EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.colorTextMain));
        // Fixed 0–100 scale for the percentage values; the right axis is disabled below, so only
        // this scale is drawn.
        yr.setAxisMaxValue(100f);
        yr.setAxisMinValue(0f);
        yr.setStartAtZero(true);
        yr.setDrawGridLines(true);

        YAxis y2 = signalChart.getAxisRight();
        y2.setEnabled(false);

        // A zero-valued Progress seeds the chart; it is added twice, so the chart starts with two
        // points at x 0 and 1.
        Progress progress = new Progress();
        progress.setEndPercent("0");
        progress.setCurrentPercent("0");
        progress.setStartPercent("0");

        updateChart(progress);
        updateChart(progress);

        // The first poll runs three seconds after the view is created.
        startAutoRefresh(3000);


        return rootView;
    }
    


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_signal);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Any exception in a handler is only logged; the spinner re-enable at the end is then
        // skipped for that event.
        try {
            if ("SPINNER_SERVICE_DATA_AVAILABLE".equals(event.getPropertyName())) {
                // From here on, a user pick in the service spinner starts a zap.
                suppressServiceZap = false;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bouquetSpinner.setEnabled(true);
                        serviceSpinner.setEnabled(true);
                    }
                });
            } else if ("SIGNAL_BOUQUET_SELECTED".equals(event.getPropertyName())) {
                final Bouquet bouquet = (Bouquet) event.getNewValue();
                setBouquet(bouquet);
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bouquetSpinner.setEnabled(true);
                        serviceSpinner.setEnabled(true);
                        // bouquetIndex is updated before setSelection, so the bouquet listener
                        // sees an unchanged position and returns without a second zap.
                        bouquetIndex = bouquetAdapter.positionOf(bouquet.title);
                        bouquetSpinner.setSelection(bouquetIndex);
                        // A new adapter is built for the newly selected bouquet.
                        serviceAdapter = new ServiceSpinnerAdapter(serviceSpinner, getMainActivity(), getMainActivity(), SignalFragment.this);
                        serviceSpinner.setAdapter(serviceAdapter);
                    }
                });
            } else if ("SIGNAL_SERVICE_SELECTED".equals(event.getPropertyName())) {
                // Suppression stays on until the selection callback from setSelection has been
                // delivered on the UI thread, so moving the spinner to match the tuned service
                // does not start a new zap.
                suppressServiceZap = true;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        serviceSpinner.setSelection(serviceAdapter.findPosition(((Service2) event.getNewValue()).serviceName2), false);
                        serviceSpinner.post(new Runnable() {
                            @Override
                            public void run() {
                                suppressServiceZap = false;
                            }
                        });
                        bouquetSpinner.setEnabled(true);
                        serviceSpinner.setEnabled(true);
                    }
                });
            } else if ("SPINNER_BQ_AVAILABLE".equals(event.getPropertyName())) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the saved bouquet only when the spinner already holds that
                        // position; e.g. bouquetIndex 3 needs a count of at least 4.
                        if (bouquetSpinner.getCount() > bouquetIndex) {
                            bouquetSpinner.setSelection(bouquetIndex);
                        }
                        bouquetSpinner.setEnabled(true);
                        serviceSpinner.setEnabled(true);
                    }
                });
            } else if ("POWER_TASK_FINISHED".equals(event.getPropertyName())) {
                // After a power command, polling restarts only if standby handling had stopped it
                // and set the timer to null.
                if (refreshTimer == null) {
                    startAutoRefresh(1000);
                }
            } else if ("SIGNAL_INFO_AVAILABLE".equals(event.getPropertyName())) {
                // A finished Progress means the receiver reports standby. The timer is cancelled
                // and nulled so that "POWER_TASK_FINISHED" or the dialog can start it again.
                if (((Progress) event.getNewValue()).finished) {
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                        refreshTimer = null;
                    }

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            signalChart.setDescription("Standby");
                            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity(), EpgManager.getInstance((Context) getMainActivity()).getDialogTheme());

                            builder.setTitle(R.string.start_device);
                            builder.setMessage(R.string.standby_signal);

                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    TaskManager.getInstance(DreamFragment.mainActivity).addTask(new PowerCommandTask("Wakeup", Task.TaskPriority.NORMAL, 0));
                                    // Polling resumes one second after the wake-up command is
                                    // queued.
                                    startAutoRefresh(1000);
                                }
                            });
                            builder.setNegativeButton(R.string.no, null);
                            AlertDialog alertDialog2 = builder.create();
                            // A failure to show the dialog, e.g. when the activity is going away,
                            // is swallowed.
                            try {
                                alertDialog2.show();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    });

                } else {
                    updateChart((Progress) event.getNewValue());
                }
            }
            // Each event that passes without an exception re-enables both spinners, including
            // every signal update. The disabled state during a zap therefore lasts only until the
            // next event.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bouquetSpinner.setEnabled(true);
                    serviceSpinner.setEnabled(true);
                }
            });
        } catch (Exception e) {
            EpgManager.logDebug("Exception in propertyChange FragmentSignal");
        }

    }

    @Override
    public void onDestroyView() {
        // Stops listening and stops the timer, whose task would otherwise keep queuing polls.
        EpgManager.getInstance(mainActivity).removeListener(this);
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onUpdateSkipped() {
        // Queues one poll at once and reports "REFRESH_FINISHED" with the class string as its
        // value.
        TaskManager.getInstance(mainActivity).addTask(new ChannelTask(
                "Signal", Task.TaskPriority.NORMAL));
        EpgManager.getInstance(mainActivity).notifyListeners(
                "REFRESH_FINISHED", SignalFragment.class.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming triggers an immediate poll in addition to the timer.
        onUpdateSkipped();
    }

    /**
     * Runs on the UI thread. On first use it creates the three data sets at indexes 0, 1 and 2,
     * then appends one point to each and syncs the spinners with the service in the status text.
     */
    private void updateChart(final Progress progress) {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LineData data = signalChart.getData();
                signalChart.setDescription(progress.statusText);

                if (data != null) {
                    LineDataSet set = data.getDataSetByIndex(0);
                    LineDataSet set2 = data.getDataSetByIndex(1);
                    LineDataSet set3 = data.getDataSetByIndex(2);

                    if (set == null) {
                        set = new LineDataSet(null, "ACG");
                        set.setAxisDependency(YAxis.AxisDependency.LEFT);
                        set.setDrawCubic(true);
                        set.setDrawFilled(false);
                        set.setCubicIntensity(0.2f);
                        set.setDrawCircles(false);
                        set.setColor(EpgManager.getInstance((Context) mainActivity).getThemeColorById(R.attr.color_timeline_divider));
                        set.setLineWidth(2f);
                        set.setFillAlpha(65);
                        set.setValueTextColor(Color.BLACK);
                        set.setValueTextSize(9f);
                        set.setDrawValues(false);
                        data.addDataSet(set);
                    }

                    if (set2 == null) {
                        set2 = new LineDataSet(null, "SNR");
                        set2.setDrawCubic(true);
                        set2.setDrawFilled(true);
                        set2.setCubicIntensity(0.2f);
                        set2.setDrawCircles(false);
                        set2.setColor(EpgManager.getInstance((Context) mainActivity).getThemeColorById(R.attr.color_timeline_fav));
                        set2.setLineWidth(3f);
                        set2.setCircleSize(5f);
                        set2.setFillAlpha(65);
                        set2.setValueTextColor(Color.BLACK);
                        set2.setValueTextSize(9f);
                        set2.setDrawValues(false);
                        data.addDataSet(set2);
                    }

                    if (set3 == null) {
                        set3 = new LineDataSet(null, "BER");
                        set3.setAxisDependency(YAxis.AxisDependency.LEFT);
                        set3.setDrawCubic(true);
                        set3.setDrawFilled(false);
                        set3.setCubicIntensity(0.2f);
                        set3.setDrawCircles(false);
                        set3.setColor(EpgManager.getInstance((Context) mainActivity).getThemeColorById(R.attr.color_timeline_current));
                        set3.setLineWidth(2f);
                        set3.setFillAlpha(65);
                        set3.setValueTextColor(Color.BLACK);
                        set3.setValueTextSize(9f);
                        set3.setDrawValues(false);
                        data.addDataSet(set3);
                    }

                    // The SNR fill colour follows endPercent: below 50 shows the error colour, 50
                    // to 69 the warning colour and 70 or more the ok colour. Example: 65 shows the
                    // warning colour.
                    if (progress.endPercent < 50) {
                        set2.setFillColor(EpgManager.getInstance((Context) getMainActivity()).getThemeColorById(R.attr.color_signal_error));
                    } else if (progress.endPercent < 70) {
                        set2.setFillColor(EpgManager.getInstance((Context) getMainActivity()).getThemeColorById(R.attr.color_signal_warning));
                    } else {
                        set2.setFillColor(EpgManager.getInstance((Context) getMainActivity()).getThemeColorById(R.attr.color_signal_ok));
                    }

                    // Mapping: endPercent feeds SNR, startPercent ACG and currentPercent BER; the
                    // legend shows the latest value of each.
                    set2.setLabel("SNR " + progress.endPercent + " %");
                    set.setLabel("ACG " + progress.startPercent + " %");
                    set3.setLabel("BER " + progress.currentPercent + " %");

                    // add a new x-value first
                    data.addXValue("");
                    // Each new entry's x is the set's current entry count. All three sets grow
                    // together, so the n-th reading of each lands on the n-th x value.
                    data.addEntry(new Entry((float) progress.startPercent, set.getEntryCount()), 0);
                    data.addEntry(new Entry((float) progress.endPercent, set2.getEntryCount()), 1);
                    data.addEntry(new Entry((float) progress.currentPercent, set3.getEntryCount()), 2);

                    // let the chart know it's data has changed
                    signalChart.notifyDataSetChanged();
                    // Keeps a fixed window of ten x values and scrolls to the newest. Example:
                    // with 27 x values, moveViewToX(16) shows indexes 16 to 26.
                    signalChart.setVisibleXRange(10, 10);
                    // this automatically refreshes the chart (calls invalidate())
                    signalChart.moveViewToX(data.getXValCount() - 11);
                    signalChart.invalidate();

                    // Check now for the service to select the correct bouquet
                    // and service spinner

                    Service2 service = EpgManager.getInstance((Context) getMainActivity()).findServiceByName(progress.statusText);

                    if (service != null) {
                        Bouquet bq = EpgManager.getInstance((Context) getMainActivity()).findBouquetOfService(service);

                        int index = bouquetAdapter.positionOf(bq.title);
                        // The bouquet is rebroadcast only when the spinner shows a different one
                        // and is not disabled by a pending zap. The service is rebroadcast on
                        // every update while its spinner is enabled.
                        if (bouquetSpinner.getSelectedItemPosition() != index
                                && bouquetSpinner.isEnabled()) {
                            EpgManager.getInstance((Context) getMainActivity()).notifyListeners(
                                    "SIGNAL_BOUQUET_SELECTED", bq);
                        }
                        if (serviceSpinner.isEnabled()) {
                            EpgManager.getInstance((Context) getMainActivity()).notifyListeners(
                                    "SIGNAL_SERVICE_SELECTED", service);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each call replaces the previous Timer. The first poll runs after the given delay, then one
     * poll per second on the timer thread, skipped unless isSameFragmentType() is true. Delays
     * used here are 1000 after a zap or wake-up and 3000 on view creation.
     */
    public void startAutoRefresh(int delay) {

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();

        TimerTask refreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!isSameFragmentType()) {
                    return;
                }

                EpgManager.logDebug("Signal autorefresh triggered");
                TaskManager.getInstance(DreamFragment.mainActivity).addTask(new ChannelTask("Signal", Task.TaskPriority.NORMAL));
            }
        };

        // schedule the timer, every second after the delay
        refreshTimer.schedule(refreshTimerTask, delay, 1000);
    }


    @Override
    public void onActionDone() {
        // Do nothing
    }
}
