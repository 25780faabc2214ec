/*
 * Feeds a grid of remote-control buttons that already exist in an inflated layout and creates no
 * views of its own. The constructor sizes each button from the screen height and orientation. It
 * attaches click and long-click listeners that queue a remote command task followed by a
 * service-info action, and it draws text labels into bitmaps for keys without icons. getView and
 * getItem return the prepared ImageButton instances kept in buttons, in RemoteButtonList order.
 * The "remotecontrol_fit" preference switches buttons to fixed heights with FIT_CENTER scaling.
 */
package de.zenrotec.dreamepg.remote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Range;
import de.zenrotec.dreamepg.tasks.IndexedAction;
import de.zenrotec.dreamepg.tasks.RemoteControlTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class RemoteControlAdapter extends BaseAdapter
{
	/**
	 * Views found in rootView, in RemoteButtonList order. Entries with an endIndex of 0, or whose
	 * view is absent from the current layout, are left out.
	 */
	private final List<ImageButton> buttons;

	private final RemoteButtonList buttonList;

	/**
	 * Minimum height in pixels for the buttons. It is derived from the screen height and
	 * afterwards only ever raised.
	 */
	private int buttonHeight = 0;

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public int getCount()
	{
		return buttonList.buttons.size() - 1;
	}

	@Override
	public Object getItem(int position)
	{
		return buttons.get(position);
	}

	/**
	 * convertView and parent are ignored, so the same prepared view is returned for a given
	 * position every time.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return buttons.get(position);
	}

	/**
	 * rootView must already contain the remote-control buttons, because all work here is
	 * findViewById on it. Landscape is detected purely by whether tableLayoutMainLandscape exists.
	 */
	public RemoteControlAdapter(final Activity activity, View rootView)
	{
		// prepare the grid dynamically
		boolean fitImages = PreferenceProfiles.getInstance(activity).getBoolean("remotecontrol_fit", false);

		boolean isLandscape = rootView.findViewById(R.id.tableLayoutMainLandscape) != null;
		int dH = EpgManager.getInstance(activity).getScreenHeight();

		if (isLandscape)
		{
			// dH / 7 is integer division before BigDecimal, so the rounding leaves the value
			// unchanged. One eighth plus one pixel is then removed: a 1080 px landscape height
			// gives 154, then 154 - 19 - 1 = 134.
			dH = BigDecimal.valueOf(dH / 7).setScale(2, BigDecimal.ROUND_HALF_UP)
					.intValue();
			dH = dH - dH / 8 - 1;
		}
		else
		{
			// Portrait uses 11 rows: a 1920 px height gives 174, then 174 - 21 - 1 = 152.
			dH = BigDecimal.valueOf(dH / 11).setScale(2, BigDecimal.ROUND_HALF_UP)
					.intValue();
			dH = dH - dH / 8 - 1;
		}

		buttonHeight = dH;
		// Clamps to at least 100 px: a 720 px landscape height gives 102 - 12 - 1 = 89, which is
		// raised to 100.
		if (buttonHeight < 100)
			buttonHeight = 100;

		buttons = new ArrayList<ImageButton>();
		buttonList = new RemoteButtonList(activity);

		if (fitImages)
		{
			// Colored buttons
			ImageButton imageButtonRCRed = (ImageButton) rootView.findViewById(R.id.imageButtonRCRed);
			ImageButton imageButtonRCGreen = (ImageButton) rootView.findViewById(R.id.imageButtonRCGreen);
			ImageButton imageButtonRCBlue = (ImageButton) rootView.findViewById(R.id.imageButtonRCBlue);
			ImageButton imageButtonRCYellow = (ImageButton) rootView.findViewById(R.id.imageButtonRCYellow);

			// All four colored buttons are shrunk only when the red one is taller than
			// buttonHeight. getHeight is 0 before the view has been laid out, and in that case
			// nothing changes here.
			if (imageButtonRCRed.getHeight() > buttonHeight)
			{
				imageButtonRCRed.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageButtonRCRed.getLayoutParams().height = buttonHeight;
				imageButtonRCGreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageButtonRCGreen.getLayoutParams().height = buttonHeight;
				imageButtonRCBlue.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageButtonRCBlue.getLayoutParams().height = buttonHeight;
				imageButtonRCYellow.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageButtonRCYellow.getLayoutParams().height = buttonHeight;

			}
		}
		for (final Range r : buttonList.buttons)
		{
			// Entries with an endIndex of 0 have no view to look up. A null lookup means this
			// layout lacks that button, and it is skipped.
			if (r.endIndex != 0)
			{
				final ImageButton imageButton = (ImageButton) rootView.findViewById(r.endIndex);
				if (imageButton != null)
				{
					if (isLandscape)
						imageButton.getLayoutParams().width = 50;
					if (imageButton.getDrawable() != null)
					{
						// Icon height plus 10 px of padding. Because buttonHeight only grows, a
						// tall icon raises the minimum for this button and every later one, but
						// not for buttons already processed.
						int imgHeight = imageButton.getDrawable().getBounds().height() + 10;
						if (buttonHeight < imgHeight)
							buttonHeight = imgHeight;
						imageButton.setMinimumHeight(buttonHeight);
						if (fitImages)
						{
							imageButton.getLayoutParams().height = buttonHeight;
							imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
					}
					else
					{
						imageButton.setMinimumHeight(buttonHeight);
						if (fitImages)
						{
							imageButton.getLayoutParams().height = buttonHeight;
							imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
					}

					// Non-colored buttons get the active background and are handed to the task as
					// activeButton, while colored ones pass null. The command is queued at HIGH
					// priority, followed by a service-info action at NORMAL.
					imageButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ImageButton activeButton;
							// the colored buttons keep their background
							if (imageButton.getId() != R.id.imageButtonRCRed && imageButton.getId() != R.id.imageButtonRCGreen
									&& imageButton.getId() != R.id.imageButtonRCBlue && imageButton.getId() != R.id.imageButtonRCYellow)
							{
								imageButton.setBackgroundDrawable(EpgManager.getInstance(activity).getThemeDrawable(R.attr.remote_button_active));
								activeButton = imageButton;
							}
							else
							{
								activeButton = null;
							}
							RemoteControlTask task = new RemoteControlTask("RC command " + r.key, Task.TaskPriority.HIGH, r, activeButton);
							TaskManager.getInstance(activity).addTask(task);
							TaskManager.getInstance(activity).addTask(new IndexedAction("Active service info", Task.TaskPriority.NORMAL));
						}
					});
					// Mirrors the click handler but uses the task constructor with an extra byte
					// argument and queues the info action at HIGH. Returning true consumes the
					// long press, so the click listener does not also fire.
					imageButton.setOnLongClickListener(new View.OnLongClickListener()
					{
						@Override
						public boolean onLongClick(View v)
						{
							ImageButton activeButton;
							// the colored buttons keep their background
							if (imageButton.getId() != R.id.imageButtonRCRed && imageButton.getId() != R.id.imageButtonRCGreen
									&& imageButton.getId() != R.id.imageButtonRCBlue && imageButton.getId() != R.id.imageButtonRCYellow)
							{
								imageButton.setBackgroundDrawable(EpgManager.getInstance(activity).getThemeDrawable(R.attr.remote_button_active));
								activeButton = imageButton;
							}
							else
							{
								activeButton = null;
							}
							RemoteControlTask task = new RemoteControlTask("RC command LONG" + r.key, Task.TaskPriority.HIGH, r, activeButton, (byte) 0);
							TaskManager.getInstance(activity).addTask(task);
							TaskManager.getInstance(activity).addTask(new IndexedAction("Active service info", Task.TaskPriority.HIGH));
							return true;
						}
					});
					buttons.add(imageButton);
				}
			}
		}

		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Semibold.ttf");
		int color = EpgManager.getInstance(activity).getThemeColorById(R.attr.color_remote_text);
		int colorRecord = EpgManager.getInstance(activity).getThemeColorById(R.attr.color_timeline_record);
		// Label sizes are converted from dp. Widths are fractions of the screen width: a fifth for
		// word keys and a sixth for digits and mode keys, or a tenth for both in landscape. For
		// example, a 1080 px portrait width gives 216 and 180.
		int imgHeight = EpgManager.dpToPx(48);

		int textSizeMed = EpgManager.dpToPx(24);
		int textSizeHi = EpgManager.dpToPx(35);
		int textSizeLo = EpgManager.dpToPx(16);

		int imgWidthMed = (int) (EpgManager.getInstance(activity).getScreenWidth() / 5d);
		int imgWidthLo = (int) (EpgManager.getInstance(activity).getScreenWidth() / 6d);
		if (isLandscape)
		{
			imgWidthMed = (int) (EpgManager.getInstance(activity).getScreenWidth() / 10d);
			imgWidthLo = (int) (EpgManager.getInstance(activity).getScreenWidth() / 10d);
		}

		// Unlike the loop above, these lookups are not null-checked, so each id used here must
		// exist in whichever layout rootView holds.
		ImageButton imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCMenu));
		imageButton.setImageBitmap(createLabelBitmap(activity.getString(R.string.rc_menu), color, tf, imgWidthMed, textSizeMed, imgHeight));

		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCInfo));
		imageButton.setImageBitmap(createLabelBitmap(activity.getString(R.string.rc_info), color, tf, imgWidthMed, textSizeMed, imgHeight));

		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCHelp));
		imageButton.setImageBitmap(createLabelBitmap(activity.getString(R.string.rc_help), color, tf, imgWidthMed, textSizeMed, imgHeight));

		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCOK));
		imageButton.setImageBitmap(createLabelBitmap(activity.getString(R.string.rc_ok), color, tf, imgWidthMed, textSizeMed, imgHeight));

		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCExit));
		imageButton.setImageBitmap(createLabelBitmap(activity.getString(R.string.rc_exit), color, tf, imgWidthMed, textSizeMed, imgHeight));

		// Digits use the largest text size on the narrower width.
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC1));
		imageButton.setImageBitmap(createLabelBitmap("1", color, tf, imgWidthLo, textSizeHi, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC2));
		imageButton.setImageBitmap(createLabelBitmap("2", color, tf, imgWidthLo, textSizeHi, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC3));
		imageButton.setImageBitmap(createLabelBitmap("3", color, tf, imgWidthLo, textSizeHi, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC4));
		imageButton.setImageBitmap(createLabelBitmap("4", color, tf, imgWidthLo, textSizeHi, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC5));
		imageButton.setImageBitmap(createLabelBitmap("5", color, tf, imgWidthLo, textSizeHi, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC6));
		imageButton.setImageBitmap(createLabelBitmap("6", color, tf, imgWidthLo, textSizeHi, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC7));
		imageButton.setImageBitmap(createLabelBitmap("7", color, tf, imgWidthLo, textSizeHi, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC8));
		imageButton.setImageBitmap(createLabelBitmap("8", color, tf, imgWidthLo, textSizeHi, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC9));
		imageButton.setImageBitmap(createLabelBitmap("9", color, tf, imgWidthLo, textSizeHi, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRC0));
		imageButton.setImageBitmap(createLabelBitmap("0", color, tf, imgWidthLo, textSizeHi, imgHeight));

		// Mode keys use fixed English labels and the smallest text size.
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCVideo));
		imageButton.setImageBitmap(createLabelBitmap("PVR", color, tf, imgWidthLo, textSizeLo, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCTV));
		imageButton.setImageBitmap(createLabelBitmap("TV", color, tf, imgWidthLo, textSizeLo, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCAudio));
		imageButton.setImageBitmap(createLabelBitmap("Audio", color, tf, imgWidthLo, textSizeLo, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCVideoText));
		imageButton.setImageBitmap(createLabelBitmap("Text", color, tf, imgWidthLo, textSizeLo, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCRadio));
		imageButton.setImageBitmap(createLabelBitmap("Radio", color, tf, imgWidthLo, textSizeLo, imgHeight));
		imageButton = ((ImageButton) rootView.findViewById(R.id.imageButtonRCRecord));
		// Record is the only label drawn in the timeline record color instead of the remote text
		// color.
		imageButton.setImageBitmap(createLabelBitmap("Record", colorRecord, tf, imgWidthLo, textSizeLo, imgHeight));

		// Second pass after the labels are set. It reapplies the final buttonHeight, which the
		// first loop may have raised, together with a fixed width of 50 to every found button, so
		// buttons processed early end up the same height as later ones.
		if (fitImages)
		{
			for (final Range r : buttonList.buttons)
			{
				if (r.endIndex != 0)
				{
					final ImageButton imgButton = (ImageButton) rootView.findViewById(r.endIndex);
					if (imgButton != null)
					{
						imgButton.getLayoutParams().height = buttonHeight;
						imgButton.getLayoutParams().width = 50;
						imgButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				}
			}
		}
	}

	/**
	 * Draws text centered horizontally with a StaticLayout that wraps at imgWidth, using a
	 * line-spacing multiplier of 0.8. Returns null if the bitmap cannot be allocated because
	 * memory runs out.
	 */
	private static Bitmap createLabelBitmap(String text, int color, Typeface typeface, int imgWidth, int textSize, int imgHeight)
	{
		TextPaint textPaint;
		Paint paintFill;
		paintFill = new Paint();
		try
		{
			Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
			paintFill.setTextSize(textSize);
			Canvas canvas = new Canvas(bitmap);
			textPaint = new TextPaint(paintFill);
			textPaint.setAntiAlias(true);
			textPaint.setTypeface(typeface);
			textPaint.setColor(color);
			paintFill.setTypeface(typeface);
			StaticLayout sl = new StaticLayout(text, textPaint, imgWidth, Layout.Alignment.ALIGN_CENTER, 0.8f, 1.0f, false);
			canvas.save();
			// Shifts the text up from the vertical center by half the text size plus 10 px: with a
			// 144 px bitmap and 105 px text, 72 - 52 - 10 gives an offset of 10.
			canvas.translate(0, ((imgHeight / 2) - (textSize / 2)) - 10);
			// The clip is applied after the translate, so it is in shifted coordinates. Text lying
			// past the bitmap's bottom edge is lost anyway.
			canvas.clipRect(new Rect(0, 0, imgWidth, imgHeight));
			sl.draw(canvas);
			canvas.restore();
			canvas.drawBitmap(bitmap, 0, 0, paintFill);
			return bitmap;
		}
		catch (OutOfMemoryError e)
		{
		}
		return null;
	}

}
