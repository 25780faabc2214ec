/*
 * Pages through a bouquet's playable services, one list page per service, each backed by its own
 * SingleEpgAdapter. It listens to EpgManager property changes: a service selection or a data or
 * timer change reloads the current page, a filter change calls loadAdjacent, and a view-settings
 * change calls refresh. The static selectedPosition holds the chosen page for all instances, and
 * only the page at that position, or every page when it is -1, starts loading as soon as it is
 * filled. Page swipes are announced as EPG_SINGLE_SERVICE_SELECTED, which returns through
 * propertyChange to update selectedService.
 */
package de.zenrotec.dreamepg.epg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.DataUpdateAction;
import de.zenrotec.dreamepg.tasks.DataUpdateFinishedTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class SingleEpgPagerAdapter extends EpgPagerAdapter implements PropertyChangeListener
{
  public Service2 selectedService = null;
  /**
   * Static, so every instance of this adapter shares the selected page index.
   */
  public static int selectedPosition;
  Bouquet bouquet = null;
  private final SingleEpgFragment callbacks;

  public SingleEpgPagerAdapter(Activity activity, Bouquet paramEventFilter, Service2 paramService, SingleEpgFragment callbacks)
  {
    super(activity, callbacks, selectedPosition);
    bouquet = ((Bouquet)paramEventFilter);
    this.selectedService = paramService;

    // Without a given service, the first playable service of the bouquet becomes the selected one.
    if ((paramService == null) && (paramEventFilter != null) && (paramEventFilter.playable.size() > 0))
      selectedService = paramEventFilter.playable.get(0);
    this.callbacks = callbacks;
    // The page count is set before the listener is registered, so events arriving later see the
    // right count.
    prepareData();
    EpgManager.getInstance((Context) activity).addListener(this);
  }

  @Override
  @SuppressLint("ResourceType")
  public final void fillPage(ListView listView, int position)
  {
    Service2 localService = null;
    // The list view's id serves as the index into playable; an id beyond the list falls back to
    // the first service.
    if (bouquet.playable.size() > listView.getId())
      localService = bouquet.playable.get(listView.getId());
    else if (bouquet.playable.size() > 0)
      localService = bouquet.playable.get(0);

    int layoutId;
    if (PreferenceProfiles.getInstance(activity).getBoolean("use_cardview", false))
      layoutId = R.layout.listitem_event_single_cards;
    else
      layoutId = R.layout.listitem_event_single;

    // Pages other than the selected one get an adapter that does not load yet, unless
    // selectedPosition is -1.
    SingleEpgAdapter adapter = new SingleEpgAdapter(activity, layoutId, new String[0], new int[0], activity, localService, bouquet, callbacks, listView, getEmptyView(position), (selectedPosition) == position || selectedPosition == -1, "EPGSingle");
    // Filling the selected page keeps selectedService in line with the service that page shows.
    if (selectedPosition == position)
      if (bouquet.playable.size() > listView.getId())
        selectedService = bouquet.playable.get(listView.getId());
    putPage(adapter, position);

    listView.setAdapter(adapter);
    attachViews(listView, pager);
  }

  @Override
  public final CharSequence getPageTitle(int paramInt)
  {
    // An empty title is returned when the bouquet or its playable list is missing.
    if ((bouquet != null) && (bouquet.playable != null) && (bouquet.playable.get(paramInt) != null))
      return bouquet.playable.get(paramInt).serviceName2;
    else
      return "";
  }

  @Override
  public final void propertyChange(PropertyChangeEvent paramPropertyChangeEvent)
  {
    if ("EPG_SINGLE_SERVICE_SELECTED".equals(paramPropertyChangeEvent.getPropertyName()))
    {
      // The new value is the page index announced by onPageChanged.
      final int i = ((Integer)paramPropertyChangeEvent.getNewValue()).intValue();
      this.selectedService = bouquet.playable.get(i);
      // Listeners may be called off the UI thread, so the reload is posted to it.
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public final void run()
        {
          if (getCurrentPage() != null)
            getCurrentPage().onPositionChanged(selectedPosition);
        }
      });
    }
    else if ("FILTER_SINGLEEPG_CHANGED".equals(paramPropertyChangeEvent.getPropertyName()))
    {
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public final void run()
        {
          loadAdjacent(true);
        }
      });
    }
    else if (("EPG_SINGLE_DATA_AVAILABLE".equals(paramPropertyChangeEvent.getPropertyName())) || ("TIMER_DATA_AVAILABLE".equals(paramPropertyChangeEvent.getPropertyName())) || ("TIMER_REMOVED".equals(paramPropertyChangeEvent.getPropertyName())) || ("TIMER_STATE_CHANGED".equals(paramPropertyChangeEvent.getPropertyName())) || ("TIMER_CONTENT_CHANGED".equals(paramPropertyChangeEvent.getPropertyName())))
    {
      // Data and timer events reload only while isPageOf reports SingleEpgFragment.
      if (isPageOf(SingleEpgFragment.class.getName()))
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public final void run()
          {
            if (getCurrentPage() != null)
              getCurrentPage().onPositionChanged(selectedPosition);
          }
        });
    }
    else if (("VIEWSETTINGS_CHANGED".equals(paramPropertyChangeEvent.getPropertyName())) && (isPageOf(SingleEpgFragment.class.getName())))
      refresh(true);
  }

  @Override
  public final int getLayoutId()
  {
    if (PreferenceProfiles.getInstance(activity).getBoolean("use_cardview", false))
      return R.layout.fragment_epg_single_view_cards;
    else
      return R.layout.fragment_epg_single_view;
  }

  @Override
  public final void onPageChanged(int position)
  {
    EpgManager.getInstance((Context) activity).notifyListeners("EPG_SINGLE_SERVICE_SELECTED", Integer.valueOf(position));
  }

  @Override
  public final void reload(boolean forceUpdate)
  {
    if ((forceUpdate) && (selectedService != null))
    {
      // A forced update queues a normal-priority EPG update for the selected service, followed by
      // a DATA_UPDATE_FINISHED task; without forceUpdate nothing is queued.
      TaskManager.getInstance(activity).addTask(new DataUpdateAction("EPG Update " + selectedService.serviceName2, Task.TaskPriority.NORMAL, selectedService, false, false, false, true, true));
      TaskManager.getInstance(activity).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", Task.TaskPriority.NORMAL, false, -1));
    }
  }

  @Override
  public final void setPosition(int position)
  {
    super.setPosition(position);
    // The position is stored in the shared static as well, so later pages and listeners use it.
    selectedPosition = position;
  }

  @Override
  public final int getPosition()
  {
    return selectedPosition;
  }

  @Override
  public final void prepareData()
  {
    int count = bouquet.playable.size();
    // The pager is notified only when the number of playable services changed.
    if (count != getCount())
    {
      this.count = count;
      notifyDataSetChanged();
    }
  }

  @Override
  public final int getEmptyViewId()
  {
    return R.id.textViewEPGSingleEmpty;
  }

  @Override
  public final int getListId()
  {
    return R.id.ListViewEPGSingle;
  }

  @Override
  public final boolean isLoadOnDemand()
  {
    return false;
  }
}
