/*
 * Fills a GridView with one image button per playable service of a bouquet. Each button shows the
 * service's picon when picons are enabled and one exists, and a rendered text label otherwise. The
 * constructor sizes columns and cells from the screen width and keeps sizes, typeface and
 * backgrounds in static fields shared by every instance. It then starts PiconLoadTask, which loads
 * picons for the services' refs in the background and only afterwards attaches the adapter to the
 * grid and broadcasts PICON_ADAPTER_LOADED. The static selectedId marks the highlighted service; a
 * click updates it and either starts a stream check (deviceMode) or queues a zap task.
 */
package de.zenrotec.dreamepg.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.ZapFailedAction;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PiconGridAdapter extends BaseAdapter
{
  /**
   * Service ref drawn with the active background. It is static, so a change made through one grid
   * also shows on the next redraw of any other.
   */
  public static String selectedId;
  /**
   * Copy-on-write, so the background task can iterate it while the UI thread reads it.
   * onPostExecute reassigns it to the list that was handed to the task.
   */
  CopyOnWriteArrayList<Service2> services = new CopyOnWriteArrayList<>();
  final GridView grid;
  Activity activity;
  /**
   * Static sizing fields: each new instance's constructor overwrites them, including for buttons
   * and labels that earlier adapters create later.
   */
  private static int textSize;

  private static int itemHeight;
  private static int itemWidth;

  private final boolean deviceMode;

  private static int columnCount = 5;
  private final boolean usePicons;
  private final boolean wideLayout;
  private final int titleColor;

  private static Typeface typeface;
  private static Drawable activeBackground;
  private static Drawable inactiveBackground;

  public PiconGridAdapter(final Activity activity, final Bouquet bouquet, final boolean deviceMode,
                          final GridView grid)
  {
    this.grid = grid;
    this.activity = activity;
    this.deviceMode = deviceMode;
    usePicons = PreferenceProfiles.getInstance(activity).getBoolean("check_usepicons", true);
    wideLayout = EpgManager.getInstance(activity).isHdDisplay();
    titleColor = EpgManager.getInstance(activity).getThemeColorById(R.attr.color_text_title);

    textSize = 20;
    typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Semibold.ttf");

    // Example: a 1920-pixel screen with an HD display gives 1920/300 = 6 columns, and a 1280-pixel
    // non-HD screen gives 1280/200 = 6. Every result is clamped to the range 3 to 7.
    int width = 200;
    if (EpgManager.getInstance(activity).isHdDisplay())
    {
      width = 300;
    }
    columnCount = EpgManager.getInstance(activity).getScreenWidth() / width;
    if (columnCount > 7)
    {
      columnCount = 7;
    }
    if (columnCount < 3)
    {
      columnCount = 3;
    }
    this.grid.setNumColumns(columnCount);

    // Each cell gets its share of the screen width minus 15 dp. The text size is a tenth of that,
    // at least 20; an itemWidth of 275 gives 27, and anything below 200 gives 20.
    itemWidth = EpgManager.getInstance(activity).getScreenWidth() / columnCount;
    itemWidth -= EpgManager.dpToPx(15);

    textSize = itemWidth / 10;
    if (textSize < 20)
    {
      textSize = 20;
    }

    activeBackground = EpgManager.getInstance(activity).getThemeDrawable(R.attr.picon_button_active);
    inactiveBackground = EpgManager.getInstance(activity).getThemeDrawable(R.attr.picon_button);

    itemHeight = 90;
    if (EpgManager.getInstance(activity).isHdDisplay())
    {
      itemHeight = 160;
    }

    // A null bouquet leaves services empty and starts no task, so this constructor never attaches
    // the adapter to the grid.
    if (bouquet != null)
    {
      services = new CopyOnWriteArrayList<>();
      for (final Service2 s : bouquet.playable)
      {
        services.add(s);
      }

      new PiconLoadTask(this, activity, deviceMode, services, activity).execute();
    }
  }

  @Override
  public final long getItemId(final int position)
  {
    return position;
  }

  @Override
  public final int getCount()
  {
    return services.size();
  }

  /**
   * Returns a newly built empty button, not the service at this position.
   */
  @Override
  public final Object getItem(final int position)
  {
    return createButton();
  }

  @Override
  public final View getView(final int position, final View row, final ViewGroup parent)
  {
    // A recycled row is rebound to the current service. The cast holds because this adapter only
    // hands out ImageButtons.
    if (row != null) {
      bindView((ImageButton) row, services.get(position));
      return row;
    }

    final ImageButton imageButton = (ImageButton) createButton();

    bindView(imageButton, services.get(position));

    return imageButton;
  }

  private void bindView(final ImageButton imageButton, final Service2 service)
  {
    // A picon wider than the cell is fit-centred, while a narrower one keeps whatever scale type
    // the button already has.
    if (usePicons && EpgManager.getInstance(activity).hasPicon(service.getServiceRef()))
    {
      // Set button image based on available piocn
      final Bitmap bipic = EpgManager.getInstance(activity).getPicon(service.getServiceRef(), false);

      // Use fit-center when image is bigger than width
      if (bipic.getWidth() > itemWidth)
      {
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
      }
      imageButton.setImageBitmap(bipic);
    }
    else
    {
      // Show text as button image
      imageButton.setImageBitmap(createLabelBitmap(service.serviceName2, titleColor, typeface,
                                                   itemWidth, textSize));
    }

    // Highlight the picon if currently watched
    if (service.getServiceRef().equals(selectedId))
    {
      imageButton.setBackgroundDrawable(activeBackground);
    }
    else
    {
      imageButton.setBackgroundDrawable(inactiveBackground);
    }

    imageButton.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(final View v)
      {
        // Tab positions above 1 map to installed devices. Tab 2 uses the first entry of the
        // semicolon-separated DEVICES_INSTALLED preference, tab 3 the second, and a missing entry
        // passes "Unknown".
        if (deviceMode)
        {
          // Start device check
          if (MainActivity.tabPosition > 1)
          {
            final EpgManager manager = EpgManager.getInstance(activity);
            final String[] installedDevices = PreferenceProfiles.getInstance(
                EpgManager.getInstance(activity).activity).
                getString("DEVICES_INSTALLED", "").split(";");
            final int deviceIndex = MainActivity.tabPosition - 2;
            manager.startStreamCheck(service, PiconGridAdapter.this.activity,
                                     false,
                                     installedDevices.length > deviceIndex
                                         ? installedDevices[deviceIndex] : "Unknown");
          }
          else
          {
            // Default streaming
            EpgManager.getInstance(activity).checkStream(service, PiconGridAdapter.this.activity);
          }

          // Update view for marking current item
          selectedId = service.getServiceRef();
          // invalidateViews redraws every visible cell, so the old highlight clears and the new
          // one appears.
          grid.invalidateViews();
        }
        else
        {
          // Update view for marking current item
          selectedId = service.getServiceRef();
          // The highlight changes before the zap is queued. The ZapFailedAction task carries the
          // service at high priority.
          grid.invalidateViews();

          // Start zap to service
          TaskManager.getInstance(PiconGridAdapter.this.activity).addTask(
              new ZapFailedAction("Zap to " + service.serviceName2, Task.TaskPriority.HIGH,
                                  service));
        }
      }
    });
  }

  /**
   * Builds a fixed cell of itemWidth by itemHeight. The FILL_PARENT width given to the constructor
   * is overridden by the explicit width right after.
   */
  private View createButton()
  {
    final ImageButton button = new ImageButton(activity);
    button.setMinimumHeight(itemHeight);

    final AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                         itemHeight);
    params.width = itemWidth;
    params.height = itemHeight;
    button.setLayoutParams(params);

    return button;
  }

  /**
   * Uses the static itemHeight, so the label bitmap matches the current cell height.
   */
  private static Bitmap createLabelBitmap(final String name,
                                         final int textColor,
                                         final Typeface typeface,
                                         final int width,
                                         final int textSize)
  {
    return createTextBitmap(name, textColor, typeface, width, itemHeight, textSize);
  }

  /**
   * Renders text centred horizontally in a width-by-itemHeight ARGB bitmap, wrapping through a
   * StaticLayout with 0.8 line spacing. Returns null if the bitmap can't be allocated.
   */
  public static Bitmap createTextBitmap(final String text, final int textColor,
                                        final Typeface typeface, final int width,
                                        final int itemHeight, final int textSize)
  {
    final Paint paint = new Paint();

    try
    {
      final Bitmap bitmap = Bitmap.createBitmap(width, itemHeight, Bitmap.Config.ARGB_8888);
      paint.setTextSize(textSize);

      final Canvas canvas = new Canvas(bitmap);
      final TextPaint p = new TextPaint(paint);
      p.setAntiAlias(true);
      p.setTypeface(typeface);
      p.setColor(textColor);
      paint.setTypeface(typeface);

      String fText = text;
      // Null text renders as an empty bitmap instead of failing in StaticLayout.
      if (fText == null)
      {
        fText = "";
      }

      final StaticLayout sl = new StaticLayout(fText, p, width, Layout.Alignment.ALIGN_CENTER, 0.8f, 1.0f, false);
      canvas.save();

      // Moves the first line near the vertical middle; for example, a height of 160 and a size of
      // 27 give 80 - 13 - 3 = 64 pixels down. Longer labels run downward and are cut off by the
      // clip rectangle.
      canvas.translate(0, itemHeight / 2 - textSize / 2 - 3);
      canvas.clipRect(new Rect(0, 0, width, itemHeight));
      sl.draw(canvas);
      canvas.restore();

      canvas.drawBitmap(bitmap, 0, 0, paint);
      return bitmap;
    }
    catch (final OutOfMemoryError e)
    {
      return null;
    }
  }

  /**
   * Null clears the highlight; in either case every visible cell is redrawn.
   */
  public final void setSelectedService(final Service2 currentService)
  {
    if (currentService != null)
    {
      selectedId = currentService.getServiceRef();
    }
    else
    {
      selectedId = null;
    }

    grid.invalidateViews();
  }

  static final class PiconLoadTask extends AsyncTask<Object, Object, Object> {
    private final PiconGridAdapter adapter;
    private final Context context;
    private final boolean deviceMode;
    private final CopyOnWriteArrayList<Service2> services;
    private final Activity activity;

    private PiconLoadTask(final PiconGridAdapter adapter, final Context context, final boolean deviceMode, final CopyOnWriteArrayList<Service2> services, final Activity activity) {
          this.adapter = adapter;
          this.context = context;
          this.deviceMode = deviceMode;
          this.services = services;
          this.activity = activity;
        }

    @Override
    protected final void onPostExecute(final Object res)
    {
      final PiconGridAdapter adapter = this.adapter;
      // The grid is given this adapter only now, so services appear after their picons have been
      // loaded, and invalidateViews redraws with them.
      adapter.services = this.services;
      adapter.grid.setAdapter(adapter);
      adapter.grid.invalidateViews();
      EpgManager.getInstance(adapter.activity).notifyListeners("PICON_ADAPTER_LOADED", null);
    }

    /**
     * Collects every service ref off the UI thread and has EpgManager load picons for them before
     * bindView asks hasPicon and getPicon.
     */
    @Override protected final Object doInBackground(final Object[] params)
    {
      final List<String> servicerefs = new ArrayList<>();
      for (final Service2 service : services)
      {
        servicerefs.add(service.getServiceRef());
      }
      EpgManager.getInstance(context).loadPiconList(servicerefs);
      return null;
    }

    @Override
    protected final void onPreExecute()
    {
    }
  }
}
