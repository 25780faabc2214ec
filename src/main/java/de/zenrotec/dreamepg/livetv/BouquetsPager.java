/*
 * Shows one list page per bouquet that EpgManager holds, gives each page an EpgNowAdapter, and
 * refreshes the visible page when EpgManager sends property-change events. The static currentPage
 * is shared by every instance: setPosition writes it, and fillPage, propertyChange, reload and the
 * constructor's super call read it. The constructor sets the page count through prepareData and
 * then registers the pager as a listener. A page whose index has no bouquet gets no adapter, but
 * its views are still attached.
 */
package de.zenrotec.dreamepg.livetv;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ListView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

public final class BouquetsPager extends EpgPagerAdapter implements PropertyChangeListener {
	private final BouquetFragment parent;

	/**
	 * Static, so a newly built pager starts on the page that the last setPosition call chose on
	 * any instance.
	 */
	public static int currentPage;

	@Override
	public final boolean isLoadOnDemand() {
		return false;
	}

	  @Override
	  public final void fillPage(ListView listView, int position) {
	    // A null bouquet list or an index at or past its size gives null. For example, with 3
	    // bouquets, position 3 yields no bouquet and no adapter.
	    Bouquet bouquet = EpgManager.getInstance(parent.getActivity()).getBouquets() != null && EpgManager.getInstance(parent.getActivity()).getBouquets().size() > position ? EpgManager.getInstance(parent.getActivity()).getBouquets().get(position) : null;
	    EpgNowAdapter currentAdapter;
	    
	    if (bouquet != null) {
	      // The flag argument is true for the current page, or for every page while currentPage is
	      // -1.
	      currentAdapter =
	          new de.zenrotec.dreamepg.livetv.EpgNowAdapter(activity, new String[0], new int[0], this.activity, this.parent, listView,
	              bouquet, this.getEmptyView(position), currentPage == position || currentPage == -1, "Bouquets");
	  
	      putPage(currentAdapter, position);
	      listView.setAdapter(currentAdapter);
	  
	      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	  
	        @Override
	        public final void onScrollStateChanged(AbsListView view, int scrollState) {
	        }
	  
	        @Override
	        public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
	      });
	    }
	    // Runs even when no adapter was set, so the page still gets its views.
	    this.attachViews(listView, pager);
	  }

	@Override
	public final void onPageChanged(int position) {
	}

	  public BouquetsPager(Activity activity, BouquetFragment parent) {
	    super(activity, parent, currentPage);
	    // Must be assigned before prepareData, because prepareData reads parent to reach
	    // EpgManager.
	    this.parent = parent;
	
	    this.prepareData();
	
	    EpgManager.getInstance(activity).addListener(this);
	  }
	
	  @Override
	  public final CharSequence getPageTitle(int position) {
	    // An index with no bouquet gives an empty title. reload and propertyChange compare bouquet
	    // titles against this value.
	    CharSequence chars =
	        EpgManager.getInstance(parent.getActivity()).getBouquets() != null && EpgManager.getInstance(parent.getActivity()).getBouquets().size() > position ? EpgManager.getInstance(parent.getActivity()).getBouquets().get(position).title : "";
	    return chars;
	  }
	
	  @Override
	  public final void propertyChange(PropertyChangeEvent evt) {
	    if ("EVENTLIST_NOW_NEXT".equals(evt.getPropertyName())) {
	      if (this.isPageOf(BouquetFragment.class.getName())) {
	        EpgManager.logDebug("DEBUG: BouqetsPager: Update received");
	        if (evt.getNewValue() != null && evt.getNewValue() instanceof Bouquet) {
	          Bouquet b = (Bouquet) evt.getNewValue();
	          // Only an update for the bouquet whose title matches the current page refreshes the
	          // view. runOnUiThread makes onPositionChanged run on the UI thread, whichever thread
	          // fired the event.
	          if (b.title.equals(this.getPageTitle(currentPage))) {
	            EpgManager.logDebug("DEBUG: Refresh cursor: " + b.title);
	            activity.runOnUiThread(new Runnable() {
	              @Override
	              public void run() {
	                if (getCurrentPage() != null) {
	                  getCurrentPage().onPositionChanged(currentPage);
	                }
	              }
	            });
	          }
	        }
	      }
	    } else if ("EPG_SINGLE_DATA_AVAILABLE".equals(evt.getPropertyName()) && this.isPageOf(BouquetFragment.class.getName())) {
	      EpgManager.logDebug("DEBUG: FragmentLiveTV: Update received");
	      activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	          if (getCurrentPage() != null) {
	            getCurrentPage().onPositionChanged(currentPage);
	          }
	        }
	      });
	    } else if ("VIEWSETTINGS_CHANGED".equals(evt.getPropertyName())) {
	      if (this.isPageOf(BouquetFragment.class.getName())) {
	        this.refresh(true);
	      }
	    }
	  }
	
	  
	  @Override
	  public final boolean isCurrentLoading() {
	    BaseCursorAdapter currentPageAdapter = this.getCurrentPage();
	    // A current page with zero rows counts as still loading, whatever the base class reports.
	    if (currentPageAdapter != null && currentPageAdapter.getCount() == 0) {
	      return true;
	    } else {
	      return super.isCurrentLoading();
	    }
	  }
	  

	@Override
	public final int getEmptyViewId() {
		return R.id.textViewEPGNowLoading;
	}

	@Override
	public final void reload(boolean forceUpdate) {
		this.refresh(false);
		if (forceUpdate) {
			EpgManager.logDebug("Refresh force");
			// Stores a timestamp under currentPage only when the current page's bouquet passes
			// needsRefresh. Bouquets that share that title write the same key.
			for (Bouquet bouquet : EpgManager.getInstance(activity).getBouquets()) {
				if (bouquet.title.equals(this.getPageTitle(currentPage)) && BouquetFragment.needsRefresh(currentPage)) {
					BouquetFragment.lastUpdateTimes.put(currentPage, new Date().getTime());
				}
			}
		}
		// Sent after every reload, forced or not, so listeners learn that the refresh has ended.
		EpgManager.getInstance(activity).notifyListeners("REFRESH_FINISHED", BouquetFragment.class.toString());
	}

	@Override
	public final int getLayoutId() {
		return R.layout.fragment_livetv_view;
	}

	@Override
	public final int getListId() {
		return R.id.ListViewBouquets;
	}
	
	@Override
	public final void setPosition(int position) {
		super.setPosition(position);
		// Mirrored into the static field so that getPosition and the event handlers use the same
		// index.
		currentPage = position;
	}

	@Override
	public final int getPosition() {
		return currentPage;
	}
	
	@Override
	public final void prepareData() {
	    if (parent != null & (EpgManager.getInstance(parent.getActivity()).getBouquets() != null)) {
	      int size = EpgManager.getInstance(parent.getActivity()).getBouquets().size();
	      // Only a change in the bouquet count updates count and calls notifyDataSetChanged. An
	      // unchanged count leaves the pager untouched.
	      if (size != this.getCount()) {
	        this.count = size;
	        this.notifyDataSetChanged();
	      }
	    }
	  }
}
