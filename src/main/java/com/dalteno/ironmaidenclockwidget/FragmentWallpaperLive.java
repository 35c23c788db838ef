/*
 * Lets the user pick and tune the app's animated wallpapers, and lets them unlock an extended mode
 * for one of them by watching a rewarded ad. onAttach opens the preferences and starts a
 * 1.5-second poll. onCreateView binds every control and starts the ad loads, and onViewCreated
 * then copies stored values into the controls. Each step depends on the one before it, so updateUI
 * and updateAcesHighUI return early until pref is set and inflatedUI is true. Tapping a preview
 * image opens the system wallpaper chooser, and its result sends a settings notification, shows
 * any loaded interstitial and refreshes the preview.
 */
package com.dalteno.ironmaidenclockwidget;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Settings screen for the animated wallpapers. Each control saves its value to pref when the user
 * lets go and then calls notifySettingsChange. updateUI reads the same keys back with the
 * defaults the wallpaper engines use.
 */
public class FragmentWallpaperLive extends Fragment {
    /**
     * Set in onAttach; setLiveWallpaper uses it for the package name when it builds component
     * names.
     */
    Context context;
    /**
     * Null until onAttach opens the fixed-name preferences file; updateUI checks it so it never
     * reads before attachment.
     */
    SharedPreferences pref;
    /**
     * Decides whether extended mode is active; updateAcesHighUI reads it and the reward callback
     * writes to it.
     */
    private AcesHighHelper acesHighHelper;
    /**
     * Used only by setLiveWallpaper, to check that some activity can handle the chooser intent
     * before launching it.
     */
    PackageManager packageManager;

    /**
     * Each bar is bound in onCreateView and filled from pref by updateUI, and it writes its own
     * key only when a drag ends, so progress set in code never writes back.
     */
    private SeekBar seekBarPieceOfMindSpeed,
            seekBarSeventhSonFlameSpeed,
            seekBarSeventhSonFlameColor,
            seekBarFearOfTheDarkMotion,
            seekBarFearOfTheDarkSpeed,
            seekBarAcesHighPilotingSkill,
            seekBarAcesHighOtherPlane,
            seekBarPowerslaveLightningCount,
            seekBarPowerslaveLightningLength,
            seekBarTrooperFire,
            seekBarKeepAlive,
            seekBarLogoMotionSpeed;
    /**
     * Unlike the seek bars, these write on every checked change, including changes caused by
     * setChecked in updateUI; such a write stores the value just read and sends one more
     * notification.
     */
    private SwitchCompat switchBookOfSoulsAggressiveMode, switchResolutionHigh, switchShowPaused, switchSmoothEdges;
    /**
     * Shown only while extended mode is inactive.
     */
    private LinearLayout containerAcesHighExtendedMode;
    /**
     * Enabled only while extended mode is inactive, so the reward can't be claimed again while the
     * mode holds.
     */
    private Button buttonAcesHighWatchRewardedAd;

    /**
     * Set true as the last step of onCreateView; it guards the UI updates, above all the poll
     * started in onAttach, against touching views before they are bound.
     */
    private boolean inflatedUI = false;
    private TextView textViewAcesHighExtendedModeStatusInactive, textViewKeepAlive, textViewAcesHighExtendedModeStatusActive;
    /**
     * Labels indexed by keep-alive progress; the bar's range must stay within the array's indices,
     * because updateUI and the progress listener both index it directly.
     */
    private String[] keepAliveStrings;

    /**
     * Runs the poll in runnableUpdateUIAcesHigh; onDestroy removes its callback.
     */
    private final Handler handlerAcesHighUpdateUI = new Handler();

