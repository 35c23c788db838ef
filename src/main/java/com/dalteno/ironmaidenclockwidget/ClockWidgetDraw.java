/*
 * Renders the clock widget image from the current time and the saved preferences. draw() builds a
 * 740-pixel-wide canvas and stacks optional layers in a fixed order: fill, overlay, outline, date,
 * then a shadow made from everything drawn before it. Each digit layer comes from makeDigits,
 * which cuts glyphs from vertical strip images. bitmapToColor and bitmapToTexture then recolour or
 * texture that layer, using blend modes set once in the constructor. The paints and source/target
 * rects are fields that are re-set between uses, so a setting such as paintTemp's blend mode
 * carries into later layers unless it is put back.
 */
package com.dalteno.ironmaidenclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Instances hold the paints, blend modes, RenderScript blur and preference handle that draw() and
 * its helpers share.
 */
class ClockWidgetDraw extends BitmapFactory {

	// Base to draw from is 740x270, then +100 pixels for the date
	private final int BASE_WIDTH = 740;
	/**
	 * Digit layers are always BASE_WIDTH by BASE_HEIGHT; draw() adds 100 rows below them when the
	 * date is shown.
	 */
	private final int BASE_HEIGHT = 270;
	// Textures
	private final int TEXTURE[] = {
		R.drawable.blank,
		R.drawable.texture_flag,
		R.drawable.texture_metal_circular,
		R.drawable.texture_hot,
		R.drawable.texture_metal_old,
		R.drawable.texture_rust,
		R.drawable.texture_rivets,
		R.drawable.texture_ice,
		R.drawable.texture_water,
		R.drawable.texture_rust2,
		R.drawable.texture_metal_scratched,
		R.drawable.texture_metal_corrugated,
		R.drawable.texture_abstract,
		R.drawable.texture_wood,
		R.drawable.texture_marble,
		R.drawable.texture_rust3,
		R.drawable.texture_gold,
		R.drawable.texture_red_paint,
		R.drawable.texture_marble2,
		R.drawable.texture_bronze,
		R.drawable.texture_metal_brush
	};
	
	private final Resources resources;
	/**
	 * Shared paint for layer opacity and blending; draw() sets its alpha before every use.
	 */
	private final Paint paintTemp;
	/**
	 * DST_IN keeps the destination only where the drawn source has alpha, which cuts a texture to
	 * the digit shapes.
	 */
	private final Paint paintCrop;
	/**
	 * SRC_ATOP paints a solid colour only over pixels that already have alpha, keeping their
	 * transparency.
	 */
	private final Paint paintToColor;
	private final Paint paintDate;
	/**
	 * Decode options with inMutable set, used for the digit and colon strips read in makeDigits.
	 */
	private final BitmapFactory.Options opt;
	private final PorterDuffXfermode xfermodeNormal;
	private final PorterDuffXfermode xfermodeBevel;
	/**
	 * Reused for each glyph copy in makeDigits and set again before every drawBitmap.
	 */
	private final Rect rectSource;
	private final Rect rectTarget;
	private final Calendar calendar;
	private final Locale locale;
	/**
	 * Created once per instance; bitmapBlur makes and destroys its Allocations on each call.
	 */
	private final RenderScript renderScript;
	private final ScriptIntrinsicBlur scriptIntrinsicBlur;
	/**
	 * Same preference file that ClockWidgetReceiver and ClockWidgetProvider read and write.
	 */
	private final SharedPreferences pref;

	ClockWidgetDraw(Context context) {
		this.paintTemp = new Paint(Paint.ANTI_ALIAS_FLAG);	
		this.paintCrop = new Paint(Paint.ANTI_ALIAS_FLAG);	
		this.paintToColor = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paintDate = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.xfermodeNormal = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
		this.xfermodeBevel = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
		this.opt = new BitmapFactory.Options();
		this.rectSource = new Rect();
		this.rectTarget = new Rect();
		this.resources = context.getResources();
		this.pref = context.getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);

