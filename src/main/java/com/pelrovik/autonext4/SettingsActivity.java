/*
 * Shows one of several settings screens, chosen by the integer "menu" extra of the starting
 * intent: preference screens loaded from XML, or for menus 0 to 2 a column of preview images. Each
 * preference change the activity hears while resumed is mapped by key to a broadcast on the
 * ACC_LISTENER_SERVICE action, carrying a "command" extra such as refresh_graphics or
 * refresh_values. Some keys are reset when the stored "paid" flag is off. When a broadcast with
 * message values_ready arrives on the SETTINGS_LISTENER_SERVICE action, the receiver redraws the
 * preview bitmaps from the current preferences and puts them into the image views.
 */
package com.pelrovik.autonext4;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrovik.autoscrollshorts.R;

/**
 * A single activity serves every menu, so menuId decides both the layout built in onCreate and
 * which preview the receiver draws. The listener and the receiver are active only between onResume
 * and onPause.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Created anew on each onResume and unregistered in onPause, so it is only ever registered
	 * while the activity is in the foreground.
	 */
	private MessageReceiver receiver;
	/**
	 * Read once in onCreate from the "menu" extra, 0 when the extra is absent, and read again by
	 * MessageReceiver to choose a preview.
	 */
	private int menuId;
	/**
	 * When true, onCreate sets isPaid without reading the stored "paid" preference.
	 */
	private boolean forcePaid = false;
	/**
	 * Gates pref_show_scroll, pref_mute, pref_swipe_len and pref_min_slow_speed in
	 * onSharedPreferenceChanged; fixed at onCreate, so a change to "paid" is not seen until the
	 * activity is recreated.
	 */
	private boolean isPaid;

	/**
	 * The three preview views exist only for menus 0 to 2; MessageReceiver draws only for those
	 * menus, so it never touches them when they are null.
	 */
	private ImageView previewImage1;
	private ImageView previewImage2;
	private ImageView previewImage3;
	/**
	 * Screen width in pixels, set only for menus 0 to 2; drawTargetPreview and drawTrackerPreview
	 * size their bitmaps from it.
	 */
	private int viewWidth;
	/**
	 * Output slots of the draw methods: each draw call replaces them, and MessageReceiver reads
	 * them right after that call.
	 */
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	/**
	 * Only drawCursorPreview uses this; the other draw methods work with a local canvas.
	 */
	private Canvas canvas;
	/**
	 * Every Log.d call in the class runs only when this is true.
	 */
	private boolean debug = false;
	
	/**
	 * Draws a filled circle with a three-stroke arrow inside it into bitmap1, sized from the
	 * stored overlay_w. MessageReceiver shows the result in all three preview views.
	 */
	public void drawCursorPreview() {
		// draw bitmap
		
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// overlay_w is the circle's diameter. Its default of 1 gives a 1x1 bitmap with h = 0, so
		// nothing visible is drawn until a real width is stored.
		int overlay_w = sharedPrefs.getInt("overlay_w", 1);
		int stroke_size = sharedPrefs.getInt("cursor_stroke_div", 20);
		String color = sharedPrefs.getString("cursor_color", "ffffff");
		String alpha = sharedPrefs.getString("cursor_alpha", "ff");
		
		Paint mPaint;
		Paint mCPaint;
		
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);

		mCPaint = new Paint();
		mCPaint.setStyle(Paint.Style.STROKE);
		mCPaint.setStrokeCap(Paint.Cap.ROUND);
		mCPaint.setDither(true);
		mCPaint.setAntiAlias(true);
		mCPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		// A quarter of overlay_w of margin is added so the round stroke caps are not clipped. With
		// overlay_w = 100, h = 25, bitmap_w = 125 and the circle centre is (62, 62) with r = 50.
		int h = overlay_w / 4;
		int bitmap_w = overlay_w + overlay_w / 4;

		// Create cursor bitmap and canvas
		bitmap1 = Bitmap.createBitmap(bitmap_w, bitmap_w,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap1);

		// Draw circle
		mPaint.setColor(Color.parseColor("#"+alpha+color));
		// Color strings are two hex alpha digits followed by six RGB digits, so "#"+alpha+color
		// forms the #AARRGGBB form that Color.parseColor accepts.
		int mx = bitmap_w / 2;
		int my = mx;
		int r = overlay_w / 2;
		
		canvas.drawCircle(mx, my, r, mPaint);
		
		// Draw arrow
		// The arrow is always white; only its alpha follows the cursor setting.
		mCPaint.setColor(Color.parseColor("#"+alpha+"ffffff"));
		// The stroke scales with the cursor: overlay_w = 100 gives a width of about 7.1 px.
		mCPaint.setStrokeWidth((float) overlay_w / 14);

		// The unary minus applies before the integer division, so overlay_w = 100 with
		// cursor_stroke_div = 20 gives -5. Subtracting it lengthens the shaft downward, and adding
		// it shifts the top down. horiz_adjust, (125 - 100) / 2 = 12, moves the arrow into the
		// enlarged bitmap, but it is applied to y coordinates only.
		float vert_adjust = -overlay_w / stroke_size;
		int horiz_adjust = (bitmap_w - overlay_w) / 2;
		
		// With the example numbers the shaft runs from (62, 32) to (62, 92). The two heads run
		// from (37, 67) and (87, 67) to the tip (62, 92), so the arrow points down.
		canvas.drawLine(mx, h + vert_adjust + horiz_adjust, mx,
				overlay_w * 3 / 4 - vert_adjust + horiz_adjust, mCPaint);
		canvas.drawLine(mx - h, r - vert_adjust + horiz_adjust, mx,
				overlay_w * 3 / 4 - vert_adjust + horiz_adjust, mCPaint);
		canvas.drawLine(mx, overlay_w * 3 / 4 - vert_adjust + horiz_adjust, mx + h, r
				- vert_adjust + horiz_adjust, mCPaint);
	}
	
	/**
	 * Builds two bitmaps of the same size, each holding the preview title with a translucent
	 * filled rectangle and an optional opaque frame drawn over it. bitmap1 has black text and
	 * bitmap2 has white text.
	 */
	public void drawTargetPreview() {
		int h, width, height;
		float targetFrameStrokeWidth;
		int padding;
		Rect rect;
		Paint mPaint, mCPaint;
		Canvas mCanvas;
		String test_str;
		int frame_div;
		
		String color, alpha;
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		frame_div = sharedPrefs.getInt("target_frame_div", 100);
		color = sharedPrefs.getString("target_color", "ff0000");
		alpha = sharedPrefs.getString("target_alpha", "80");

		test_str = getResources().getString(R.string.title_preview);
		
		mPaint = new Paint();
		mCPaint = new Paint();
		mCPaint.setDither(true);
		mCPaint.setAntiAlias(true);
		
		// With viewWidth = 1080, each bitmap is 540 x 154.
		width = viewWidth / 2;
		height = viewWidth / 7;

		// frame_div 0 or below means no frame: the stroke width stays 0 and the stroke pass is
		// skipped. Otherwise the width is viewWidth / frame_div in integer arithmetic, so 1080 /
		// 100 gives 10.
		if (frame_div > 0) {
			targetFrameStrokeWidth = viewWidth / frame_div;
		} else {
			targetFrameStrokeWidth = 0;
		}

		// The inset keeps half the frame stroke plus a small margin inside the bitmap. With the
		// example, (int)(5 + 21) = 26, giving the rect (26, 26, 514, 128).
		padding = (int) (targetFrameStrokeWidth / 2 + viewWidth / 50);

		rect = new Rect(padding, padding, width - padding, height - padding);

		// Draw bitmap

		bitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(bitmap1);

		// 16 sp converted to pixels for the current display, so the text scales with the user's
		// font setting.
		float textPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				16, getResources().getDisplayMetrics());

		// Draw text
		Rect bounds1 = new Rect();
		mCPaint.setColor(Color.BLACK);
		mCPaint.setTextSize(textPixels);
		mCPaint.getTextBounds(test_str, 0, test_str.length(), bounds1);
		h = bounds1.height();
		// Starts at twice the padding, inside the rectangle. The baseline sits half the measured
		// text height below the vertical centre, which centres the glyph bounds.
		mCanvas.drawText(test_str, padding * 2, height / 2 + h / 2, mCPaint);

		// Draw target frame
		mPaint.setStyle(Paint.Style.FILL);
		// The fill is drawn after the text, so the translucent target colour tints the text
		// beneath it.
		mPaint.setColor(Color.parseColor("#"+alpha+color));
		mCanvas.drawRect(rect, mPaint);

		// The frame uses the same RGB as the fill but with forced alpha ff, so it stays opaque
		// whatever target_alpha is.
		if (frame_div > 0) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.parseColor("#ff"+color));
			mPaint.setStrokeWidth(targetFrameStrokeWidth);
			mCanvas.drawRect(rect, mPaint);
		}

		// Draw bitmap

		bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The second bitmap repeats the same steps with white text. mPaint is set up again because
		// the first pass left it in STROKE style.
		mCanvas = new Canvas(bitmap2);
		
		// Draw text
		mCPaint.setColor(Color.WHITE);
		mCanvas.drawText(test_str, padding * 2, height / 2 + h / 2, mCPaint);

		// Draw target frame
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#"+alpha+color));
		mCanvas.drawRect(rect, mPaint);

		if (frame_div > 0) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.parseColor("#ff"+color));
			mPaint.setStrokeWidth(targetFrameStrokeWidth);
			mCanvas.drawRect(rect, mPaint);
		}

	
	}
	
	/**
	 * Draws the preview title with a radial-gradient disc centred over it into two bitmaps, black
	 * text in bitmap1 and white text in bitmap2. The height comes from tracker_w and the width
	 * from viewWidth.
	 */
	public void drawTrackerPreview() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		int tracker_w = sharedPrefs.getInt("tracker_w", 100);
		String color1 = sharedPrefs.getString("tracker_color_outer", "ffffff");
		String color2 = sharedPrefs.getString("tracker_color_inner", "ff0000");
		String alpha = sharedPrefs.getString("tracker_alpha", "ff");
		String str = getResources().getString(R.string.title_preview);

		// A fifth of extra height leaves room around the disc. tracker_w = 100 gives a height of
		// 120; with viewWidth = 1080 the width is 540 and the disc is centred at (270, 60) with
		// radius 50.
		int bitmapHeight  = tracker_w + tracker_w / 5;
		int width = viewWidth / 2;

		Paint mPaint;

				
		mPaint = new Paint();
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);

		// Draw tracker bitmap
		
		bitmap1 = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bitmap1);

		int padding = viewWidth / 50;
		
		float textPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				16, getResources().getDisplayMetrics());

		// Draw text
		Rect bounds1 = new Rect();
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(textPixels);
		mPaint.getTextBounds(str, 0, str.length(), bounds1);
		int h = bounds1.height();
		int w = bounds1.width();
		// viewWidth / 4 is the horizontal centre of the half-width bitmap, so the text and the
		// disc share one centre.
		mCanvas.drawText(str, viewWidth / 4 - w / 2, bitmapHeight / 2 + h / 2, mPaint);

		// Draw gradient circle
		
		Shader shader = new RadialGradient(viewWidth / 4,
				bitmapHeight / 2, tracker_w / 2, Color.parseColor("#"+alpha+color2),
				Color.parseColor("#"+alpha+color1), Shader.TileMode.CLAMP);
		// The gradient runs from the inner colour at the centre to the outer colour at the radius,
		// and CLAMP holds the outer colour beyond it. The same paint is reused for the second
		// bitmap.
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(shader);
		// Drawn after the text, so the disc covers the middle of the title.
		mCanvas.drawCircle(viewWidth / 4, bitmapHeight / 2, tracker_w / 2, paint);
		
		// Draw bitmap

		bitmap2 = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
		// Only the text colour changes for the second bitmap; the gradient paint is shared.
		mCanvas = new Canvas(bitmap2);
		
		// Draw text
		mPaint.setColor(Color.WHITE);
		mCanvas.drawText(str, viewWidth / 4 - w / 2, bitmapHeight / 2 + h / 2, mPaint);

		// Draw gradient circle
		mCanvas.drawCircle(viewWidth / 4, bitmapHeight / 2, tracker_w / 2, paint);

	}
	
	/**
	 * Picks the theme, the paid state and the screen content from menuId, before the list or any
	 * preferences are attached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		
		// Without an intent, menuId keeps its field default of 0, which is a preview menu.
		if (i != null) {
			menuId = i.getIntExtra("menu", 0);
			if (debug)
				Log.d("MotionScroll", "menu = "+menuId);
			// Change theme for the How to use and Info screens
			if (menuId == 7 || menuId == 8) {
				setTheme(R.style.AppTheme1);
			}
		}
		
		// setTheme above must run before super.onCreate, because the theme is applied when the
		// window is created.
		super.onCreate(savedInstanceState);
		
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// isPaid is set once here and used by onSharedPreferenceChanged for gating.
		if (!forcePaid) {
			isPaid = sharedPref.getBoolean("paid", false);
		} else {
			isPaid = true;
		}
		
		if (debug)
			Log.d("MotionScroll", "paid = "+isPaid);
		
		// Set transparent list divider
		ListView lv = getListView();
		lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
		lv.setDividerHeight(0);

		// Menus not listed here, 3, 5 and 6 among them, get the empty list with no preferences or
		// previews.
		switch (menuId) {
		case 0:
		case 1:
		case 2:
			// Preview screens: MessageReceiver draws into these views on values_ready
			viewWidth = getResources().getDisplayMetrics().widthPixels;
			LinearLayout previews = new LinearLayout(this);
			previews.setOrientation(LinearLayout.VERTICAL);
			previewImage1 = new ImageView(this);
			previewImage2 = new ImageView(this);
			previewImage3 = new ImageView(this);
			previews.addView(previewImage1);
			previews.addView(previewImage2);
			previews.addView(previewImage3);
			// addContentView adds the previews on top of the PreferenceActivity's existing list
			// rather than replacing it.
			addContentView(previews, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			break;
		case 4:
			// Scroll Behavior
			addPreferencesFromResource(R.xml.preferences_behavior);	
			getActionBar().setTitle(R.string.pref_behavior);
			
			// Speed summary
			Preference speedPref = findPreference("pref_swipe_speed");
			String speedValue = sharedPref.getString("pref_swipe_speed", "");
			// The stored value is used directly as an index into the entries array. It must
			// already hold a numeric string, since the empty default does not parse.
			speedPref.setSummary(getResources().getStringArray(R.array.pref_swipe_speed_entries)[Integer.parseInt(speedValue)]);

			// Swipe length summary
			Preference lengthPref = findPreference("pref_swipe_len");
			String lengthValue = sharedPref.getString("pref_swipe_len", "");
			// Swipe length entries are offset by one, so a stored "0" shows entry 1 and a stored
			// "-1" would show entry 0. onSharedPreferenceChanged uses the same offset.
			lengthPref.setSummary(getResources().getStringArray(R.array.pref_swipe_len_entries)[Integer.parseInt(lengthValue) + 1]);
			break;
		case 7:
			addPreferencesFromResource(R.xml.preferences_how_to_use);
			getActionBar().setTitle("How to use");
			break;
		case 8:
			// Info
			addPreferencesFromResource(R.xml.preferences_info);
			getActionBar().setTitle(R.string.pref_lock);

			Preference pref1 = findPreference("pref_battery_1");
			
			pref1.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			    @Override
			    public boolean onPreferenceClick(Preference preference) {
			    	// Returning false means the click is not treated as consumed.
			    	Intent in = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					SettingsActivity.this.startActivity(in);
			        return false;
			    }
			});
			
			

			Preference pref3 = findPreference("pref_battery_3");
			
			pref3.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			    @Override
			    public boolean onPreferenceClick(Preference preference) {
					// Sends the "recents" command to the same listener action used for preference
					// changes. No reply is awaited.
					Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
					intent.putExtra("command", "recents");
					sendBroadcast(intent);
			    	if (debug)
			    		Log.d("MotionScroll", "recents command sent");
			        return false;
			    }
			});

			Preference pref4 = findPreference("pref_battery_4");
			
			pref4.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			    @Override
			    public boolean onPreferenceClick(Preference preference) {
					Intent in = new Intent(Intent.ACTION_VIEW);
					// Opens an external web page with ACTION_VIEW, so the system chooses the
					// handling app.
					in.setData(Uri.parse("https://www.dontkillmyapp.com"));
					SettingsActivity.this.startActivity(in);
			        return false;
			    }
			});

			
			break;
		}
		
	}

	/**
	 * Undoes exactly what onResume set up. Preference changes made while paused are not relayed to
	 * the service.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		// Unregisters the receiver created by the most recent onResume.
		unregisterReceiver(receiver);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Together with onPause, keeps the listener and the receiver registered only while the
	 * activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// A new receiver object on every resume, matching the single unregister in onPause.
		receiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrovik.autonext4.SETTINGS_LISTENER_SERVICE");
		// From API 33 a receiver registered at runtime must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering values_ready.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fires for every changed key while the activity is resumed, including changes the method
	 * makes itself through setChecked or setValue, so some branches run twice. Each matched key
	 * ends with a return; keys with no branch are ignored. The branches update the visible summary
	 * from an entries array, enforce paid or pairing rules, and broadcast refresh_graphics for
	 * appearance keys or refresh_values for behaviour keys.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Notify the accessibility service of changes through broadcasts

		if (debug)
			Log.d("MotionScroll", "key = "+key);
		
		// Summary branches index the entries array with the stored string parsed as an int. A
		// stored "2" shows entry 2 of pref_size_entries.
		if (key.equals("pref_size")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_size_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);
			
			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_cursor_color")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_cursor_color_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_cursor_stroke")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_cursor_stroke_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_cursor_dot")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_cursor_dot_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_cursor_alpha")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_cursor_alpha_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}


		// When unpaid, the switch is forced off. Turning it on gives isChecked true here, so no
		// dialog; setChecked(false) then stores false, which re-enters this branch with the switch
		// off, and that second pass shows the dialog. Nothing is broadcast in either pass.
		if (key.equals("pref_show_scroll")) {
			
			if (!isPaid) {
				// findPreference looks only in the loaded XML screen, so this relies on the key
				// being on the screen currently shown.
				SwitchPreference newPref = (SwitchPreference) findPreference(key);
				if (!newPref.isChecked()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.upgrade_popup_title);
					builder.setCancelable(true);
					builder.setMessage(R.string.upgrade_popup_text);
					builder.setPositiveButton(R.string.upgrade_popup_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							dialog.cancel();
							}
					});
					builder.create().show();
				}
				// Stores false; when the value was already false nothing changes and the branch
				// does not repeat.
				newPref.setChecked(false);
				return;
			}
			
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			return;
		}
		// On a portrait display the switch change only asks for refresh_values. In landscape it
		// sends enable_landscape or disable_landscape to match the new switch state.
		if (key.equals("pref_landscape_enabled")) {
			SwitchPreference newPref = (SwitchPreference) findPreference(key);
			
			WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getRealMetrics(metrics);
			// getRealMetrics includes system bars, so a 1080 x 2400 display counts as portrait
			// here.
			if (metrics.widthPixels < metrics.heightPixels) {
				// Device is in portrait orientation
				Intent intent = new Intent(
						"com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
				intent.putExtra("command", "refresh_values");
				sendBroadcast(intent);

				if (debug)
					Log.d("MotionScroll", "refresh_values command sent");
				return;
			}
			
			// Reached only when width is at least height, such as 2400 x 1080 in landscape.
			if (newPref.isChecked()) {
				Intent intent = new Intent(
						"com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
				intent.putExtra("command", "enable_landscape");
				sendBroadcast(intent);

				if (debug)
					Log.d("MotionScroll", "enable_landscape command sent");
			} else {
				Intent intent = new Intent(
						"com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
				intent.putExtra("command", "disable_landscape");

				sendBroadcast(intent);

				if (debug)
					Log.d("MotionScroll", "disable_landscape command sent");
			}
			return;
		}

		// Same paid gate as pref_show_scroll: forced off, and the dialog appears on the re-entrant
		// pass.
		if (key.equals("pref_mute")) {
			
			if (!isPaid) {
				SwitchPreference newPref = (SwitchPreference) findPreference(key);
				if (!newPref.isChecked()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.upgrade_popup_title);
					builder.setCancelable(true);
					builder.setMessage(R.string.upgrade_popup_text);
					builder.setPositiveButton(R.string.upgrade_popup_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							dialog.cancel();
							}
					});
					
					builder.create().show();
				}
				newPref.setChecked(false);
				return;
			}
			
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			
			return;
		}
		// These two toggles carry no summary, so they only ask the service to reload values.
		if (key.equals("pref_longpress_mode")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			
			return;
		}
		if (key.equals("pref_smooth_help")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			
			return;
		}
		if (key.equals("pref_fade_handle")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			
			return;
		}
		// The fade timeout and fade degree summaries index their arrays directly, with no offset.
		if (key.equals("pref_fade_handle_timeout")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_fade_handle_timeout_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			return;
		}
		if (key.equals("pref_fade_handle_degree")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_fade_handle_degree_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			return;
		}



		
		if (key.equals("pref_swipe_speed")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_swipe_speed_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			
			return;
		}
		// When unpaid, the length is held at "4". setValue("4") re-enters this branch, which now
		// sees "4" and returns, so the dialog is shown only once and the summary is not updated on
		// this path.
		if (key.equals("pref_swipe_len")) {
			
			if (!isPaid) {
				ListPreference pref1 = (ListPreference) findPreference(key);
	
				// getValue can be compared only because the preference is on the current screen;
				// "4" is the only value kept when unpaid.
				if (!pref1.getValue().equals("4")) {
					pref1.setValue("4");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.upgrade_popup_title);
					builder.setCancelable(true);
					builder.setMessage(R.string.upgrade_popup_text);
					builder.setPositiveButton(R.string.upgrade_popup_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							dialog.cancel();
							}
					});
					
					builder.create().show();
				}
				return;
			}
			
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			// Index is value + 1, the same offset as in onCreate: a stored "3" shows entry 4.
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_swipe_len_entries)[Integer.parseInt(value) + 1]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			return;
		}
		if (key.equals("pref_swipe_timeout")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_swipe_timeout_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			return;
		}
		if (key.equals("pref_min_speed")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_min_speed_entries)[Integer.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			return;
		}
		if (key.equals("pref_max_speed")) {
			// Max speed entries are offset by two: a stored "0" shows entry 2 of
			// pref_max_speed_entries.
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_max_speed_entries)[Integer.parseInt(value) + 2]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			return;
		}
		// Same pattern as pref_swipe_len, but the allowed value comes from a string resource.
		// Resetting it re-enters with the default, which matches and returns without a dialog.
		if (key.equals("pref_min_slow_speed")) {

			if (!isPaid) {
				ListPreference pref1 = (ListPreference) findPreference(key);
	
				// Both this comparison and the reset use the same resource, so the value checked
				// and the value stored always agree.
				if (!pref1.getValue().equals(
						getString(R.string.pref_min_slow_speed_default_value))) {
					pref1.setValue(getResources().getString(
							R.string.pref_min_slow_speed_default_value));
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.upgrade_popup_title);
					builder.setCancelable(true);
					builder.setMessage(R.string.upgrade_popup_text);
					builder.setPositiveButton(R.string.upgrade_popup_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.create().show();
				}
	
				return;
			}
			
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_min_slow_speed_entries)[Integer
					.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			return;
		}
		if (key.equals("pref_max_slow_speed")) {
			Preference newPref = findPreference(key);
			String value = sharedPreferences.getString(key, "");
			newPref.setSummary(getResources().getStringArray(
					R.array.pref_max_slow_speed_entries)[Integer
					.parseInt(value)]);

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_values command sent");
			return;
		}
		if (key.equals("pref_button_move")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_button_adjust")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_button_timer")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_button_home")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_button_s_up")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_button_s_up_slow")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_button_up")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		// Keeps at least one of the two down switches on. Turning this off while the slow down
		// switch is off sets that one on, which re-enters through the pref_button_s_down branch;
		// that branch finds its own switch checked and only broadcasts. A change can therefore
		// send refresh_graphics twice.
		if (key.equals("pref_button_down")) {
			SwitchPreference pref1 = (SwitchPreference) findPreference("pref_button_down");

			if (!pref1.isChecked()) {
				SwitchPreference pref2 = (SwitchPreference) findPreference("pref_button_s_down");

				if (!pref2.isChecked()) {
					// Force either the down or slow down button to be enabled
					pref2.setChecked(true);
				}
			}

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		// Mirror of the branch above, with the two keys swapped.
		if (key.equals("pref_button_s_down")) {
			SwitchPreference pref1 = (SwitchPreference) findPreference("pref_button_s_down");

			if (!pref1.isChecked()) {
				SwitchPreference pref2 = (SwitchPreference) findPreference("pref_button_down");

				if (!pref2.isChecked()) {
					// Force either the down or slow down button to be enabled
					pref2.setChecked(true);
				}
			}

			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_button_s_down_slow")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		if (key.equals("pref_button_hide")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
		// The remaining button keys only ask the service to redraw its graphics; no summary or
		// pairing rule applies.
		if (key.equals("pref_hide_buttons")) {
			Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);

			if (debug)
				Log.d("MotionScroll", "refresh_graphics command sent");
			return;
		}
	}
	
	
	/**
	 * A non-static inner class, so onReceive reads menuId and the preview fields of the activity
	 * and calls its draw methods. It runs on the main thread, where updating the views is allowed.
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (debug)
				Log.d("MotionScroll", "SettingsActivity: Broadcast received");
			
			// Comparing against the literal first means a broadcast without a "message" extra is
			// ignored instead of failing.
			if ("values_ready".equals(intent.getStringExtra("message"))) {
				
				if (debug)
					Log.d("MotionScroll", "message: values_ready received");
				
				// Each draw method reads the current preferences, so the previews show values
				// stored before the service replied. Other menus fall through without drawing.
				switch (menuId) {
				case 0:
					
					// Cursor preview: one bitmap shown three times, while the target and tracker
					// previews fill only the first two views.
					drawCursorPreview();
					previewImage1.setImageBitmap(bitmap1);
					previewImage2.setImageBitmap(bitmap1);
					previewImage3.setImageBitmap(bitmap1);

					break;
				case 1:
					
					drawTargetPreview();
					
					previewImage1.setImageBitmap(bitmap1);
					previewImage2.setImageBitmap(bitmap2);

					break;
				case 2:
					
					drawTrackerPreview();
					
					previewImage1.setImageBitmap(bitmap1);
					previewImage2.setImageBitmap(bitmap2);


					break;
				}
			}
		}
	}
}