    // rewarded & interstitial
    private final Handler adLoadHandler = new Handler();
    /**
     * Counts consecutive interstitial load failures; each successful load resets it to 0.
     */
    private int adLoadFailCounter = 0;
    /**
     * Built once per onCreateView and reused for every rewarded load; the interstitial and native
     * loads build their own requests.
     */
    private AdRequest adRequest;
    /**
     * Null when no rewarded ad is ready; showRewardedVideo returns without showing anything while
     * it is null.
     */
    private RewardedAd mRewardedAd;
    /**
     * True only while a rewarded load is in flight; the dialog's yes button checks it to avoid
     * showing during a load.
     */
    private boolean isLoading;
    /**
     * Cleared as soon as an ad is shown, so the same ad is never shown twice; the chooser-result
     * callback shows it only when it is non-null.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        pref = context.getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);
        acesHighHelper = new AcesHighHelper(context);
        // Starts the self-posting poll; its first runs happen before the view exists and stop at
        // the inflatedUI check.
        runnableUpdateUIAcesHigh.run();

        packageManager = context.getPackageManager();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound every control, so updateUI's guard passes here.
        updateUI();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_wallpaper_live, container, false);

        // Ad loads, dialogs and the wallpaper preview refresh all use this reference.
        activityMain = (ActivityMain) getActivity();

        // ad
        adRequest = new AdRequest.Builder().build();
        // Requested each time the view is created; loadRewardedAd sends no request when an ad is
        // already held.
        loadRewardedAd();
        // Unlike the rewarded load, this drops any interstitial already loaded and starts a new
        // load.
        initializeInterstitialAd();

        if (activityMain != null) {
            // A native ad is requested only when the activity reference is non-null; when it
            // loads, it fills the template view inside this fragment's layout.
            AdLoader adLoader = new AdLoader.Builder(activityMain, "YOUR_NATIVE_AD_UNIT_ID")
                    .forNativeAd(ad -> {
                        d("Native ad is loaded.");

                        // Show the ad.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activityMain.isDestroyed()) {
                            ad.destroy();
                        } else {
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                            TemplateView template = view.findViewById(R.id.my_template_2);
                            template.setStyles(styles);
                            template.setNativeAd(ad);
                            template.setVisibility(View.VISIBLE);
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }

        // Each preview image passes a class-name suffix, which setLiveWallpaper appends to the
        // package name.
        view.findViewById(R.id.imageViewPieceOfMind).setOnClickListener(v -> {
            setLiveWallpaper(".AniEddiePieceOfMind");
        });
        seekBarPieceOfMindSpeed = view.findViewById(R.id.seekBarPieceOfMindSpeed);
        seekBarPieceOfMindSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Written only on release, so one drag causes one write and one notification
                // rather than one per progress step.
                pref.edit().putInt("ani_piece_of_mind_speed", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        view.findViewById(R.id.imageViewFearOfTheDark).setOnClickListener(v -> {
            setLiveWallpaper(".AniEddieFearOfTheDark");
        });
        seekBarFearOfTheDarkMotion = view.findViewById(R.id.seekBarFearOfTheDarkMovement);
        seekBarFearOfTheDarkMotion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_fear_of_the_dark_motion", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });
        seekBarFearOfTheDarkSpeed = view.findViewById(R.id.seekBarFearOfTheDarkSpeed);
        seekBarFearOfTheDarkSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_fear_of_the_dark_speed", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        view.findViewById(R.id.imageViewLogo).setOnClickListener(v -> {
            setLiveWallpaper(".AniLogo");
        });
        seekBarLogoMotionSpeed = view.findViewById(R.id.seekBarLogoMotionSpeed);
        seekBarLogoMotionSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_logo_motion_speed", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        view.findViewById(R.id.imageViewBookOfSouls).setOnClickListener(v -> {
            setLiveWallpaper(".AniEddieBookOfSouls");
        });
        switchBookOfSoulsAggressiveMode = view.findViewById(R.id.switchBookOfSoulsAggressiveMode);
        switchBookOfSoulsAggressiveMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Toggles write at once; there is no drag to wait for.
            pref.edit().putBoolean("ani_book_of_souls_aggressive_mode", isChecked).apply();
            notifySettingsChange();
        });

        view.findViewById(R.id.imageViewAcesHigh).setOnClickListener(v -> {
            setLiveWallpaper(".AniEddieAcesHigh");
        });
        seekBarAcesHighPilotingSkill = view.findViewById(R.id.seekbarAcesHighPilotingSkill);
        seekBarAcesHighPilotingSkill.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_aces_high_piloting_skill", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });
        seekBarAcesHighOtherPlane = view.findViewById(R.id.seekbarAcesHighOtherPlane);
        seekBarAcesHighOtherPlane.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_aces_high_other_plane", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });
        textViewAcesHighExtendedModeStatusInactive = view.findViewById(R.id.textViewAcesHighExtendedModeStatusInactive);
        textViewAcesHighExtendedModeStatusActive = view.findViewById(R.id.textViewAcesHighExtendedModeStatusActive);
        containerAcesHighExtendedMode = view.findViewById(R.id.containerAcesHighExtendedMode);
        buttonAcesHighWatchRewardedAd = view.findViewById(R.id.buttonAcesHighWatchRewardedAd);
        // updateAcesHighUI enables this button only while extended mode is inactive.
        buttonAcesHighWatchRewardedAd.setOnClickListener(v -> {
            d("ininin");

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityMain);
            alertDialog.setCancelable(true).setMessage(R.string.ani_aces_high_extended_mode_dialog_message)
                    .setPositiveButton(R.string.generic_yes, (dialog, which) -> {
                d("yes");

                if (getActivity() != null) {
                    // While a load is still running the tap is only logged, and the user has to
                    // confirm again later.
                    if (!isLoading) {
                        // Shows nothing when the last load failed, because mRewardedAd stays null
                        // and no new load starts until an ad is dismissed or the view is created
                        // again.
                        showRewardedVideo();
                    } else {
                        d("masih loading..");
                    }
                } else {
                    d("tidak ketemu activity");
                }
            }).setNegativeButton(R.string.generic_no, (dialog, which) -> {
                // do nothing
            }).show();
        });

        view.findViewById(R.id.imageViewSeventhSon).setOnClickListener(v -> {
            setLiveWallpaper(".AniEddieSeventhSon");
        });
        seekBarSeventhSonFlameSpeed = view.findViewById(R.id.seekbarSeventhSonFlameSpeed);
        seekBarSeventhSonFlameSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_seventh_son_flame_speed", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });
        seekBarSeventhSonFlameColor = view.findViewById(R.id.seekbarSeventhSonFlameColor);
        seekBarSeventhSonFlameColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_seventh_son_flame_color", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        view.findViewById(R.id.imageViewPowerslave).setOnClickListener(v -> {
            setLiveWallpaper(".AniEddiePowerslave");
        });
        seekBarPowerslaveLightningCount = view.findViewById(R.id.seekbarPowerslaveLightningCount);
        seekBarPowerslaveLightningCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_power_slave_lightning_count", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });
        seekBarPowerslaveLightningLength = view.findViewById(R.id.seekbarPowerslaveLightningLength);
        seekBarPowerslaveLightningLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_power_slave_lightning_length", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        view.findViewById(R.id.imageViewTheTrooper).setOnClickListener(v -> {
            setLiveWallpaper(".AniEddieTrooper");
        });
        seekBarTrooperFire = view.findViewById(R.id.seekbarTrooperFire);
        seekBarTrooperFire.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_trooper_fire", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        switchResolutionHigh = view.findViewById(R.id.switchResolutionHigh);
        switchResolutionHigh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Stored as the int 1 or 0, not a boolean; updateUI compares against 1 when reading it
            // back, so the key must stay an int on both sides.
            pref.edit().putInt("ani_global_resolution", isChecked ? 1 : 0).apply();
            notifySettingsChange();
        });
        switchSmoothEdges = view.findViewById(R.id.switchSmoothEdges);
        switchSmoothEdges.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("ani_global_smooth_edges", isChecked).apply();
            notifySettingsChange();
        });
        keepAliveStrings = getResources().getStringArray(R.array.ani_global_keep_alive_strings);
        textViewKeepAlive = view.findViewById(R.id.textViewKeepAlive);
        seekBarKeepAlive = view.findViewById(R.id.seekBarKeepAlive);
        seekBarKeepAlive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the label here, because updateUI calls setProgress, which
                // also fires this listener with fromUser false, and then sets the text itself.
                if (fromUser) {
                    textViewKeepAlive.setText(keepAliveStrings[progress]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_global_keep_alive", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });
        switchShowPaused = view.findViewById(R.id.switchShowPaused);
        switchShowPaused.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("ani_global_show_paused", isChecked).apply();
            notifySettingsChange();
        });

        inflatedUI = true;
        return view;
    }

    private void updateUI() {
        // pref is null before onAttach, and the controls are unbound until onCreateView finishes.
        if (pref == null || !inflatedUI) return;

        // pieceofmind
        seekBarPieceOfMindSpeed.setProgress(pref.getInt("ani_piece_of_mind_speed", AniEddiePieceOfMind.SPEED_DEFAULT));

        // fearofthedark
        seekBarFearOfTheDarkMotion.setProgress(pref.getInt("ani_fear_of_the_dark_motion", AniEddieFearOfTheDark.MOTION_DEFAULT));
        seekBarFearOfTheDarkSpeed.setProgress(pref.getInt("ani_fear_of_the_dark_speed", AniEddieFearOfTheDark.SPEED_DEFAULT));

        // logo
        seekBarLogoMotionSpeed.setProgress(pref.getInt("ani_logo_motion_speed", AniLogo.MOTION_SPEED_DEFAULT));

        // book of souls
        switchBookOfSoulsAggressiveMode.setChecked(pref.getBoolean("ani_book_of_souls_aggressive_mode", AniEddieBookOfSouls.AGGRESSIVE_MODE_DEFAULT));

        // aces high
        seekBarAcesHighPilotingSkill.setProgress(pref.getInt("ani_aces_high_piloting_skill", AniEddieAcesHigh.PILOTING_SKILL_DEFAULT));
        seekBarAcesHighOtherPlane.setProgress(pref.getInt("ani_aces_high_other_plane", AniEddieAcesHigh.OTHER_PLANE_DEFAULT));
        // Refreshes the extended-mode widgets at once instead of waiting up to 1.5 s for the next
        // poll.
        updateAcesHighUI();

        // seventh son
        seekBarSeventhSonFlameSpeed.setProgress(pref.getInt("ani_seventh_son_flame_speed", AniEddieSeventhSon.FLAME_SPEED_DEFAULT));
        seekBarSeventhSonFlameColor.setProgress(pref.getInt("ani_seventh_son_flame_color", AniEddieSeventhSon.FLAME_COLOR_DEFAULT));

        // powerslave
        seekBarPowerslaveLightningCount.setProgress(pref.getInt("ani_power_slave_lightning_count", AniEddiePowerslave.LIGHTNING_COUNT_DEFAULT));
        seekBarPowerslaveLightningLength.setProgress(pref.getInt("ani_power_slave_lightning_length", AniEddiePowerslave.LIGHTNING_LENGTH_DEFAULT));

        // the trooper
        seekBarTrooperFire.setProgress(pref.getInt("ani_trooper_fire", AniEddieTrooper.FIRE_DEFAULT));

        // global settings
        int keepAliveValue = pref.getInt("ani_global_keep_alive", 2);
        seekBarKeepAlive.setProgress(keepAliveValue);
        // Set here because the progress listener ignores changes that are not from the user.
        textViewKeepAlive.setText(keepAliveStrings[keepAliveValue]);
        // Any stored value other than 1 shows as off, and the default 0 leaves high resolution
        // off.
        switchResolutionHigh.setChecked(pref.getInt("ani_global_resolution", 0) == 1);
        switchSmoothEdges.setChecked(pref.getBoolean("ani_global_smooth_edges", false));
        // Showing while paused is on by default, unlike smooth edges.
        switchShowPaused.setChecked(pref.getBoolean("ani_global_show_paused", true));
    }

    private void updateAcesHighUI() {
        // Called from the poll, from updateUI and from the reward callback, so it must tolerate
        // running before the views exist.
        if (!inflatedUI) return;

        // Two states: when inactive, the button is enabled and the inactive text and the container
        // are shown; when active, all three are reversed.
        if (!acesHighHelper.isAcesHighInExtendedMode()) {
            buttonAcesHighWatchRewardedAd.setEnabled(true);

            textViewAcesHighExtendedModeStatusInactive.setVisibility(View.VISIBLE);
            textViewAcesHighExtendedModeStatusActive.setVisibility(View.GONE);

            containerAcesHighExtendedMode.setVisibility(View.VISIBLE);
        } else {
            buttonAcesHighWatchRewardedAd.setEnabled(false);
            textViewAcesHighExtendedModeStatusInactive.setVisibility(View.GONE);
            textViewAcesHighExtendedModeStatusActive.setVisibility(View.VISIBLE);

            containerAcesHighExtendedMode.setVisibility(View.GONE);
        }
    }

    private void notifySettingsChange() {
        // One hook shared by every control listener and by the wallpaper-chooser result.
        Constants.LiveWallpaperSettingsChanged();
    }

    /**
     * Re-posts itself every 1500 ms, so changes in the helper's state reach the screen without
     * user action; it runs from onAttach until onDestroy removes it.
     */
    private final Runnable runnableUpdateUIAcesHigh = new Runnable() {
        @Override
        public void run() {
            updateAcesHighUI();
            handlerAcesHighUpdateUI.postDelayed(runnableUpdateUIAcesHigh, 1500);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without these removals the handlers would keep re-posting, the UI poll forever and the
        // ad retries up to ten times, and hold a reference to this fragment.
        handlerAcesHighUpdateUI.removeCallbacks(runnableUpdateUIAcesHigh);
        adLoadHandler.removeCallbacksAndMessages(null);
    }

    ActivityMain activityMain;

    private void setLiveWallpaper(String classname) {
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        // For example, the package com.dalteno.ironmaidenclockwidget plus ".AniLogo" gives
        // com.dalteno.ironmaidenclockwidget.AniLogo as the wallpaper service class.
        ComponentName componentName = new ComponentName(packageName, packageName + classname);

        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
        // If no activity handles the chooser intent, the tap does nothing instead of the launch
        // failing for lack of a handler.
        if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            activityResultLauncher.launch(intent);
        }
    }