		// Locale
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Takes the first locale in the user's list; it supplies the month and weekday names
			// in the date.
			this.locale = this.resources.getConfiguration().getLocales().get(0);
		} else {	
			this.locale = this.resources.getConfiguration().locale;			// Deprecated in API 24 (Android 7 or later)
		}

		this.calendar = Calendar.getInstance();

		// Initialize options
		this.opt.inMutable = true;

		// RenderScript setup for fast blur
		this.renderScript = RenderScript.create(context);
		// U8_4 matches the four 8-bit channels of the ARGB_8888 bitmaps that get blurred.
		this.scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

		// Misc
		this.paintCrop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		this.paintToColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		// Centre alignment makes the x passed to drawText the middle of the text.
		this.paintDate.setTextAlign(Paint.Align.CENTER);
	}
	
	/**
	 * Reads every option on each call, so preference changes show on the next redraw. Returns the
	 * clock bitmap, or, with the shadow on, a new bitmap holding the shadow with the clock on top.
	 */
	Bitmap draw() {
		// Eight unit directions indexed by clock_shadow_direction, starting at up (0,-1) and
		// turning counter-clockwise on screen; 0.7 approximates 1/sqrt 2 for the diagonals.
		float[][] shadowDirection = {{0, -1}, {-0.7f, -0.7f}, {-1, 0}, {-0.7f, 0.7f}, {0, 1}, {0.7f, 0.7f}, {1, 0}, {0.7f, -0.7f}};
		this.calendar.setTime(new Date());
		boolean draw_fill = this.pref.getBoolean("clock_fill", true);
		boolean draw_overlay = this.pref.getBoolean("clock_overlay", true);
		boolean draw_outline = this.pref.getBoolean("clock_outline", true);
		boolean draw_date = this.pref.getBoolean("clock_date", true);
		boolean draw_shadow = this.pref.getBoolean("clock_shadow", true);
		boolean hour_24 = this.pref.getBoolean("clock_24_hour", false);
		int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
		int minute = this.calendar.get(Calendar.MINUTE);
		int fill_type = this.pref.getInt("clock_fill_type", 2);
		int fill_color = this.pref.getInt("clock_fill_color", Color.BLUE);
		// Indexes TEXTURE; the default 1 picks the second entry, and index 0 is the blank
		// drawable.
		int fill_texture = this.pref.getInt("clock_fill_texture", 1);
		// Opacity settings run 0 to 4 and map through (n + 1) * 51, so 0 gives 51 and the default
		// 4 gives a full 255.
		int fill_opacity = this.pref.getInt("clock_fill_opacity", 4);
		int overlay_type = this.pref.getInt("clock_overlay_type", 2);
		int overlay_color = this.pref.getInt("clock_overlay_color", Color.BLACK);
		int overlay_opacity = this.pref.getInt("clock_overlay_opacity", 4);
		int outline_color = this.pref.getInt("clock_outline_color", Color.WHITE);
		int outline_opacity = this.pref.getInt("clock_outline_opacity", 4);
		int date_order = this.pref.getInt("clock_date_order", 0);
		int date_day = this.pref.getInt("clock_date_day_of_week", 2);
		int date_month = this.pref.getInt("clock_date_month", 0);
		int date_year = this.pref.getInt("clock_date_year", 1);
		int date_scale = this.pref.getInt("clock_date_font_scale", 4);
		int date_color = this.pref.getInt("clock_date_color", Color.WHITE);
		int shadow_color = this.pref.getInt("clock_shadow_color", Color.BLACK);
		int shadow_blur = this.pref.getInt("clock_shadow_blur", 4);
		int shadow_opacity = this.pref.getInt("clock_shadow_opacity", 4);
		int shadow_direction = this.pref.getInt("clock_shadow_direction", 5);
		int shadow_distance = this.pref.getInt("clock_shadow_distance", 2);
		int height = BASE_HEIGHT;
		int resource_digit;
		float shadow_offset;
		float shadow_offset_x;
		float shadow_offset_y;
		Bitmap bitmap;
		Bitmap bitmap_overlay;
		Bitmap bitmap_numbers;
		Bitmap bitmap_out;
		Canvas clock_canvas;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;

		// Do variable prep work
		if(draw_date) {
			height += 100;				// 270 without date, 370 with date
		}
		
		// Four pixels per distance step; the defaults, distance 2 and direction 5, give 8 * 0.7 =
		// 5.6 pixels right and 5.6 down.
		shadow_offset = 4 * shadow_distance;
		shadow_offset_x = shadowDirection[shadow_direction][0] * shadow_offset;
		shadow_offset_y = shadowDirection[shadow_direction][1] * shadow_offset;

		// AM/PM
		if(!hour_24) {
			// Hour 0 becomes 12, hours 13 to 23 become 1 to 11, and 12 stays as it is.
			if(hour < 1) hour += 12;
			else if(hour > 12) hour -= 12;
		}
		
		// Create the final bitmap to draw on
		bitmap = Bitmap.createBitmap(BASE_WIDTH, height, Bitmap.Config.ARGB_8888);
		// Every layer below is drawn onto this bitmap at (0,0), so later layers cover earlier
		// ones.
		clock_canvas = new Canvas(bitmap);

		// Layer: Base
		if(draw_fill) {
			bitmap_overlay = makeDigits(R.drawable.digits_base, R.drawable.colon_base, hour, minute);
			
			// Type 1 recolours the base digits in place; any other type replaces them with a
			// texture cut to the digit shapes.
			if(fill_type == 1) {
				bitmapToColor(bitmap_overlay, fill_color);
			} else {
				// The texture is drawn unscaled from its top-left corner, so only the part inside
				// 740x270 shows.
				resource_digit = TEXTURE[fill_texture];
				bitmap_out = BitmapFactory.decodeResource(this.resources, resource_digit, opt);
				bitmap_overlay = bitmapToTexture(bitmap_overlay, bitmap_out);
			}

			this.paintTemp.setAlpha((fill_opacity + 1) * 51);
			clock_canvas.drawBitmap(bitmap_overlay, 0, 0, this.paintTemp);
		}

		// Layer: Overlay
		if(draw_overlay) {
			if(overlay_type == 1) {
				bitmap_overlay = makeDigits(R.drawable.digits_bevel, R.drawable.colon_bevel, hour, minute);

				// OVERLAY blends the bevel digits with the layers already drawn, lightening or
				// darkening them; the other branch paints the fold digits in overlay_color with
				// normal blending.
				this.paintTemp.setXfermode(this.xfermodeBevel);
			} else {
				bitmap_overlay = makeDigits(R.drawable.digits_fold, R.drawable.colon_fold, hour, minute);
				
				bitmapToColor(bitmap_overlay, overlay_color);

				this.paintTemp.setXfermode(this.xfermodeNormal);
			}
			
			this.paintTemp.setAlpha((overlay_opacity + 1) * 51);
			clock_canvas.drawBitmap(bitmap_overlay, 0, 0, this.paintTemp);
			// Restores SRC_OVER so the outline and shadow draws that reuse paintTemp blend
			// normally.
			this.paintTemp.setXfermode(this.xfermodeNormal);
		}

		// Layer: Outline
		if(draw_outline) {
			bitmap_numbers = makeDigits(R.drawable.digits_outline, R.drawable.colon_outline, hour, minute);
			
			bitmapToColor(bitmap_numbers, outline_color);

			this.paintTemp.setAlpha((outline_opacity + 1) * 51);
			clock_canvas.drawBitmap(bitmap_numbers, 0, 0, this.paintTemp);
		}
		
		// Layer: Date
		if(draw_date) {
			String format_date;
			String format_month;
			String format_day;
			String format_day_month;
			String format_month_day;
			String date;
			String format_year;
			String format_month_day_year;
			String format_day_month_year;
			String format_year_month_day;
			SimpleDateFormat sdf_date;
			// Starting size for the fitting loop below, not the final size.
			int font_size = 4;
			int date_padding = 30;
			// Gives 680 pixels of text width: the canvas width less 30 pixels of padding on each
			// side.
			int max_width = BASE_WIDTH - (date_padding * 2);
			float font_scale;
			float font_made_scale;
			Rect text_bounds = new Rect();
			Date d = new Date();

			// Values outside the listed cases fall to the default label in each switch.
			switch(date_year) {
				default:
				case 3: format_year = "yyyy"; break;
				case 0: format_year = ""; break;
				// A doubled single quote is SimpleDateFormat's escaped apostrophe, so this prints
				// an apostrophe and then a two-digit year.
				case 1: format_year = "''yy"; break;
			}

			switch(date_month) {
				case 0: format_month = "MMM"; break;
				default:
				case 1: format_month = "MMMM"; break;
			}
			
			switch(date_day) {
				default:
				case 2: format_day = "EEEE"; break;
				case 0: format_day = ""; break;
				case 1: format_day = "EEE"; break;
			}

			// The ", " separator is added only when a weekday is shown, so no stray comma leads
			// the date.
			format_day_month = format_day + (format_day.isEmpty() ? "" : ", ")
				+ "d" + " " + format_month;
			// Unlike the day-month form, this one already carries the year, so the month-day-year
			// order uses it unchanged.
			format_month_day = format_day + (format_day.isEmpty() ? "" : ", ")
				+ format_month + " " + "d" + (format_year.isEmpty() ? "" : ", ")
				+ format_year;
			format_month_day_year = format_month_day;
			// With the year off this ends in a space, which the trim below removes.
			format_day_month_year = format_day_month + " " + format_year;
			format_year_month_day = format_day + (format_day.isEmpty() ? "" : ", ")
				+ format_year + " " + format_month + " " + "d";

			switch(date_order) {
				default:
				case 0: format_date = format_day_month_year; break;
				case 1: format_date = format_month_day_year; break;
				case 2: format_date = format_year_month_day; break;
			}

			// Also drops the leading space of the year-first order when both the weekday and the
			// year are off.
			format_date = format_date.trim();

			// With the defaults (order 0, full weekday, short month, two-digit year) the pattern
			// is EEEE, d MMM ''yy.
			sdf_date = new SimpleDateFormat(format_date, this.locale);
			date = sdf_date.format(d);
			
			// Setup the font scale and sizes
			font_scale = 1f - ((4 - date_scale) * 0.1f);

			// Set the font size to be as big as the width allows up to 60
			do {
				// Grows the size one step at a time from 4 until the text measures at least 680
				// pixels wide or the size reaches 60; font_size ends one above the last size
				// measured.
				this.paintDate.setTextSize(font_size);
				this.paintDate.getTextBounds(date, 0, date.length(), text_bounds);
				font_size += 1;
			} while(text_bounds.width() < max_width && font_size < 60);
			
			// A date scale of 0 to 4 gives 0.6 to 1.0 of the fitted size; for example, a fitted 45
			// at scale 2 becomes 45 * 0.8 = 36.
			font_made_scale = font_size * font_scale;
			
			this.paintDate.setTextSize(font_made_scale);
			this.paintDate.setColor(date_color);

			// An x of 370 is the canvas centre, and the baseline sits 30 pixels above the bottom
			// edge, inside the 100 added rows.
			clock_canvas.drawText(date, 370, height - date_padding, this.paintDate);
		}

		// Layer: Shadow
		if(draw_shadow) {
			// Built from the finished bitmap, date included, so the shadow follows every visible
			// layer.
			Bitmap shadow;
			Canvas shadow_canvas;

			shadow = Bitmap.createBitmap(BASE_WIDTH, height, Bitmap.Config.ARGB_8888);
			shadow_canvas = new Canvas(shadow);

			this.paintTemp.setAlpha((shadow_opacity + 1) * 51);
			// Copies the clock, shifted by the direction offset and at the shadow opacity; only
			// its alpha matters, since the colour is replaced below.
			shadow_canvas.drawBitmap(bitmap, shadow_offset_x, shadow_offset_y, this.paintTemp);

			// Blur if option is set
			if(shadow_blur > 0) {
				// The radius is 5 per blur step, so the default 4 gives 20; bitmapBlur returns a
				// new bitmap.
				shadow = bitmapBlur(shadow, 5 * shadow_blur);
			}

			// SRC_ATOP fills the shadow with shadow_color and keeps the blurred alpha as its
			// shape.
			bitmapToColor(shadow, shadow_color);

			// A fresh canvas is needed because shadow may now be the blurred copy, which the
			// earlier canvas does not draw into.
			shadow_canvas = new Canvas(shadow);
			// The unshifted clock goes on top of the shadow with default blending.
			shadow_canvas.drawBitmap(bitmap, 0, 0, null);

			return shadow;
		}
		
		return bitmap;
	}

	/**
	 * Composes HH:MM into a transparent 740x270 bitmap. Each strip image stacks glyphs vertically
	 * at 160x210 each, so digit n occupies rows n*210 to (n+1)*210.
	 */
	private Bitmap makeDigits(int resource_digit, int resource_colon, int hour, int minute) {
		// Top-left corners for the hour tens, hour ones, colon, minute tens and minute ones; the
		// colon is 60 pixels wide and ends at x 400, where the minute tens start.
		int[][] digits_position = {{30, 30},{180, 30},{340, 30},{400, 30},{550, 30}};
		float div_hour10;
		float div_minute10;
		int hour10;
		int hour1;
		int minute10;
		int minute1;
		Bitmap digits_bitmap = BitmapFactory.decodeResource(this.resources, resource_digit, this.opt);
		Bitmap colon_bitmap = BitmapFactory.decodeResource(this.resources, resource_colon, this.opt);
		Bitmap b = Bitmap.createBitmap(BASE_WIDTH, BASE_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas digits_canvas = new Canvas(b);

		// Split hour and minute into tens and ones
		div_hour10 = (float) hour / 10f;
		div_minute10 = (float) minute / 10f;
		// For example, minute 47 gives tens 4 (rows 840 to 1050) and ones 7 (rows 1470 to 1680);
		// an hour below 10 still draws the tens glyph for 0.
		hour10 = (int) Math.floor(div_hour10);
		hour1 = hour % 10;
		minute10 = (int) Math.floor(div_minute10);
		minute1 = minute % 10;
		
		// Hour 10's: 160x210
		this.rectSource.set(0, hour10 * 210, 160, (hour10 + 1) * 210);
		this.rectTarget.set(digits_position[0][0], digits_position[0][1], digits_position[0][0] + 160, digits_position[0][1] + 210);
		digits_canvas.drawBitmap(digits_bitmap, this.rectSource, this.rectTarget, null);

		//Hour 1's: 160x210
		this.rectSource.set(0, hour1 * 210, 160, (hour1 + 1) * 210);
		this.rectTarget.set(digits_position[1][0], digits_position[1][1], digits_position[1][0] + 160, digits_position[1][1] + 210);
		digits_canvas.drawBitmap(digits_bitmap, this.rectSource, this.rectTarget, null);

		//Colon: 60x210
		this.rectSource.set(0, 0, 60, 210);
		this.rectTarget.set(digits_position[2][0], digits_position[2][1], digits_position[2][0] + 60, digits_position[2][1] + 210);
		digits_canvas.drawBitmap(colon_bitmap, this.rectSource, this.rectTarget, null);

		//Minute 10's: 160x210
		this.rectSource.set(0, minute10 * 210, 160, (minute10 + 1) * 210);
		this.rectTarget.set(digits_position[3][0], digits_position[3][1], digits_position[3][0] + 160, digits_position[3][1] + 210);
		digits_canvas.drawBitmap(digits_bitmap, this.rectSource, this.rectTarget, null);

		//Minute 1's: 160x210
		this.rectSource.set(0, minute1 * 210, 160, (minute1 + 1) * 210);
		this.rectTarget.set(digits_position[4][0], digits_position[4][1], digits_position[4][0] + 160, digits_position[4][1] + 210);
		digits_canvas.drawBitmap(digits_bitmap, this.rectSource, this.rectTarget, null);

		return b;
	}

	/**
	 * Recolours in place, which needs a mutable bitmap such as the createBitmap results passed
	 * here; transparent pixels stay transparent.
	 */
	private void bitmapToColor(Bitmap bitmap, int color) {
		Canvas canvas;
		
		this.paintToColor.setColor(color);

		canvas = new Canvas(bitmap);
		canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), this.paintToColor);
	}

	/**
	 * Returns a new bitmap the size of fill_bitmap: the texture is drawn first, then DST_IN trims
	 * it to the fill's alpha, so the texture shows only where the digits are.
	 */
	private Bitmap bitmapToTexture(Bitmap fill_bitmap, Bitmap texture_bitmap) {
		Bitmap b = Bitmap.createBitmap(fill_bitmap.getWidth(), fill_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);

		canvas.drawBitmap(texture_bitmap, 0, 0, null);
		canvas.drawBitmap(fill_bitmap, 0, 0, this.paintCrop);    
		
		return b;
	}

	// Fast blur using RenderScript
	private Bitmap bitmapBlur(Bitmap bitmap, float radius) {
		// The Allocations wrap the source and a copy of it; the blur writes into the copy's
		// Allocation, which is copied back into the returned bitmap before both are freed.
		Bitmap bitmapBlur = Bitmap.createBitmap(bitmap);
		Allocation tmpIn = Allocation.createFromBitmap(this.renderScript, bitmap);
		Allocation tmpOut = Allocation.createFromBitmap(this.renderScript, bitmapBlur);

		// Do the blur
		radius = radius > 25 ? 25 : radius;
		// ScriptIntrinsicBlur accepts radii up to 25, so larger requests are clamped; at 5 per
		// step, every blur level from 5 up blurs the same.
		this.scriptIntrinsicBlur.setRadius(radius);
		this.scriptIntrinsicBlur.setInput(tmpIn);
		this.scriptIntrinsicBlur.forEach(tmpOut);

		tmpOut.copyTo(bitmapBlur);
		tmpIn.destroy();
		tmpOut.destroy();
		
		return bitmapBlur;
	}
}
