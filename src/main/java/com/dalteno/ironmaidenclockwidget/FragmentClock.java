/*
 * Builds the settings screen for the clock widget: every switch, radio button, seek bar, preset
 * image and colour button writes one or more keys into a private SharedPreferences file, then asks
 * the hosting ActivityMain to redraw the widgets and the preview. onAttach opens the preferences
 * and the widget manager. onCreateView inflates the layout, starts a native ad load and wires
 * every listener. onViewCreated then calls updateUI, which copies the stored values back onto the
 * controls; the presets reuse it after a batch write. While the fragment is resumed, a Handler
 * task polls every 3 seconds for a placed widget and shows a warning until the user dismisses it.
 * Colour choice is handed to the activity, which calls onColorPicked back.
 */
package com.dalteno.ironmaidenclockwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Random;

/**
 * Implementing FragmentClockInterface lets ActivityMain keep this fragment as the listener
 * registered at the end of onCreateView, so it can call onColorPicked after a colour has been
 * stored.
 */
public class FragmentClock extends Fragment implements ActivityMain.FragmentClockInterface {

    /**
     * Set in onCreateView by casting getActivity(), so hosting this fragment in any other activity
     * type throws ClassCastException there; it stays null only if no activity is attached, and
     * each use checks for null first.
     */
    private ActivityMain activityMain;
    /**
     * The context passed to onAttach, kept for loading the swatch drawable and showing the alarm
     * toast.
     */
    private Context context;
    /**
     * Opened in onAttach before any view exists; every control reads and writes keys here, and the
     * defaults passed to getInt and getBoolean in updateUI decide what is shown before a key has
     * ever been written.
     */
    private SharedPreferences pref;

    /**
     * Null until onAttach; the existence check tests for null before querying it.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Identifies ClockWidgetProvider, so getAppWidgetIds counts only instances of this widget and
     * not other widgets of the app.
     */
    private ComponentName componentName;


    // RADIO BUTTONS
    // Fill
    private RadioButton radioButtonFillColor;
    private RadioButton radioButtonFillTexture;
    // Overlay
    private RadioButton radioButtonOverlayBevel;
    private RadioButton radioButtonOverlayFold;
    // Date
    private RadioButton radioButtonDateOrderDMY;
    private RadioButton radioButtonDateOrderMDY;
    private RadioButton radioButtonDateOrderYMD;
    private RadioButton radioButtonDateDayOfWeekLong;
    private RadioButton radioButtonDateDayOfWeekShort;
    private RadioButton radioButtonDateDayOfWeekOff;
    private RadioButton radioButtonDateMonthLong;
    private RadioButton radioButtonDateMonthShort;
    private RadioButton radioButtonDateYearLong;
    private RadioButton radioButtonDateYearShort;
    private RadioButton radioButtonDateYearOff;
    // Tap Action
    private RadioButton radioButtonTapNone;
    private RadioButton radioButtonTapApp;
    private RadioButton radioButtonTapAlarm;


    // SWITCHES
    private SwitchCompat switchFill;
    private SwitchCompat switchOverlay;
    private SwitchCompat switchOutline;
    private SwitchCompat switchDate;
    private SwitchCompat switchShadow;
    private SwitchCompat switchClock24Hour;


    /**
     * Seek bar progress is stored as a raw integer with no scaling; the presets use 4 for full
     * opacity and the random preset draws 0 to 4.
     */
    private SeekBar seekBarFillOpacity;
    private SeekBar seekBarOutlineOpacity;
    private SeekBar seekBarOverlayOpacity;

    private SeekBar seekBarDateFontScale;

    private SeekBar seekBarShadowBlurRadius;
    private SeekBar seekBarShadowOpacity;
    /**
     * Stores the raw progress as the shadow direction index; the fixed presets all use 5 and the
     * random preset draws 0 to 7.
     */
    private SeekBar seekBarShadowDirection;
    private SeekBar seekBarShadowDistance;


    /**
     * Shown by the polling task when no widget instance is on the home screen; clicking it hides
     * it for good.
     */
    private TextView textViewNoWidgetWarning;

    // COLORS
    private TextView textViewFillColor;
    private TextView textViewOverlayColor;
    private TextView textViewOutlineColor;

    private TextView textViewDateColor;
    private TextView textViewShadowColor;


    /**
     * Each container holds the detail controls of one feature and is shown or hidden together with
     * its switch, both in the switch listener and in updateUI.
     */
    private LinearLayout containerFill;
    private LinearLayout containerFillTexture;
    private LinearLayout containerOverlay;
    private LinearLayout containerOutline;

    private LinearLayout containerDate;

    private LinearLayout containerShadow;


    /**
     * One generator shared by the random preset and randomColor, so successive taps give
     * independent draws.
     */
    private final Random random = new Random();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the delayed checks run on that thread, which can touch the warning view.
     */
    private final Handler handlerWidgetChecker = new Handler();

    /**
     * Self-rescheduling check: each run updates the warning and then posts itself again 3000 ms
     * later, forming a chain that onPause and onDestroy cut by removing the pending callback.
     */
    Runnable runnableWidgetExistenceCheck = new Runnable() { // RUNS EVERY 3 SECONDS TO CHECK IF AN INSTANCE OF THIS WIDGET EXISTS ON HOMESCREEN
        @Override
        public void run() {

            // The try/finally makes the next check get scheduled even if the widget query throws;
            // the exception itself still propagates to the caller.
            try {
                // Short-circuit order matters: with no widget manager the second operand is
                // skipped, and the warning branch is taken as if no widget existed.
                if (appWidgetManager != null && widgetExist())
                    textViewNoWidgetWarning.setVisibility(View.GONE);
                else {
                    // Once the user has dismissed the warning it is never shown again, even when
                    // no widget exists.
                    if (!Constants.warningClosed)
                        textViewNoWidgetWarning.setVisibility(View.VISIBLE);
                }
            } finally {
                // Rescheduling stops as soon as the flag is set, so after a dismissal the chain
                // ends on its next run instead of polling forever.
                if (!Constants.warningClosed)
                    handlerWidgetChecker.postDelayed(runnableWidgetExistenceCheck, 3000);
            }
        }
    };