    /**
     * Registered in a field initializer so it exists before the fragment is created, as the
     * activity-result API requires.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Runs for any result code, whether or not the user applied the wallpaper.
                notifySettingsChange();

                // Shown after returning from the chooser only when an ad is loaded; the ad's shown
                // callback then clears the reference.
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(activityMain);
                }

                // showing home screen preview
                if (activityMain != null) {
                    // Refreshes the activity's home screen preview so it reflects the wallpaper
                    // that may have just been set.
                    activityMain.updateWallpaperPreview();
                }
            });

    // interstitial ad handling

    /**
     * Prepare the Interstitial Ad Before Loading
     */
    private void initializeInterstitialAd() {
        d("Initializing interstitial Ad object..");
        // Clearing first means the chooser-result callback can't show an old ad while the new load
        // is pending.
        mInterstitialAd = null;
        InterstitialAd.load(activityMain, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;

                        // reset fail counter back to zero, this is a must for reloading purpose
                        adLoadFailCounter = 0;

                        d("Interstitial Ad is loaded");
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Each dismissal or failed show starts a fresh load, so an ad can
                                // be ready for the next return from the chooser.
                                initializeInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // A failed show also loads a new ad rather than retrying the old
                                // one.
                                initializeInterstitialAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                mInterstitialAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        d("Interstitial Ad failed to load. Reason: " + loadAdError.getMessage());

                        // Trace: the counter starts at 0, and failures 1 through 10 each schedule
                        // a retry 45 s later; the 11th failure stops retrying, and any success
                        // resets the cycle.
                        adLoadFailCounter++;

                        if (adLoadFailCounter <= 10) {
                            reloadAd();
                        } else {
                            // After retries stop, no interstitial is shown until
                            // initializeInterstitialAd is called again from onCreateView.
                            mInterstitialAd = null;
                        }
                    }
                });
    }

    void reloadAd() {
        // The retry waits 45 seconds and is posted on adLoadHandler, so onDestroy can cancel any
        // retry still pending.
        adLoadHandler.postDelayed(this::initializeInterstitialAd, 45 * 1000);
    }

    // Rewarded ad handling

    private void showRewardedVideo() {
        if (mRewardedAd == null) {
            d("The rewarded ad wasn't ready yet.");
            return;
        }

        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                d("rewarded ad show full screen content");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A failed show clears the ad but, unlike a dismissal, starts no new load.
                mRewardedAd = null;
                d("rewarded ad failed to show full screen content");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Dismissal clears the used ad so that loadRewardedAd's null check lets the next
                // load go out.
                mRewardedAd = null;
                d("rewarded ad dismissed full screen content");
                loadRewardedAd();
            }
        });

        mRewardedAd.show(activityMain, rewardItem -> {
            d("Reward earned.");

            // The reward records the activation day first, so the UI refresh that follows reads
            // the new state and hides the offer at once.
            acesHighHelper.saveExtendedModeActivationDay();
            updateAcesHighUI();
        });
    }

    private void loadRewardedAd() {
        d("loading rewarded ad..");
        // Skips when an ad is already held, so creating the view again doesn't replace a ready ad;
        // isLoading is set only when a request actually goes out.
        if (mRewardedAd == null) {
            isLoading = true;
            RewardedAd.load(activityMain, "YOUR_REWARDED_AD_UNIT_ID", adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            d("rewarded ad load error: " + loadAdError.getMessage());
                            mRewardedAd = null;
                            // A failure is not retried; the next attempt comes only from a later
                            // onCreateView or a dismissal.
                            isLoading = false;
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            mRewardedAd = rewardedAd;
                            d("rewarded ad loaded");
                            isLoading = false;
                        }
                    });
        }
    }

    // debug log
    private void d(String message) {
        // Every debug message shares one tag and a fixed prefix, so this fragment's lines can be
        // filtered together.
        Log.d("IRMA", "[FLVE] " + message);
    }
}
