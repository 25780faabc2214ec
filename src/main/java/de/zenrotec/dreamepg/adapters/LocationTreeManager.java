/*
 * Loads a folder tree and a parallel list of path names in the background, then offers lookups
 * over the tree and helpers that expand nodes of an AndroidTreeView. The constructor runs
 * LocationLoadTask on a one-thread executor. The task's onPostExecute fills rootLocations and
 * positionNames from the two-element result of getLocationTree and sends
 * LOCATIONS_TREE_DATA_AVAILABLE. Until that event, rootLocations is null and positionNames is
 * empty. relativeName turns the path name at a position into a '>'-separated label relative to a
 * root.
 */
package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.os.AsyncTask;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Folder;
import de.zenrotec.dreamepg.model.RecentPaths;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocationTreeManager
{
  public List<Folder> rootLocations;
  private boolean loading = false;
  /**
   * Indexed by spinner position; read through getPositionName, which tolerates out-of-range
   * positions.
   */
  public List<String> positionNames = new ArrayList<>();
  final Context context;

  @SuppressWarnings("unchecked")
  public LocationTreeManager(final Context context, final boolean songsOnly)
  {
    loading = true;

    this.context = context;
    // One core thread, at most one thread and a one-slot queue. allowCoreThreadTimeOut lets the
    // thread end after a minute idle, so the pool holds no thread once loading is done.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES,
                                                     new ArrayBlockingQueue<Runnable>(1, true));
    pool.allowCoreThreadTimeOut(true);
    new LocationLoadTask(this, context, songsOnly).executeOnExecutor(pool);
  }

  /**
   * Recurses up to the root first, then expands each ancestor on the way back down, and finally
   * the target itself.
   */
  public final void expandPath(final AndroidTreeView tView, final TreeNode target) {
    if (target.getParent() != null) {
      expandPath(tView, target.getParent());
      tView.expandNode(target.getParent());
    }

    tView.expandNode(target);
  }

  /**
   * Walks the whole subtree depth-first. With requireSelected false, every node is expanded;
   * otherwise only selected ones are, though children of unselected nodes are still visited.
   */
  public final void expandSelected(final AndroidTreeView tView, final TreeNode tree,
                                   final boolean requireSelected) {
    if (!requireSelected || tree.isSelected()) {
      tView.expandNode(tree);
    }

    if (tree.getChildren() != null) {
      for (final TreeNode child : tree.getChildren()) {
        expandSelected(tView, child, requireSelected);
      }
    }
  }

  /**
   * Returns the parent Folder of the first folder, in depth-first order, whose path equals select.
   * A match among the roots yields null, the same as no match.
   */
  public final Folder findLocation(final String select) {
      return searchLocations(select, null, rootLocations);
  }

  private Folder searchLocations(final String select, final Folder current, final List<Folder> locs) {
    for (final Folder fl : locs) {
      if (fl.path.equals(select)) {
        return current;
      } else {
        final Folder iret = searchLocations(select, fl, fl.children);

        if (iret != null) {
          return iret;
        }
      }
    }

    return null;
  }

  /**
   * Unlike findLocation, this returns the matching folder itself and skips null child lists.
   */
  public final Folder findInRoots(final String select) {
    return searchChildren(select, rootLocations);
  }

  private Folder searchChildren(final String select, final List<Folder> locs) {
    if (locs != null) {
      for (final Folder fl : locs) {
        if (fl.path.equals(select)) {
          return fl;
        } else {
          final Folder iret = searchChildren(select, fl.children);

          if (iret != null) {
            return iret;
          }
        }
      }
    }

    return null;
  }

  /**
   * Positions outside positionNames, including any position before loading finishes, are logged
   * and return an empty string.
   */
  public final String getPositionName(final int position)
  {
    if (positionNames.size() > position && position >= 0)
    {
      return positionNames.get(position);
    }
    else
    {
      EpgManager.logDebug("getLocationAtPosition was empty for pos " +
                          String.valueOf(position));
      return "";
    }
  }

  /**
   * Example: with root "/media/hdd", relativeName "HDD" and the entry "/media/hdd/movie/", the
   * root is replaced to give "HDD/movie/", then the last slash is dropped and slashes are swapped,
   * giving "HDD>movie". With an empty relativeName, the same entry becomes ">movie" and then
   * "movie".
   */
  public final String relativeName(final String relativeName, final String root,
                                   final int newIndex)
  {
    String retval = getPositionName(newIndex);

    // Get the relative path of the new selection
    if (RecentPaths.isSamePath(root, retval))
    {
      return relativeName;
    }

    if (retval.length() > 0)
    {
      if (retval.startsWith(root))
      {
        // replace substitutes every occurrence of root, not only the leading one.
        retval = retval.replace(root, relativeName).trim();
      }

      // A result of zero or one character, for example a lone "/", becomes an empty label.
      if (retval.length() > 1)
      {
        // Remove last "/" from selection, and update display name
        retval = retval.substring(0, retval.length() - 1).replace("/", ">").trim();

        if (retval.startsWith("> "))
        {
          retval = retval.substring(2);
        }

        if (retval.startsWith(">"))
        {
          retval = retval.substring(1);
        }

        retval = retval.trim();
      } else {
        retval = "";
      }
    } else {
      retval = "";
    }

    return retval;
  }

  static final class LocationLoadTask extends AsyncTask<Object, Object, Object> {
    private final LocationTreeManager manager;
    private final Context context;
    private final boolean songsOnly;
    private Object[] results;

    LocationLoadTask(final LocationTreeManager manager, final Context context, final boolean songsOnly) {
      this.manager = manager;
      this.context = context;
      this.songsOnly = songsOnly;
    }

    @Override
    protected final void onPostExecute(final Object res)
    {
      // The casts rely on getLocationTree returning the root folders at index 0 and the name list
      // at index 1. Both fields are set here on the UI thread before listeners are told.
      manager.rootLocations = (List<Folder>) results[0];
      manager.positionNames = (List<String>) results[1];
      EpgManager.getInstance(manager.context).notifyListeners(
          "LOCATIONS_TREE_DATA_AVAILABLE", null);
    }

    @Override
    protected final Object doInBackground(final Object[] params)
    {
      results = EpgManager.getInstance(context).getLocationTree(songsOnly);

      return null;
    }

    @Override
    protected final void onPreExecute()
    {
    }
  }
}