    /**
     * Reports whether at least one instance of this widget is currently placed, by counting the
     * ids the widget manager holds for componentName.
     */
    boolean widgetExist ()
    {
        boolean exist = false;

        // Covers a call made before onAttach has set up the manager; the answer is then simply
        // false.
        if (appWidgetManager == null)
            return false;

        // One id per placed instance; an empty array means the user has placed none, so two
        // widgets on the home screen give a length of 2 and a result of true.
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);

        if (ids.length > 0)
            exist = true;

        return exist;
    }


    /**
     * Runs before onCreateView, so the preferences, widget manager and component name are ready
     * before any listener or updateUI can use them.
     */
    @Override
    public void onAttach (Context thisContext)
    {
        super.onAttach(thisContext);

        context = thisContext;
        // The file name is fixed, so this screen only shares its stored values with code that
        // opens the same name; MODE_PRIVATE keeps the file to this app.
        pref = thisContext.getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);

        appWidgetManager = AppWidgetManager.getInstance(thisContext);
        // Built from the provider class, so it names this app's clock widget receiver.
        componentName = new ComponentName(thisContext, ClockWidgetProvider.class);
    }


    /**
     * Called after onCreateView has returned, so every view field is bound by now; calling
     * updateUI any earlier would dereference null fields.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize UI elements for the widget.
        updateUI();
    }

    /**
     * Runs the first check synchronously so the warning is right as soon as the screen shows; that
     * run schedules the following ones.
     */
    @Override
    public void onResume () { // CALLED WHEN APP COMES TO THE FOREGROUND

        super.onResume();

        // BEGIN CHECK FOR POSITIVE WIDGET EXISTENCE
        runnableWidgetExistenceCheck.run();
    }

    /**
     * Removing the pending callback stops polling while the screen is not visible; onResume starts
     * a fresh chain, so two chains never overlap.
     */
    @Override
    public void onPause () { // CALLED WHEN APP GOES TO THE BACKGROUND

        super.onPause();

        handlerWidgetChecker.removeCallbacks(runnableWidgetExistenceCheck);
    }

    /**
     * Removes any callback still pending, so the handler cannot keep a reference to this fragment
     * once it is destroyed.
     */
    @Override
    public void onDestroy () { // CALLED WHEN THE FRAGMENT IS DESTROYED

        super.onDestroy();

        // HALT CHECKING FOR POSITIVE WIDGET EXISTENCE
        handlerWidgetChecker.removeCallbacks(runnableWidgetExistenceCheck);
    }

    /**
     * Inflates the layout, starts the ad load, binds each control to its preference key and
     * registers for colour callbacks; it sets no control states, which updateUI does later in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View clockFragmentLayout = inflater.inflate(R.layout.fragment_clock, container, false);

        // Stored here rather than in onAttach, so every listener and helper relies on this
        // assignment.
        activityMain = (ActivityMain) getActivity();

        if (activityMain != null) {

            // The builder attaches a success callback, an error listener and default native
            // options; nothing is requested until loadAd runs below.
            AdLoader adLoader = new AdLoader.Builder(activityMain, "ca-app-pub-0000000000000000/0000000000") // CREATE AD UNIT WITH ID TO GET APPROPRIATE ADS TO THEM

                    .forNativeAd(nativeAd -> { // AD LOADED

                        log("Native ad is loaded.");

                        // isDestroyed exists only from API 17, so on older versions the
                        // short-circuit skips it and the ad is always shown; on newer ones a
                        // destroyed activity gets the ad destroyed instead of bound to a dead
                        // view.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activityMain.isDestroyed()) {

                            TemplateView nativeAdView;

                            NativeTemplateStyle nativeTemplateStyle = new NativeTemplateStyle.Builder().build();

                            // The template view comes from this fragment's own inflated layout,
                            // captured by the lambda, and stays hidden until an ad is bound to it.
                            nativeAdView = clockFragmentLayout.findViewById(R.id.my_template_1);
                            nativeAdView.setStyles(nativeTemplateStyle);
                            nativeAdView.setNativeAd(nativeAd);
                            nativeAdView.setVisibility(View.VISIBLE);
                        }

                        else
                            nativeAd.destroy();

                    }) // END OF AD LOADED

                    .withAdListener(new AdListener() { // LOG ANY AD LOAD ERRORS

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // A failed load only logs, so the ad view simply stays hidden.
                            log("Native ad load error: " + loadAdError.getMessage());
                        } // END OF AD LOAD ERROR

                    }) // END OF AD LOAD ERROR SETTING
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build(); // END OF AD UNIT BUILDER

            // The load is asynchronous; its result arrives later through the callbacks above,
            // possibly after the view has been rebuilt.
            adLoader.loadAd(new AdRequest.Builder().build());
        }




        // NO WIDGET WARNING

        textViewNoWidgetWarning = clockFragmentLayout.findViewById(R.id.textViewNoWidgetWarning);
        // Setting the static flag both hides the warning for the rest of the process and makes the
        // polling task stop rescheduling itself on its next run.
        textViewNoWidgetWarning.setOnClickListener(view -> { // WHEN USER CLICKS ON WARNING, HIDE IT AND HALT ITS UPDATE CHECK

            textViewNoWidgetWarning.setVisibility(View.GONE); // HIDE THE WARNING MESSAGE

            Constants.warningClosed = true;
        });

        // The flag outlives this fragment, so a recreated screen starts with the warning hidden.
        if (Constants.warningClosed) // THE USER MANUALLY CLOSED THIS NOTIFICATION - DON'T BOTHER ME ANYMORE ABOUT IT
            textViewNoWidgetWarning.setVisibility(View.GONE);



        // PRESET BUTTONS

        ImageView imageViewPreset01 = clockFragmentLayout.findViewById(R.id.imageViewPreset01);
        // Preset 1 turns on a red colour fill with white outline and black shadow, and switches
        // the overlay off; keys it does not write, such as the overlay type, keep whatever value
        // they held before.
        imageViewPreset01.setOnClickListener(view -> {

            pref.edit()
                    .putBoolean("clock_fill", true)
                    .putInt("clock_fill_type", 1)
                    .putInt("clock_fill_color", Color.RED)
                    .putInt("clock_fill_opacity", 4)

                    .putBoolean("clock_overlay", false)

                    .putBoolean("clock_outline", true)
                    .putInt("clock_outline_color", Color.WHITE)
                    .putInt("clock_outline_opacity", 4)

                    .putBoolean("clock_shadow", true)
                    .putInt("clock_shadow_color", Color.BLACK)
                    .putInt("clock_shadow_blur", 4)
                    .putInt("clock_shadow_opacity", 4)
                    .putInt("clock_shadow_distance", 2)
                    .putInt("clock_shadow_direction", 5)

                    .putInt("clock_date_color", Color.WHITE)

                    .apply();

            // Re-reads every key and syncs the controls; its final updateAllWidgets call pushes
            // the preset to the widgets, so the handler needs no separate redraw.
            updateUI();
        });

        ImageView imageViewPreset02 = clockFragmentLayout.findViewById(R.id.imageViewPreset02);
        // Preset 2 uses texture 1 with the fold overlay (type 2) in black, plus white outline and
        // black shadow.
        imageViewPreset02.setOnClickListener(view -> {

            pref.edit()
                    .putBoolean("clock_fill", true)
                    .putInt("clock_fill_type", 2)
                    .putInt("clock_fill_texture", 1)
                    .putInt("clock_fill_opacity", 4)

                    .putBoolean("clock_overlay", true)
                    .putInt("clock_overlay_type", 2)
                    .putInt("clock_overlay_color", Color.BLACK)
                    .putInt("clock_overlay_opacity", 4)

                    .putBoolean("clock_outline", true)
                    .putInt("clock_outline_color", Color.WHITE)
                    .putInt("clock_outline_opacity", 4)

                    .putBoolean("clock_shadow", true)
                    .putInt("clock_shadow_color", Color.BLACK)
                    .putInt("clock_shadow_blur", 4)
                    .putInt("clock_shadow_opacity", 4)
                    .putInt("clock_shadow_distance", 2)
                    .putInt("clock_shadow_direction", 5)

                    .putInt("clock_date_color", Color.WHITE)

                    .apply();

            updateUI();
        });

        ImageView imageViewPreset03 = clockFragmentLayout.findViewById(R.id.imageViewPreset03);
        // Preset 3 uses texture 16 with the bevel overlay (type 1) at opacity 3 and no outline; it
        // writes no overlay colour, since the bevel type hides that control.
        imageViewPreset03.setOnClickListener(view -> {

            pref.edit()
                    .putBoolean("clock_fill", true)
                    .putInt("clock_fill_type", 2)
                    .putInt("clock_fill_texture", 16)
                    .putInt("clock_fill_opacity", 4)

                    .putBoolean("clock_overlay", true)
                    .putInt("clock_overlay_type", 1)
                    .putInt("clock_overlay_opacity", 3)

                    .putBoolean("clock_outline", false)

                    .putBoolean("clock_shadow", true)
                    .putInt("clock_shadow_color", Color.BLACK)
                    .putInt("clock_shadow_blur", 4)
                    .putInt("clock_shadow_opacity", 4)
                    .putInt("clock_shadow_distance", 2)
                    .putInt("clock_shadow_direction", 5)

                    .putInt("clock_date_color", Color.WHITE)

                    .apply();

            updateUI();
        });

        ImageView imageViewPreset04 = clockFragmentLayout.findViewById(R.id.imageViewPreset04);
        // Preset 4 turns fill and overlay off and leaves only a yellow outline, a black shadow and
        // a yellow date.
        imageViewPreset04.setOnClickListener(view -> {

            pref.edit()
                    .putBoolean("clock_fill", false)

                    .putBoolean("clock_overlay", false)

                    .putBoolean("clock_outline", true)
                    .putInt("clock_outline_color", Color.YELLOW)
                    .putInt("clock_outline_opacity", 4)

                    .putBoolean("clock_shadow", true)
                    .putInt("clock_shadow_color", Color.BLACK)
                    .putInt("clock_shadow_blur", 4)
                    .putInt("clock_shadow_opacity", 4)
                    .putInt("clock_shadow_distance", 2)
                    .putInt("clock_shadow_direction", 5)

                    .putInt("clock_date_color", Color.YELLOW)

                    .apply();

            updateUI();
        });

        ImageView imageViewPresetRandom = clockFragmentLayout.findViewById(R.id.imageViewPresetRandom);
        // Randomises every appearance key in one batch, including the settings of features it
        // switches off, so turning one of those on later shows its random values; the date layout,
        // 24-hour and tap keys are left alone.
        imageViewPresetRandom.setOnClickListener(view -> {

            // Drawn first because the outline choice depends on it.
            boolean fillEnabled = random.nextBoolean();

            // No possibility for: no stroke, no fill.
            boolean strokeEnabled = !fillEnabled || random.nextBoolean();

            // Trace: if fillEnabled is false, strokeEnabled becomes true without another draw; if
            // it is true, a second coin flip decides. The digits always show at least a fill or an
            // outline. Texture draws 1 to 20 match the twenty texture images.
            pref.edit()
                    .putBoolean("clock_fill", fillEnabled)
                    .putInt("clock_fill_type", random.nextInt(2) + 1) // 1 - 2
                    .putInt("clock_fill_color", randomColor())
                    .putInt("clock_fill_texture", random.nextInt(20) + 1) // 1 - 20
                    .putInt("clock_fill_opacity", random.nextInt(5)) // 0 - 4

                    .putBoolean("clock_overlay", random.nextBoolean())
                    .putInt("clock_overlay_type", random.nextInt(2) + 1)
                    .putInt("clock_overlay_color", randomColor())
                    .putInt("clock_overlay_opacity", random.nextInt(5)) // 0 - 4

                    .putBoolean("clock_outline", strokeEnabled)
                    .putInt("clock_outline_color", randomColor())
                    .putInt("clock_outline_opacity", random.nextInt(5)) // 0 - 4

                    .putInt("clock_date_color", randomColor())

                    .putBoolean("clock_shadow", random.nextBoolean())
                    .putInt("clock_shadow_color", randomColor())
                    .putInt("clock_shadow_blur", random.nextInt(5)) // 0 - 4
                    .putInt("clock_shadow_opacity", random.nextInt(5)) // 0 - 4
                    .putInt("clock_shadow_direction", random.nextInt(8)) // 0 - 7
                    .putInt("clock_shadow_distance", random.nextInt(5)) // 0 - 4

                    .apply();

            updateUI();
        });


        // FILL

        switchFill = clockFragmentLayout.findViewById(R.id.switchFill);
        // CompoundButton also fires this listener when updateUI calls setChecked with a changed
        // state, so syncing the UI writes the same value back and triggers a redraw.
        switchFill.setOnCheckedChangeListener((compoundButton, checked) -> {

            pref.edit().putBoolean("clock_fill", checked).apply();

            // containerFill is assigned a few lines below; this works because the listener can
            // only run after onCreateView has finished binding it.
            containerFill.setVisibility(checked ? View.VISIBLE : View.GONE);

            updateAllWidgets();
        });

        containerFill = clockFragmentLayout.findViewById(R.id.containerFill);

        radioButtonFillColor = clockFragmentLayout.findViewById(R.id.radioButtonFillColor);
        // Type 1 is a plain colour: the colour button shows and the texture grid hides, matching
        // what updateUI derives from the same value.
        radioButtonFillColor.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_type", 1).apply();

            textViewFillColor.setVisibility(View.VISIBLE);

            containerFillTexture.setVisibility(View.GONE);

            updateAllWidgets();
        });

        radioButtonFillTexture = clockFragmentLayout.findViewById(R.id.radioButtonFillTexture);
        // Type 2 is a texture: the grid shows and the colour button hides, the reverse of the
        // handler above.
        radioButtonFillTexture.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_type", 2).apply();

            containerFillTexture.setVisibility(View.VISIBLE);

            textViewFillColor.setVisibility(View.GONE);

            updateAllWidgets();
        });

        containerFillTexture = clockFragmentLayout.findViewById(R.id.containerFillTexture);
        ImageView imageViewFillTexture01 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture01);
        // Each texture image stores its own index, 1 through 20 in order, the same range the
        // random preset draws; the fill type is left unchanged.
        imageViewFillTexture01.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 1).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture02 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture02);
        imageViewFillTexture02.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 2).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture03 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture03);
        imageViewFillTexture03.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 3).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture04 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture04);
        imageViewFillTexture04.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 4).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture05 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture05);
        imageViewFillTexture05.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 5).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture06 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture06);
        imageViewFillTexture06.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 6).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture07 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture07);
        imageViewFillTexture07.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 7).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture08 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture08);
        imageViewFillTexture08.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 8).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture09 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture09);
        imageViewFillTexture09.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 9).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture10 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture10);
        imageViewFillTexture10.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 10).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture11 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture11);
        imageViewFillTexture11.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 11).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture12 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture12);
        imageViewFillTexture12.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 12).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture13 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture13);
        imageViewFillTexture13.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 13).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture14 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture14);
        imageViewFillTexture14.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 14).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture15 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture15);
        imageViewFillTexture15.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 15).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture16 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture16);
        imageViewFillTexture16.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 16).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture17 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture17);
        imageViewFillTexture17.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 17).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture18 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture18);
        imageViewFillTexture18.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 18).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture19 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture19);
        imageViewFillTexture19.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 19).apply();

            updateAllWidgets();
        });
        ImageView imageViewFillTexture20 = clockFragmentLayout.findViewById(R.id.imageViewFillTexture20);
        imageViewFillTexture20.setOnClickListener(view -> {

            pref.edit().putInt("clock_fill_texture", 20).apply();

            updateAllWidgets();
        });

        textViewFillColor = clockFragmentLayout.findViewById(R.id.textViewFillColor);
        // Blue is the fallback shown when no fill colour is stored, the same default
        // updateColorSwatches reads for this key.
        textViewFillColor.setOnClickListener(view -> popUpColorPicker("clock_fill_color", Color.BLUE, R.string.clock_fill_color_pick));

        seekBarFillOpacity = clockFragmentLayout.findViewById(R.id.seekBarFillOpacity);
        // Each seek bar stores its progress on every user move, so each drag step writes the key
        // and triggers a redraw.
        seekBarFillOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // setProgress from updateUI reports fromUser as false, so syncing the bar from
                // storage neither writes the value back nor redraws the widgets.
                if (fromUser) {
                    pref.edit().putInt("clock_fill_opacity", progress).apply();

                    updateAllWidgets();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // OVERLAY

        switchOverlay = clockFragmentLayout.findViewById(R.id.switchOverlay);
        // Behaves like the fill switch: it also fires when updateUI changes its checked state.
        switchOverlay.setOnCheckedChangeListener((compoundButton, checked) -> {

            pref.edit().putBoolean("clock_overlay", checked).apply();

            containerOverlay.setVisibility(checked ? View.VISIBLE : View.GONE);

            updateAllWidgets();
        });

        containerOverlay = clockFragmentLayout.findViewById(R.id.containerOverlay);

        radioButtonOverlayBevel = clockFragmentLayout.findViewById(R.id.radioButtonOverlayBevel);
        // Bevel is type 1 and has no colour of its own, so the colour button hides; fold is type 2
        // and shows it, matching the visibility rule in updateUI.
        radioButtonOverlayBevel.setOnClickListener(view -> {

            pref.edit().putInt("clock_overlay_type", 1).apply();

            textViewOverlayColor.setVisibility(View.GONE);

            updateAllWidgets();
        });

        radioButtonOverlayFold = clockFragmentLayout.findViewById(R.id.radioButtonOverlayFold);
        radioButtonOverlayFold.setOnClickListener(view -> {

            pref.edit().putInt("clock_overlay_type", 2).apply();

            textViewOverlayColor.setVisibility(View.VISIBLE);

            updateAllWidgets();
        });

        textViewOverlayColor = clockFragmentLayout.findViewById(R.id.textViewOverlayColor);
        // Black is the fallback shown before an overlay colour is stored, matching the default in
        // updateColorSwatches.
        textViewOverlayColor.setOnClickListener(view -> popUpColorPicker("clock_overlay_color", Color.BLACK, R.string.clock_overlay_color_pick));

        seekBarOverlayOpacity = clockFragmentLayout.findViewById(R.id.seekBarOverlayOpacity);
        seekBarOverlayOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    pref.edit().putInt("clock_overlay_opacity", progress).apply();

                    updateAllWidgets();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // OUTLINE

        switchOutline = clockFragmentLayout.findViewById(R.id.switchOutline);
        // The random preset never turns both the outline and the fill off, but this switch alone
        // can.
        switchOutline.setOnCheckedChangeListener((compoundButton, checked) -> {

            pref.edit().putBoolean("clock_outline", checked).apply();

            containerOutline.setVisibility(checked ? View.VISIBLE : View.GONE);

            updateAllWidgets();
        });

        containerOutline = clockFragmentLayout.findViewById(R.id.containerOutline);

        textViewOutlineColor = clockFragmentLayout.findViewById(R.id.textViewOutlineColor);
        // White is the fallback colour, the same default read when drawing the outline swatch.
        textViewOutlineColor.setOnClickListener(view -> popUpColorPicker("clock_outline_color", Color.WHITE, R.string.clock_outline_color_pick));

        seekBarOutlineOpacity = clockFragmentLayout.findViewById(R.id.seekBarOutlineOpacity);
        seekBarOutlineOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    pref.edit().putInt("clock_outline_opacity", progress).apply();

                    updateAllWidgets();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // DATE

        containerDate = clockFragmentLayout.findViewById(R.id.containerDate);

        switchDate = clockFragmentLayout.findViewById(R.id.switchDate);
        // No preset writes this key, so the date on/off state is kept through preset and random
        // changes.
        switchDate.setOnCheckedChangeListener((compoundButton, checked) -> {

            pref.edit().putBoolean("clock_date", checked).apply();

            containerDate.setVisibility(checked ? View.VISIBLE : View.GONE);

            updateAllWidgets();
        });

        radioButtonDateOrderDMY = clockFragmentLayout.findViewById(R.id.radioButtonDateOrderDMY);
        radioButtonDateOrderDMY.setOnClickListener(view -> {
            // The write happens only when the button ended up checked, so a click that leaves it
            // unchecked changes nothing; the date order values are 0 DMY, 1 MDY and 2 YMD.
            if (radioButtonDateOrderDMY.isChecked()) {

                pref.edit().putInt("clock_date_order", 0).apply();

                updateAllWidgets();
            }
        });
        radioButtonDateOrderMDY = clockFragmentLayout.findViewById(R.id.radioButtonDateOrderMDY);
        radioButtonDateOrderMDY.setOnClickListener(view -> {
            if (radioButtonDateOrderMDY.isChecked()) {

                pref.edit().putInt("clock_date_order", 1).apply();

                updateAllWidgets();
            }
        });
        radioButtonDateOrderYMD = clockFragmentLayout.findViewById(R.id.radioButtonDateOrderYMD);
        radioButtonDateOrderYMD.setOnClickListener(view -> {
            if (radioButtonDateOrderYMD.isChecked()) {

                pref.edit().putInt("clock_date_order", 2).apply();

                updateAllWidgets();
            }
        });

        // Day-of-week values count down from the longest form: 2 long, 1 short, 0 off, the same
        // mapping updateUI reads back.
        radioButtonDateDayOfWeekLong = clockFragmentLayout.findViewById(R.id.radioButtonDateDayOfWeekLong);
        radioButtonDateDayOfWeekLong.setOnClickListener(view -> {
            if (radioButtonDateDayOfWeekLong.isChecked()) {

                pref.edit().putInt("clock_date_day_of_week", 2).apply();

                updateAllWidgets();
            }
        });
        radioButtonDateDayOfWeekShort = clockFragmentLayout.findViewById(R.id.radioButtonDateDayOfWeekShort);
        radioButtonDateDayOfWeekShort.setOnClickListener(view -> {
            if (radioButtonDateDayOfWeekShort.isChecked()) {

                pref.edit().putInt("clock_date_day_of_week", 1).apply();

                updateAllWidgets();
            }
        });
        radioButtonDateDayOfWeekOff = clockFragmentLayout.findViewById(R.id.radioButtonDateDayOfWeekOff);
        radioButtonDateDayOfWeekOff.setOnClickListener(view -> {
            if (radioButtonDateDayOfWeekOff.isChecked()) {

                pref.edit().putInt("clock_date_day_of_week", 0).apply();

                updateAllWidgets();
            }
        });

        radioButtonDateMonthLong = clockFragmentLayout.findViewById(R.id.radioButtonDateMonthLong);
        // Month uses 1 for the long form and 0 for the short one; the short form is the default
        // when nothing is stored.
        radioButtonDateMonthLong.setOnClickListener(view -> {
            if (radioButtonDateMonthLong.isChecked()) {

                pref.edit().putInt("clock_date_month", 1).apply();

                updateAllWidgets();
            }
        });
        radioButtonDateMonthShort = clockFragmentLayout.findViewById(R.id.radioButtonDateMonthShort);
        radioButtonDateMonthShort.setOnClickListener(view -> {
            if (radioButtonDateMonthShort.isChecked()) {

                pref.edit().putInt("clock_date_month", 0).apply();

                updateAllWidgets();
            }
        });

        radioButtonDateYearLong = clockFragmentLayout.findViewById(R.id.radioButtonDateYearLong);
        // Year values follow the day-of-week pattern, 2 long, 1 short, 0 off; the default is the
        // short form.
        radioButtonDateYearLong.setOnClickListener(view -> {
            if (radioButtonDateYearLong.isChecked()) {

                pref.edit().putInt("clock_date_year", 2).apply();

                updateAllWidgets();
            }
        });
        radioButtonDateYearShort = clockFragmentLayout.findViewById(R.id.radioButtonDateYearShort);
        radioButtonDateYearShort.setOnClickListener(view -> {
            if (radioButtonDateYearShort.isChecked()) {

                pref.edit().putInt("clock_date_year", 1).apply();

                updateAllWidgets();
            }
        });
        radioButtonDateYearOff = clockFragmentLayout.findViewById(R.id.radioButtonDateYearOff);
        radioButtonDateYearOff.setOnClickListener(view -> {
            if (radioButtonDateYearOff.isChecked()) {

                pref.edit().putInt("clock_date_year", 0).apply();

                updateAllWidgets();
            }
        });

        seekBarDateFontScale = clockFragmentLayout.findViewById(R.id.seekBarDateFontScale);
        // Stores the raw progress as the date font scale; updateUI starts the bar at 4 when
        // nothing is stored.
        seekBarDateFontScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    pref.edit().putInt("clock_date_font_scale", progress).apply();

                    updateAllWidgets();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        textViewDateColor = clockFragmentLayout.findViewById(R.id.textViewDateColor);
        // White is the fallback, the same default as the date swatch and every fixed preset except
        // the yellow one.
        textViewDateColor.setOnClickListener(view -> popUpColorPicker("clock_date_color", Color.WHITE, R.string.clock_date_color_pick));


        // SHADOW

        switchShadow = clockFragmentLayout.findViewById(R.id.switchShadow);
        // Hiding the container also hides all four shadow seek bars at once.
        switchShadow.setOnCheckedChangeListener((compoundButton, checked) -> {

            pref.edit().putBoolean("clock_shadow", checked).apply();

            containerShadow.setVisibility(checked ? View.VISIBLE : View.GONE);

            updateAllWidgets();
        });

        containerShadow = clockFragmentLayout.findViewById(R.id.containerShadow);

        textViewShadowColor = clockFragmentLayout.findViewById(R.id.textViewShadowColor);
        // Black is the fallback, matching the shadow swatch default and the colour the fixed
        // presets write.
        textViewShadowColor.setOnClickListener(view -> popUpColorPicker("clock_shadow_color", Color.BLACK, R.string.clock_shadow_color_pick));

        seekBarShadowBlurRadius = clockFragmentLayout.findViewById(R.id.seekBarShadowBlurRadius);
        // The blur radius is stored as raw progress; the presets use 4 and the random preset 0 to
        // 4.
        seekBarShadowBlurRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    pref.edit().putInt("clock_shadow_blur", progress).apply();

                    updateAllWidgets();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarShadowOpacity = clockFragmentLayout.findViewById(R.id.seekBarShadowOpacity);
        seekBarShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    pref.edit().putInt("clock_shadow_opacity", progress).apply();

                    updateAllWidgets();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarShadowDirection = clockFragmentLayout.findViewById(R.id.seekBarShadowDirection);
        // Stores the direction index as raw progress; updateUI defaults it to 5, the value every
        // fixed preset writes.
        seekBarShadowDirection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    pref.edit().putInt("clock_shadow_direction", progress).apply();

                    updateAllWidgets();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarShadowDistance = clockFragmentLayout.findViewById(R.id.seekBarShadowDistance);
        // The distance is stored as raw progress, default 2 in updateUI and in the presets.
        seekBarShadowDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    pref.edit().putInt("clock_shadow_distance", progress).apply();

                    updateAllWidgets();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // 24 HOUR

        switchClock24Hour = clockFragmentLayout.findViewById(R.id.switchClock24Hour);
        // Only a preference and a redraw; no container depends on this switch.
        switchClock24Hour.setOnCheckedChangeListener((compoundButton, checked) -> {

            pref.edit().putBoolean("clock_24_hour", checked).apply();

            updateAllWidgets();
        });


        // TAP ACTION
        radioButtonTapNone = clockFragmentLayout.findViewById(R.id.radioButtonTapNone);
        // Tap action values are 0 none, 1 open the app, 2 alarm; updateUI defaults to 1 when
        // nothing is stored.
        radioButtonTapNone.setOnClickListener(view -> {

            pref.edit().putInt("clock_tap_action", 0).apply();

            updateAllWidgets();
        });

        radioButtonTapApp = clockFragmentLayout.findViewById(R.id.radioButtonTapApp);
        radioButtonTapApp.setOnClickListener(view -> {

            pref.edit().putInt("clock_tap_action", 1).apply();

            updateAllWidgets();
        });

        radioButtonTapAlarm = clockFragmentLayout.findViewById(R.id.radioButtonTapAlarm);
        // Besides storing value 2, this shows a long toast from a string resource each time the
        // alarm option is clicked.
        radioButtonTapAlarm.setOnClickListener(view -> {

            pref.edit().putInt("clock_tap_action", 2).apply();

            updateAllWidgets();

            Toast.makeText(context, R.string.clock_tap_action_alarm_notification, Toast.LENGTH_LONG).show();
        });

        // Below KITKAT the alarm option cannot be chosen; updateUI also resets a stored 2 to 0 on
        // those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            radioButtonTapAlarm.setVisibility(View.GONE);



        // COLOR PICKER

        // THIS LISTENER ALLOWS THE ACTIVITY TO CALL THIS FRAGMENT WHEN A COLOR VALUE HAS BEEN SELECTED
        // Registers this fragment so the activity can call onColorPicked once a colour has been
        // picked. Without it the swatches would keep the old colour until the screen is rebuilt.
        if (activityMain != null)
            activityMain.setFragmentClockListener(this);


        // Create the view for the ClockFragment.
        return clockFragmentLayout;
    }


    // HELPER FUNCTIONS
    private void updateAllWidgets () {

        if (activityMain != null)
            activityMain.updateWidgetsAndPreview();
    }


    /**
     * Reads each colour key with the same default its picker call passes, so a swatch and the
     * picker agree before anything is stored; called from updateUI and from onColorPicked.
     */
    private void updateColorSwatches () {

        // Show the currently selected color on the color button
        textViewFillColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_fill_color", Color.BLUE)), null);

        // Show the currently selected color on the color button
        textViewOverlayColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_overlay_color", Color.BLACK)), null);

        // Show the currently selected color on the color button
        textViewOutlineColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_outline_color", Color.WHITE)), null);

        // Show the currently selected color on the color button
        textViewShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_shadow_color", Color.BLACK)), null);

        // Show the currently selected color on the color button
        textViewDateColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_date_color", Color.WHITE)), null);
    }


    /**
     * Returns null when the swatch resource cannot be loaded;
     * setCompoundDrawablesWithIntrinsicBounds accepts null, so the button then just shows no end
     * drawable.
     */
    @Nullable
    private Drawable getTintedDrawable(@ColorInt int color) {

        // The drawable is loaded on every call and mutated before it is tinted, so each colour
        // button gets its own tint from the current stored value instead of sharing the last one.
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.color_swatch);

        if (drawable == null)
            return null;

        // MULTIPLY scales each swatch channel by the chosen colour, so where the swatch is white
        // the result is the chosen colour itself, e.g. white times pure red gives red, while black
        // pixels stay black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // Android 10+ (API 29+): Use the modern BlendModeColorFilter
            drawable.mutate().setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));

        else
            //noinspection deprecation
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        return drawable;
    }

    /**
     * Copies every stored value onto the controls, falling back to defaults for missing keys, then
     * refreshes the swatches and redraws the widgets; used on first display and after each preset.
     */
    private void updateUI () {

        // Fill
        boolean fillEnabled = pref.getBoolean("clock_fill", true);
        // If the stored value differs from the current state, setChecked fires the switch
        // listener, which rewrites the same key, sets the container and redraws; the next line
        // sets the container again either way.
        switchFill.setChecked(fillEnabled);
        containerFill.setVisibility(fillEnabled ? View.VISIBLE : View.GONE);

        int currentFillType = pref.getInt("clock_fill_type", 2);
        // Both radio buttons are set explicitly, so for a value of 1 or 2 exactly one is checked;
        // any other stored value checks neither and hides both the colour button and the texture
        // grid.
        radioButtonFillColor.setChecked(currentFillType == 1);
        radioButtonFillTexture.setChecked(currentFillType == 2);
        textViewFillColor.setVisibility(currentFillType == 1 ? View.VISIBLE : View.GONE);
        containerFillTexture.setVisibility(currentFillType == 2 ? View.VISIBLE : View.GONE);

        int currentFillOpacity = pref.getInt("clock_fill_opacity", 4);
        // Reported to the listener with fromUser false, so the sync does not write or redraw.
        seekBarFillOpacity.setProgress(currentFillOpacity);


        // Overlay
        boolean overlayEnabled = pref.getBoolean("clock_overlay", true);
        switchOverlay.setChecked(overlayEnabled);
        containerOverlay.setVisibility(overlayEnabled ? View.VISIBLE : View.GONE);

        int currentOverlayType = pref.getInt("clock_overlay_type", 2);
        radioButtonOverlayBevel.setChecked(currentOverlayType == 1);
        radioButtonOverlayFold.setChecked(currentOverlayType == 2);
        // The overlay colour button is shown only for the fold type, 2; bevel, 1, hides it.
        textViewOverlayColor.setVisibility(currentOverlayType == 2 ? View.VISIBLE : View.GONE);

        int currentOverlayOpacity = pref.getInt("clock_overlay_opacity", 4);
        seekBarOverlayOpacity.setProgress(currentOverlayOpacity);


        // Outline
        boolean outlineEnabled = pref.getBoolean("clock_outline", true);
        switchOutline.setChecked(outlineEnabled);
        containerOutline.setVisibility(outlineEnabled ? View.VISIBLE : View.GONE);

        int currentOutlineOpacity = pref.getInt("clock_outline_opacity", 4);
        seekBarOutlineOpacity.setProgress(currentOutlineOpacity);


        //Date
        boolean dateEnabled = pref.getBoolean("clock_date", true);
        switchDate.setChecked(dateEnabled);
        containerDate.setVisibility(dateEnabled ? View.VISIBLE : View.GONE);

        int currentDateOrder = pref.getInt("clock_date_order", 0);
        radioButtonDateOrderDMY.setChecked(currentDateOrder == 0);
        radioButtonDateOrderMDY.setChecked(currentDateOrder == 1);
        radioButtonDateOrderYMD.setChecked(currentDateOrder == 2);

        // Defaults to the long day-of-week form when no value is stored.
        int currentDateDayOfWeek = pref.getInt("clock_date_day_of_week", 2);
        radioButtonDateDayOfWeekLong.setChecked(currentDateDayOfWeek == 2);
        radioButtonDateDayOfWeekShort.setChecked(currentDateDayOfWeek == 1);
        radioButtonDateDayOfWeekOff.setChecked(currentDateDayOfWeek == 0);

        int currentDateMonth = pref.getInt("clock_date_month", 0);
        radioButtonDateMonthLong.setChecked(currentDateMonth == 1);
        radioButtonDateMonthShort.setChecked(currentDateMonth == 0);

        // Defaults to the short year form when no value is stored.
        int currentDateYear = pref.getInt("clock_date_year", 1);
        radioButtonDateYearLong.setChecked(currentDateYear == 2);
        radioButtonDateYearShort.setChecked(currentDateYear == 1);
        radioButtonDateYearOff.setChecked(currentDateYear == 0);

        int currentDateFontScale = pref.getInt("clock_date_font_scale", 4);
        seekBarDateFontScale.setProgress(currentDateFontScale);


        // Shadow
        boolean shadowEnabled = pref.getBoolean("clock_shadow", true);
        switchShadow.setChecked(shadowEnabled);
        containerShadow.setVisibility(shadowEnabled ? View.VISIBLE : View.GONE);

        int shadowBlurRadius = pref.getInt("clock_shadow_blur", 4);
        seekBarShadowBlurRadius.setProgress(shadowBlurRadius);

        int shadowOpacity = pref.getInt("clock_shadow_opacity", 4);
        seekBarShadowOpacity.setProgress(shadowOpacity);

        int shadowDirection = pref.getInt("clock_shadow_direction", 5);
        seekBarShadowDirection.setProgress(shadowDirection);

        int shadowDistance = pref.getInt("clock_shadow_distance", 2);
        seekBarShadowDistance.setProgress(shadowDistance);


        // 24 HOUR

        boolean use24Hour = pref.getBoolean("clock_24_hour", false);
        switchClock24Hour.setChecked(use24Hour);


        // TAP ACTION

        int currentTapAction = pref.getInt("clock_tap_action", 1);

        // Guards against a stored alarm action on a version where that option is hidden: the value
        // is changed to none and written back, so the widgets see the same value as the radio
        // buttons.
        if (currentTapAction == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // SET TAP ACTION TO NONE IF THEY'RE USING < API 19 AND SOMEHOW THE ALARM OPTION WAS SET

            currentTapAction = 0;

            pref.edit().putInt("clock_tap_action", currentTapAction).apply();
        }

        radioButtonTapNone.setChecked(currentTapAction == 0);
        radioButtonTapApp.setChecked(currentTapAction == 1);
        radioButtonTapAlarm.setChecked(currentTapAction == 2);


        // COLOR PICKER

        updateColorSwatches();


        // Called even when no switch changed state, so the widgets always get redrawn from the
        // stored values after a sync.
        updateAllWidgets();
    }


    /**
     * Only forwards the request. The activity stores the picked colour under colorName and then
     * calls onColorPicked. currentValue is the colour used when nothing has been stored yet.
     */
    private void popUpColorPicker(String colorName, int currentValue, int colorNameID) {

        if (activityMain != null)
            activityMain.getColorFromPopupColorPicker(colorName, currentValue, colorNameID);
    }


    /**
     * Color.rgb sets alpha to fully opaque, so random colours are never transparent; transparency
     * comes only from the separate opacity keys.
     */
    private int randomColor() {
        return Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
    }

    // IMPLEMENT THE COLOR SELECTED EVENT FROM POPUP COLOR PICKER
    @Override
    public void onColorPicked() {
        // Called by ActivityMain after it has stored the picked colour, so the swatches read the
        // new value straight from the preferences.
        updateColorSwatches();
    }


    private void log(String message) { // DEBUG LOG MESSAGES

        // Every message carries the tag IRMA and the prefix [FCLOCK], so this fragment's entries
        // can be filtered from the rest of the log.
        Log.d("IRMA", "[FCLOCK] " + message);
    }
}
