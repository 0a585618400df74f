/*
 * Runs an audio list screen: a RecyclerView of tracks with a control bar, where playback goes
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * is either built from resource arrays in onCreate or, when expandable, obtained from
 * Audio530580_PlaylistManager, which gets LOAD, EXPAND and SAVE commands by startService and
 * answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers; onStop saves the playlist, cancels PlaylistCacheTask, unbinds and
 * unregisters. Whichever comes last, the service connection or the playlist delivery, does the
 * reconciliation, auto-play and cache refresh. Controls send intents to AudioService, and
 * AudioServiceReceiver updates the seek bar, labels and buttons only when the service's playlist
 * isSame as this one.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

/**
 * Music player activity that shows a playlist in a RecyclerView,
 * with a music control bar for playback.
 */
public class Audio530580 extends com.fennelix.tahsin.quran.mp3.AndromoActivity
    implements android.view.View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
  private static boolean enabled = true;
  /**
   * Static, so one helper is shared by every instance of this activity; in the shown code it is
   * used only by isParentReachable.
   */
  private static com.fennelix.tahsin.quran.mp3.AndromoActivity.AppHelper themeHelper = new com.fennelix.tahsin.quran.mp3.AndromoActivity.AppHelper();
  // ID of the app title; -1 until looked up.
  int appTitleId = -1;
  // permissions
  private int permissionRequestCode = -1;
  /**
   * Track index waiting on a permission step, paired with permissionRequestCode; -1 means nothing
   * is pending, and both are reset together after a result, a cancel or a refusal.
   */
  private int pendingTrackIndex = -1;
  /**
   * These three codes do double duty: they are the runtime-permission request codes passed to
   * requestPermissions and the keys that onRequestPermissionsResult and setAsSoundWithPermission
   * map to sound types 1, 2 and 4.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
  /**
   * Activity-result code for the system write-settings screen; it is kept apart from 1 to 3 so
   * onActivityResult can tell the return from that screen apart from other results.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  private PlayerType playerType = PlayerType.STREAM;
  // A toast we can reuse
  private Toast toast = null;
  // optional color customization
  private int iconColor = -536870913; // color for music controls
  /**
   * Always overwritten in applyThemeColors, first with iconColor and then with the theme's tint
   * color when a toolbar theme resolves; used for the shuffle and repeat indicators when they are
   * off.
   */
  private int accentColor = -536870913; // color of shuffle/repeat when off
  private int toolbarColor; // toolbar swatch color
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
   * instance state, and comparing it with the no_track string decides whether the title may be
   * replaced or cleared.
   */
  private String statusText;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
   * soon as bindService is called; onStop unbinds when either is set, so a bind that has not
   * connected yet is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private android.content.ServiceConnection playbackConnection = new android.content.ServiceConnection() {
    @Override
    public void onServiceConnected(android.content.ComponentName className,
                                   android.os.IBinder service) {
      android.os.IBinder binder = service;
      // The binder is the in-process LocalBinder, so the AudioService instance is read straight
      // from its service reference instead of going through IPC.
      audioService = (com.fennelix.tahsin.quran.mp3.AudioService) ((com.fennelix.tahsin.quran.mp3.LocalBinder) binder).service.get();
      serviceBound = true;

      // The UI is refreshed before the blink check below so the seek bar, labels and buttons
      // already reflect the service when blinking starts.
      updatePlaybackUi();

      // if we're already playing this playlist and it is paused, blink the current time label
      if (audioService != null && isCurrentPlaylistPlaying()) {
        com.fennelix.tahsin.quran.mp3.AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == com.fennelix.tahsin.quran.mp3.AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) {
            progressBlinker.start();
          }
        }
      }

      // The playlist can still be null here when the playlist manager has not delivered yet; in
      // that case PlaylistManagerReceiver does this reconciliation later through
      // syncServicePlaylist.
      if (playlist != null && audioService != null) {
        // Check the playlist held by the audio service.
        com.fennelix.tahsin.quran.mp3.Playlist playlistFromManager = audioService.getPlaylist();
        if (playlistFromManager != null && playlistFromManager.size() != 0) {
          // When both describe the same playlist, the activity adopts the service's instance, so
          // the current index and state it shows are those of what is actually playing, and the
          // adapter is pointed at that same object.
          boolean identical = playlist.isSame(playlistFromManager);
          if (identical) {
            // same playlist: use the service's copy
            playlist = playlistFromManager;
            // The service's playTrack field and autoplay flag are reset here, as on every
            // hand-over or adoption of a playlist in this class.
            audioService.playTrack = 0;
            audioService.setAutoPlay(false);

            com.fennelix.tahsin.quran.mp3.AudioListAdapter adapter = (com.fennelix.tahsin.quran.mp3.AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlistFromManager);
            }
          }
        } else {
          // The service has no playlist yet, so give it ours.
          audioService.setPlaylist(playlist);
          audioService.playTrack = 0;
          audioService.setAutoPlay(false);
        }

        // start playback of selected track if requested: if nothing is playing, or if another
        // playlist is paused
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // show saved shuffle/repeat settings
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(android.content.ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy, and code
      // that tests audioService for null still sees it.
      serviceBound = false;
    }
  };

  // Audio cache service
  private com.fennelix.tahsin.quran.mp3.CacheApi downloadTask;
  private com.fennelix.tahsin.quran.mp3.AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
    @Override
    public void onServiceConnected(android.content.ComponentName className,
                                   android.os.IBinder service) {
      android.os.IBinder binder = service;
      // Same in-process LocalBinder pattern as the playback connection.
      audioCacheService = (com.fennelix.tahsin.quran.mp3.AudioCacheService) ((com.fennelix.tahsin.quran.mp3.LocalBinder) binder).service.get();
      cacheServiceBound = true;
      // The cache file is selected first, then mergeAndDelete is called with this activity's own
      // file name; the cache task starts only after both calls, so it reads the entries that
      // result.
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio530580_cache.dat");
      // Does nothing until a playlist exists; if the playlist arrives later,
      // PlaylistManagerReceiver starts the task again.
      startPlaylistCacheTask();
    }

    @Override
    public void onServiceDisconnected(android.content.ComponentName className) {
      // downloadTask is dropped with the connection; audioCacheService is not cleared here but in
      // onStop.
      cacheServiceBound = false;
      downloadTask = null;
    }
  };

  private com.fennelix.tahsin.quran.mp3.AudioService audioService;
  private com.fennelix.tahsin.quran.mp3.Playlist playlist;

  // UI
  protected android.support.v7.widget.RecyclerView recyclerView;
  protected android.support.v7.widget.LinearLayoutManager layoutManager;
  private android.widget.SeekBar seekBar;
  private android.widget.TextView currentTimeView;
  private android.widget.TextView totalTimeView;
  private android.widget.TextView trackTitleView;
  private android.widget.ImageButton playButton;
  private android.widget.ImageButton pauseButton;

  /**
   * Each run flips the current-time label's visibility; it is started when playback is paused and
   * stopped through showCurrentTimeLabel, which also forces the label visible again.
   */
  private com.fennelix.tahsin.quran.mp3.BlinkController progressBlinker = new com.fennelix.tahsin.quran.mp3.BlinkController(new Runnable() {
    @Override
    public void run() {
      // toggle visibility of current time textview
      if (currentTimeView != null) {
        // blinkVisible is read before it flips, so with its initial false the first tick hides the
        // label and the next one shows it.
        currentTimeView.setVisibility((blinkVisible) ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so every Runnable posted to it runs on the UI
   * thread, which the track info callbacks rely on.
   */
  private final android.os.Handler handler = new android.os.Handler();
  private boolean autoPlayPending;
  private boolean retainingConfig;
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means no auto-play request.
   */
  private int autoPlayTrack = -1;

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio530580_activity_title);

    // Include the music control bar
    android.view.ViewStub musicControlsStub = (android.view.ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(android.view.ViewStub.NO_ID);
      android.view.View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(android.view.View.GONE);
      }
    }

    // Set up onClick listeners for controls
    if (playButton == null) {
      playButton = (android.widget.ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    android.widget.ImageButton imageButton;
    imageButton = (android.widget.ImageButton)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (android.widget.ImageButton)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    android.widget.ImageButton shuffleIndicator = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    android.widget.ImageButton repeatIndicator = (android.widget.ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // Set up the recycler view
    recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
    // The list is given fixed size and a vertical LinearLayoutManager; savePlaybackState and
    // updateAdapter use this manager to save and restore the scroll position.
    recyclerView.setHasFixedSize(true);
    layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // get the appTitleId.
    if (appTitleId == -1) {
      // The title id is looked up once; the share handlers later turn it into the station name for
      // fallback text.
      appTitleId = ThemeHelper.getStationId(this);
    }

    // Becomes true when a track-info lookup was running before the activity was recreated; it
    // forces the saved playlist to be reloaded with a max age of 0.
    boolean gettingTrackInfo = false;

    // initialize from saved instance state
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key is the same as the one written in onSaveInstanceState; the value is later compared
      // with stream URLs in isNewTrackHtml.
      lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
      // A restored item means the progress dialog for a track-info lookup was up, so
      // onPrepareDialog can start the lookup again for this same item.
      trackInfoItem = (com.fennelix.tahsin.quran.mp3.AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restoring the status text keeps any message, such as a playback error, on the title after
      // recreation instead of resetting it to the no-track text.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Restores a refresh that was waiting for the refresh menu item; onCreateOptionsMenu starts
      // the progress once that item exists.
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    android.content.Intent intent = getIntent();
    if (intent != null) {
      // a track number in the intent is played once the activity is set up
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      // The notification flag is read but its value is not kept.
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // It's okay to start PlaylistManager commands here, but we can't do anything
    // else with the playlist until it's finished, which we handle in the
    // PlaylistManager broadcast receiver.
    if (!Audio530580_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = (Playlist.isExpandable(this, R.array.Audio530580_track_types, R.array.Audio530580_track_files));
      if (playlistExpandable) {
        // Send a "load" command to see if there is a saved playlist already
        // available or if we need to expand the manifest.
        refreshNeeded = true;
        // The max age is 0 when a track-info dialog is showing or pending, so a fresh load is
        // forced; otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, a saved playlist of up to a
        // day, is accepted.
        long ageInMilliseconds = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000L;
        startPlaylistLoad(ageInMilliseconds);
      } else {
        // if manifest is not expandable, create the playlist now
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same playlist key, source and id are used in expandPlaylist, so both paths build
        // playlists with the same identity fields.
        builder.playlistKey = "Audio530580/playlist_969675_622955_530580";
        builder = builder.fromResources(this,
            R.array.Audio530580_track_files,
            R.array.Audio530580_track_titles,
            R.array.Audio530580_track_descriptions,
            R.array.Audio530580_track_types);
        builder.source = (com.fennelix.tahsin.quran.mp3.Playlist.PlaylistSource.AUTOMATIC);
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // Set the playlistId
        builder.playlistId = this.getClass().getName();

        playlist = builder.build();
        // Creates the adapter now, since the whole playlist is ready at once on this path.
        updateAdapter();
      }
    } else {
      // After recreation, the expandable and refresh flags already came from the bundle; they are
      // recomputed only on a fresh start.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio530580_track_types, R.array.Audio530580_track_files);
      }
      // If the service is already expanding, keep the refresh progress on the screen.
      if (Audio530580_PlaylistManager.isExpanding(this)) {
        // Called before the options menu exists, so this only sets refreshInProgress, and the
        // progress starts when onCreateOptionsMenu finds the refresh item.
        startRefreshProgress();
      }
    }

    // Volume keys control the music stream
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

    AdLoader.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

    // Save the display rotation
    android.view.Display display = ((android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // The display rotation at creation is stored in the rotation field.
      rotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the icon color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * primaryColor -1 means "derive from the toolbar theme"; any other value, such as the light
   * swatch from onToolbarSwatchReady, becomes the icon color directly. If it is -1 and no toolbar
   * theme resolves, iconColor keeps its earlier value.
   */
  private void applyThemeColors(int primaryColor) {
    // If the primary color is -1 ("default"), determine the icon color from the toolbar theme.
    if (primaryColor == -1) {
      int themeId = com.fennelix.tahsin.quran.mp3.ThemeUtils.resolveAttr(this, com.fennelix.tahsin.quran.mp3.R.attr.toolbar_theme);
      if (themeId != 0) {
        primaryColor = com.fennelix.tahsin.quran.mp3.ThemeUtils.getPrimaryColor(com.fennelix.tahsin.quran.mp3.ThemeUtils.resolveTheme(this, themeId));
        iconColor = primaryColor;
      }
    } else {
      iconColor = primaryColor;
    }
    // The accent starts equal to the icon color, so without a toolbar theme the indicators look
    // the same whether on or off.
    accentColor = iconColor;
    // Derive the accent color from the toolbar theme, if any.
    int themeId = com.fennelix.tahsin.quran.mp3.ThemeUtils.resolveAttr(this, com.fennelix.tahsin.quran.mp3.R.attr.toolbar_theme);
    if (themeId != 0) {
      accentColor = com.fennelix.tahsin.quran.mp3.ThemeUtils.getTintColor(com.fennelix.tahsin.quran.mp3.ThemeUtils.resolveTheme(this, themeId), iconColor);
    }

    // Apply theme selections

    // play button
    android.widget.ImageView playButton = (android.widget.ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    // pause button
    android.widget.ImageView pauseButton = (android.widget.ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    // track title
    android.widget.TextView trackTitle = (android.widget.TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(iconColor);
    }
    // current time
    android.widget.TextView currentTime = (android.widget.TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(iconColor);
    }
    // previous button
    android.widget.ImageView previousButton = (android.widget.ImageView)findViewById(R.id.prev);
    if (previousButton != null) {
      previousButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    // next button
    android.widget.ImageView nextButton = (android.widget.ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    // shuffle indicator
    android.widget.ImageView shuffleIndicator = (android.widget.ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      // The indicators get the accent tint here, and updateShuffleIndicator and
      // updateRepeatIndicator then set their tint per mode.
      shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    // repeat indicator
    android.widget.ImageView repeatIndicator = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    // total time
    android.widget.TextView totalTime = (android.widget.TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(iconColor);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Whether the parent screen can be reached is decided by the shared themeHelper with the fixed
    // "material" argument.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio530580_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public void onDelayedAdLoad() {
    // After the base class runs its delayed ad work, the content ad is loaded again into the same
    // layout used in onCreate.
    super.onDelayedAdLoad();

    AdLoader.loadContentAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchColorLight) {
    // A swatch of -1 leaves the control bar background alone; the light swatch is always passed
    // on, and when it is also -1, applyThemeColors falls back to the theme.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      android.widget.LinearLayout controls = (android.widget.LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(swatchColorLight);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onSaveInstanceState(android.os.Bundle outState) {
    // Every key written here must match the one read in onCreate; a renamed key silently restores
    // defaults.
    super.onSaveInstanceState(outState);

    // save current music state

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadStatusUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll position is read only while the info dialog is showing; otherwise no
    // TrackInfoScrollY is written and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null) {
      android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Save list position and playback state
    savePlaybackState();

    // retainingConfig is reset here after onRetainCustomNonConfigurationInstance set it.
    retainingConfig = false;
  }

  private boolean isCurrentPlaylistPlaying() {
    // Compares playlists only: it is true whenever the service holds a playlist that isSame as
    // this one, whatever the playback state, including stopped.
    return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
  }

  private void updatePlaybackUi() {
    // Update the UI. Hook up the seekbar, set the time label and duration.
    seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // When the service plays some other playlist, or none, the controls fall back to the idle
      // no-track state.
      if (audioService == null || !isCurrentPlaylistPlaying()) {
        disableSeekBar();
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The maximum is the track duration, so progress values share units with
          // getCurrentPosition and seekTo.
          seekBar.setMax(audioService.getDuration());

          // set the track title if it hasn't been set or if it's no longer set correctly,
          // otherwise leave it alone, which preserves any error string that might be present
          if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          int pos = audioService.getCurrentPosition();
          String currentTimeString;
          // -1 means the position is unknown, so the bar goes to 0 and the label shows 0:00.
          if (pos != -1) {
            seekBar.setProgress(pos);
            currentTimeString = com.fennelix.tahsin.quran.mp3.TimeFormatter.format(pos);
          } else {
            seekBar.setProgress(0);
            currentTimeString = "0:00";
          }
          setCurrentTimeText(currentTimeString);

          int dur = audioService.getDuration();
          if (dur != -1) {
            String durString = com.fennelix.tahsin.quran.mp3.TimeFormatter.format(dur);
            setTotalTimeText(durString);
          } else {
            setTotalTimeText("0:00");
          }

          // set up progress updater
          if (audioService.isPlaying()) {
            // Starts the once-a-second polling; progressUpdater reschedules itself for as long as
            // the service reports playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, so the setProgress calls from the updater and the position
            // broadcasts do not send the service back to where it already is.
            if (fromUser) {
              if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                String progressTime = com.fennelix.tahsin.quran.mp3.TimeFormatter.format(progress);
                setCurrentTimeText(progressTime);
              }
            }
          }

          @Override
          public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(android.widget.SeekBar seekbar) {
          }
        });

        // Buttons follow the service's playing state; updatePlayPauseButtons also checks that the
        // playlist is the service's.
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
      }
    }
  }

  /**
   * Puts the controls into the idle state: disabled bar at 0, play button, 0:00 labels, the
   * no-track title and a steady label, then redraws every row against that state.
   */
  private void disableSeekBar() {
    seekBar.setEnabled(false);
    seekBar.setProgress(0);
    // show the Play button
    updatePlayPauseButtons(false);

    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTrackTitle(getString(R.string.no_track));
    showCurrentTimeLabel();

    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private void savePlaybackState() {
    // The position in the playing list that the user wants to see.
    if (layoutManager != null) {
      // -1 comes back when no row is fully visible, for example in an empty list, and is stored as
      // 0 so restoring scrolls to the top.
      int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == -1) {
        listPosition = 0;
      }

      // getPreferences is the file private to this activity, separate from the shared file used
      // for shuffle and repeat.
      android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read from the podcast preferences on every start.
    playerType = com.fennelix.tahsin.quran.mp3.PodcastPreferences.getPlayerType(this);

    // if service is not running, start it. Either way, bind to it.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      android.content.Intent intent = new android.content.Intent("com.fennelix.tahsin.quran.mp3.audio.action.START", null, this, com.fennelix.tahsin.quran.mp3.AudioService.class);
      intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start and unbound on every stop, so the two calls stay
    // paired.
    bindService(new android.content.Intent(this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);

    // Each receiver is registered only when its field is null, and onStop unregisters it and
    // clears the field, so there is one registration per start and stop cycle.
    if (audioServiceReceiver == null) {
      android.content.IntentFilter filter = new android.content.IntentFilter("com.fennelix.tahsin.quran.mp3.broadcast.STATE_CHANGED");
      filter.addAction("com.fennelix.tahsin.quran.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fennelix.tahsin.quran.mp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.fennelix.tahsin.quran.mp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.fennelix.tahsin.quran.mp3.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      android.content.IntentFilter filter2 = new android.content.IntentFilter("com.fennelix.tahsin.quran.mp3.SetRingtoneService.RINGTONE_SET");
      filter2.addAction("com.fennelix.tahsin.quran.mp3.SetRingtoneService.ERROR");
      filter2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
      }
    }

    // Register the playlist loaded and expanded broadcast receivers
    if (playlistManagerReceiver == null) {
      // These five actions are the manager's replies to the LOAD, EXPAND and SAVE commands;
      // PlaylistManagerReceiver tells them apart by action.
      android.content.IntentFilter filter = new android.content.IntentFilter("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // audioService is not cleared in onStop, so after a restart this runs with the reference from
    // the previous binding until onServiceConnected refreshes the UI again.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist to the manager if it's expandable and if the manager isn't
    // already saving or expanding.
    if (playlistExpandable && !Audio530580_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancel the cache update task
    if (playlistCacheTask != null) {
      // cancel(true) interrupts the task, and doInBackground also checks isCancelled before each
      // track, so the scan stops early.
      playlistCacheTask.cancel(true);
      playlistCacheTask = null;
    }

    // Unbind from the audio service, also while the bind still waits for its connection
    if (serviceBound || serviceBindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // Unbinding does not trigger onServiceDisconnected, so the cache service reference is cleared
    // here by hand.
    unbindService(cacheConnection);
    audioCacheService = null;

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Both views are dropped so the next setTrackTitle and updatePlaybackUi look them up again.
    trackTitleView = null;
    seekBar = null;

    // clear UI
    stopRefreshProgress();
  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index is
   * valid, and that the track is not a live stream before starting SetRingtoneService; each
   * failure shows its own toast.
   */
  private void startSetRingtoneService(int trackIndex, int ringtoneType) {
    // check existence of external storage
    String state = android.os.Environment.getExternalStorageState();
    if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          // don't set ringtone if it's a stream
          boolean isLive = item.type.isLiveStream();
          if (isLive) {
            String soundType = getSoundTypeName(ringtoneType);
            String unableToSetLiveStream = getString(R.string.unable_to_set_live_stream, soundType);
            android.widget.Toast toast = android.widget.Toast.makeText(this, unableToSetLiveStream, android.widget.Toast.LENGTH_LONG);
            if (toast != null) {
              toast.show();
            }
            return;
          } else {
            // Only the ringtone (type 1) needs a phone radio. Example: on a device with no
            // telephony, type 2 or 4 starts the service, while type 1 shows the
            // unable_to_set_ringtone_on_wifi toast.
            if (hasTelephony() || ringtoneType != 1) {
              android.content.Intent intent = new android.content.Intent(this, com.fennelix.tahsin.quran.mp3.SetRingtoneService.class);
              intent.putExtra("com.fennelix.tahsin.quran.mp3.SetRingtoneService.AUDIO_ITEM", item);
              // The playlist's audio folder goes along with the item so the service can locate the
              // file.
              intent.putExtra("com.fennelix.tahsin.quran.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
              intent.putExtra("com.fennelix.tahsin.quran.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              android.widget.Toast toast = android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG);
              if (toast != null) {
                toast.show();
              }
            }
          }
        } else {
          android.widget.Toast toast = android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG);
          if (toast != null) {
            toast.show();
          }
        }
      } else {
        android.widget.Toast toast = android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG);
        if (toast != null) {
          toast.show();
        }
      }
    } else {
      String soundType = getSoundTypeName(ringtoneType);
      String unableToSetNoExternalSD = getString(R.string.unable_to_set_no_external_storage, soundType);
      android.widget.Toast toast = android.widget.Toast.makeText(this, unableToSetNoExternalSD, android.widget.Toast.LENGTH_LONG);
      if (toast != null) {
        toast.show();
      }
    }
  }

  // sound types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
  private String getSoundTypeName(int soundType) {
    // Maps the sound type to its label: 1 is ringtone, 2 notification sound, 4 alarm sound; any
    // other value throws, and every caller here passes only these three.
    int resId;
    switch (soundType) {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      case 4:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  private void startPlaylistLoad(long ageInMilliseconds) {
    // The filename and max age go to the manager with the LOAD action; the result comes back as a
    // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast handled by PlaylistManagerReceiver.
    android.content.Intent intent = new android.content.Intent("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.action.LOAD", null, this, Audio530580_PlaylistManager.class);
    intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", "Audio530580_playlist.json");
    intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
    startService(intent);
  }

  @Override
  public void onItemClick(int trackIndex) {
    // A negative index, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, is
    // ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
  }

  /**
   * The local current index is set first, so even with no service the list can mark the chosen
   * row; playback starts only when the adapter returns a track for that index and the service is
   * bound.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    com.fennelix.tahsin.quran.mp3.AudioListAdapter adapter = (com.fennelix.tahsin.quran.mp3.AudioListAdapter) recyclerView.getAdapter();
    com.fennelix.tahsin.quran.mp3.AudioItem track = (adapter != null) ? (com.fennelix.tahsin.quran.mp3.AudioItem) adapter.getItem(trackIndex) : null;
    if (track != null && audioService != null) {
      // The service keeps track of the current playlist, so give it ours before playing.
      audioService.setPlaylist(playlist);
      audioService.playTrack = 0;
      audioService.setAutoPlay(false);

      android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clear the trackTitle view, in case we were in a state of "error while playing"
      trackTitleView = null;

      // When not bound yet, the play intent doubles as the bind intent and the UI refresh waits
      // for onServiceConnected.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  // audioItem may be null.
  private String describeTrack(com.fennelix.tahsin.quran.mp3.AudioItem audioItem) {
    // Build a string description of the track. It will either have no extra info, or include the
    // metadata values in parentheses.
    String description = "";
    if (audioItem != null) {
      String audioItemTitle = audioItem.title;
      if ((audioItemTitle != null) && (audioItemTitle.length() > 0)) {
        String audioItemAlbum = audioItem.album;
        String audioItemArtist = audioItem.artist;
        String audioItemYear = audioItem.year;
        boolean hasMetadata = false;
        if ((audioItemAlbum != null) && (audioItemAlbum.length() > 0)) {
          hasMetadata = true;
        }
        if ((audioItemArtist != null) && (audioItemArtist.length() > 0)) {
          hasMetadata = true;
        }
        if ((audioItemYear != null) && (audioItemYear.length() > 0)) {
          hasMetadata = true;
        }
        if (hasMetadata) {
          // The first non-empty field among album, artist and year opens the parentheses without a
          // comma, and each later one is joined with ", ".
          audioItemTitle += " (";
          if ((audioItemAlbum != null) && (audioItemAlbum.length() > 0)) {
            audioItemTitle += audioItemAlbum;
            if ((audioItemArtist != null) && (audioItemArtist.length() > 0)) {
              audioItemTitle += ", " + audioItemArtist;
            }
            if ((audioItemYear != null) && (audioItemYear.length() > 0)) {
              audioItemTitle += ", " + audioItemYear;
            }
          } else if ((audioItemArtist != null) && (audioItemArtist.length() > 0)) {
            audioItemTitle += audioItemArtist;
            if ((audioItemYear != null) && (audioItemYear.length() > 0)) {
              audioItemTitle += ", " + audioItemYear;
            }
          } else if ((audioItemYear != null) && (audioItemYear.length() > 0)) {
            audioItemTitle += audioItemYear;
          }
          audioItemTitle += ")";
        }

        if (audioItem.hasUrl()) {
          if (audioItemTitle.length() > 0) {
            audioItemTitle += " ";
          }
          audioItemTitle += audioItem.url;
        }
        description = audioItemTitle;
      } else {
        String uri = audioItem.url;
        if ((uri != null) && (uri.length() > 0)) {
          description = audioItem.url;
        }
      }
    }
    // An empty description stays empty, so the caller can fall back to the app's title.
    String format = description.length() > 0 ? getString(R.string.listening_to, description) : "";
    return format;
  }

  @Override
  public void onCreateItemContextMenu(android.view.ContextMenu menu, int trackIndex) {
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        com.fennelix.tahsin.quran.mp3.AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
          menu.setHeaderTitle(track.title);
          menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, matching the check in
        // startSetRingtoneService.
        if (ringtoneMenuEnabled && hasTelephony()) {
          menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
          menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
          menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
          menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // Playback and cache entries for the row's state; their handlers act on these states.
        boolean current = audioService != null && playlist.isSame(audioService.getPlaylist())
            && playlist.isCurrentItem(trackIndex) && !audioService.isStopped();
        // Exactly one of pause, resume or play is added, chosen by whether the current row is
        // playing, paused, or neither.
        if (current && audioService.isPlaying()) {
          menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
        } else if (current && audioService.isPaused()) {
          menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
        } else {
          menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
        }
        // CacheItem.empty() stands in when there is no cache service or no track, so the progress
        // and state checks below still have an item to read.
        CacheItem cacheItem = audioCacheService != null && track != null ? audioCacheService.getItem(track.url) : CacheItem.empty();
        if (current) {
          menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
        }
        // Clearing the resume point is offered for the current row or for any row whose cache
        // entry has a saved progress above 0.
        if (current || cacheItem.progress > 0) {
          menu.add(18, trackIndex, 0, R.string.audio_context_menu_clear_resume);
        }
        // Download entries appear only for cacheable tracks while the cache service is bound: stop
        // when queued or downloading, delete when cached, and otherwise both save and queue.
        if (audioCacheService != null && track != null && track.isCacheable()) {
          if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, trackIndex, 0, R.string.audio_context_menu_stop_download);
          } else if (audioCacheService.isCached(track.url)) {
            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
          } else {
            menu.add(11, trackIndex, 0, R.string.audio_context_menu_save);
            menu.add(12, trackIndex, 0, R.string.audio_context_menu_queue);
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    int itemIndex = item.getItemId();

    // An item id of NO_POSITION carries no track, so the event goes to the base class.
    if (itemIndex != android.support.v7.widget.RecyclerView.NO_POSITION) {
      int groupId = item.getGroupId();
      com.fennelix.tahsin.quran.mp3.AudioItem audioItem = null;

      switch (groupId) {
        case 1: // set as ringtone
          if (ringtoneMenuEnabled) {
            // The sound setting needs two grants: write settings, checked here, and then the
            // storage permission in setAsSoundWithPermission; without the first, the request code
            // and index are stored and the settings screen is offered.
            if (canWriteSettings()) {
              setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemIndex);
            }
            return true;
          }
          break;

        case 2: // set as notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemIndex);
            }
            return true;
          }
          break;

        case 3: // set as alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemIndex);
            }
            return true;
          }
          break;

        case 6: // track info
          // Storing the item and showing the progress dialog is all that happens here;
          // onPrepareDialog starts the actual lookup for trackInfoItem.
          if (playlist != null) {
            audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case 4: // share
          if (shareMenuEnabled) {
            android.content.Intent sendIntent = null;
            String errorString = null;
            if (playlist != null) {
              audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                String trackTitle = describeTrack(audioItem);
                // describeTrack returns "" when the item has neither title nor url, so the shared
                // text falls back to the station name.
                if (trackTitle.length() == 0) {
                  trackTitle = getString(R.string.listening_to, ThemeHelper.getStationName(this, appTitleId));
                }
                sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
              } else {
                errorString = getString(R.string.error_could_not_get_selected_item);
                android.widget.Toast toast = android.widget.Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                if (toast != null) {
                  toast.show();
                }
              }
            } else {
              errorString = getString(R.string.error_no_playlist);
              android.widget.Toast toast = android.widget.Toast.makeText(this, errorString, Toast.LENGTH_LONG);
              if (toast != null) {
                toast.show();
              }
            }

            if (sendIntent != null) {
              startActivity(sendIntent);
              return true;
            }
          }
          break;

        case 11: // download and play
          if (playlist != null) {
            audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              boolean isStream = audioItem.type.isLiveStream();
              boolean isPodcast = (audioItem.isCacheable() && !isStream);
              if (isPodcast) {
                // Each PendingIntent gets its own code from DownloadRequestCodes, so the play
                // intent and the playlist-load intent do not match each other or earlier downloads
                // and replace their extras.
                int requestCode = com.fennelix.tahsin.quran.mp3.DownloadRequestCodes.nextCode();
                com.fennelix.tahsin.quran.mp3.Playlist currentPlaylist = playlist;
                String trackTitle = audioItem.title;
                // The intent fired on download completion asks AudioService to play this index,
                // carrying the player type, playlist id, manager action prefix and, when present,
                // the title.
                android.content.Intent onDownloadCompleteIntent = new android.content.Intent("com.fennelix.tahsin.quran.mp3.audio.action.PLAY", null, Audio530580.this, com.fennelix.tahsin.quran.mp3.AudioService.class);
                onDownloadCompleteIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TRACK_INDEX", itemIndex);
                onDownloadCompleteIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                  onDownloadCompleteIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                onDownloadCompleteIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYLIST_MANAGER_PREFIX", com.fennelix.tahsin.quran.mp3.Audio530580_PlaylistManager.getActionPrefix());
                if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                  onDownloadCompleteIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TITLE", trackTitle);
                }

                // Attach a pending intent that reloads the saved playlist.
                final android.content.Intent playlistLoadIntent = Audio530580_PlaylistManager.createLoadIntent(this, "Audio530580_playlist.json");
                onDownloadCompleteIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(this, DownloadRequestCodes.nextCode(), playlistLoadIntent, 0));
                android.app.PendingIntent pendingIntent = android.app.PendingIntent.getService(this, requestCode, onDownloadCompleteIntent, 0);
                if (pendingIntent != null) {
                  if (audioCacheService != null) {
                    // With the cache service bound, the download and its completion intent go
                    // straight to it; otherwise the service is started with a DOWNLOAD intent that
                    // carries the same URL and intent.
                    audioCacheService.download(audioItem.url, false, true, pendingIntent);
                  } else {
                    // start the cache service with a download command
                    android.content.Intent intent = new android.content.Intent("com.fennelix.tahsin.quran.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.fennelix.tahsin.quran.mp3.AudioCacheService.class);
                    intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                  }

                  return true;
                } else {
                  String errorString = getString(R.string.error_unable_to_start_audio_service);
                  android.widget.Toast toast = android.widget.Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                  if (toast != null) {
                    toast.show();
                  }
                  return true;
                }
              }
            }
          }
          break;

        case 12: // enqueue download
          if (playlist != null) {
            audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              boolean isStream = audioItem.type.isLiveStream();
              boolean isPodcast = (audioItem.isCacheable() && !isStream);
              if (isPodcast) {
                // Queueing carries no completion intent; without a bound cache service, the
                // DOWNLOAD intent sets AUTOPLAY to false instead.
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(audioItem.url);
                  return true;
                } else {
                  // Create an intent. Do not specify an intent to issue at the end.
                  android.content.Intent intent = new android.content.Intent("com.fennelix.tahsin.quran.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.fennelix.tahsin.quran.mp3.AudioCacheService.class);
                  intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", audioItem.url);
                  intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY", false);
                  startService(intent);
                  return true;
                }
              }
            }
          }
          break;

        case 13: // cancel download
          // Cancelling needs the bound cache service; without it the case breaks and the event
          // still counts as handled through the return true at the end.
          if ((playlist != null) && (audioCacheService != null)) {
            audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.url);
              return true;
            }
          }
          break;

        // Play and resume both go through playTrack for the chosen index.
        case 14:
        case 15:
          // play the selected track
          playTrack(itemIndex);

          return true;

        case 16: // pause
          // Pause and stop act only when the row is the current item of the service's playlist, so
          // a stale menu on another row does nothing.
          if ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
            audioService.playTrack = 0;
            audioService.setAutoPlay(false);

            android.content.Intent intent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;

        case 17: // stop
          if ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
            audioService.playTrack = 0;
            audioService.setAutoPlay(false);

            android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;

        case 18: // reset progress
          if ((audioService != null) && (playlist != null)) {
            boolean progressReset = false;
            // For the current track, playback also seeks to 0; for any other track, only the
            // cached progress for its URL is set to 0, and that needs the cache service.
            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
              audioService.playTrack = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
              }
              progressReset = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
              progressReset = true;
            }
            if (progressReset) {
              // The adapter is redrawn so the row drops its resume mark; if there is no adapter,
              // the case breaks and still returns true below.
              android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;

        case 19: // delete cached file
          if (playlist != null) {
            audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.url);
                return true;
              } else {
                android.content.Intent intent = new android.content.Intent("com.fennelix.tahsin.quran.mp3.AudioCache.action.DELETE", null, getApplicationContext(), com.fennelix.tahsin.quran.mp3.AudioCacheService.class);
                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", audioItem.url);
                startService(intent);
                return true;
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      // Any case that breaks without returning ends here, so the menu event counts as consumed
      // even when nothing was done.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Maps the request code back to sound types 1, 2 and 4 using the index stored before the
    // request; an empty grantResults means the request was cancelled.
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
        // if request is cancelled, the results arrays are empty
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, 1);
        }
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
        // if request is cancelled, the results arrays are empty
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, 2);
        }
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
        // if request is cancelled, the results arrays are empty
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, 4);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Pending state is cleared after every result, including codes handled by the base class.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private void showCurrentTimeLabel() {
    // currentTimeView is looked up lazily by setCurrentTimeText, so before the first time update
    // this does nothing.
    if (progressBlinker != null && currentTimeView != null) {
      // stop blinking and make sure it's visible
      progressBlinker.stop();
      currentTimeView.setVisibility(android.view.View.VISIBLE);
    }
  }

  private void showToast(String message) {
    // A single Toast is reused, so quick repeated taps replace the text instead of queueing
    // several toasts; null or empty messages are ignored.
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void updatePlayPauseButtons(boolean enablePause) {
    // The pause button is shown only if asked for and this playlist is the service's; one of the
    // two buttons is visible and the other GONE.
    enablePause = (enablePause && isCurrentPlaylistPlaying());
    if (playButton == null) {
      playButton = (android.widget.ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (enablePause) {
        playButton.setVisibility(android.view.View.GONE);
      } else {
        playButton.setVisibility(android.view.View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (enablePause) {
        pauseButton.setVisibility(android.view.View.VISIBLE);
      } else {
        pauseButton.setVisibility(android.view.View.GONE);
      }
    }
  }

  /////// Set as Ringtone, Notification Sound and Alarm Sound stuff ////////////////////////////////
  private boolean ringtoneMenuEnabled = true;
  /**
   * These flags gate both the context-menu entries and their handlers.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;

  // true unless the device reports no phone radio
  private boolean hasTelephony() {
    android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
    return (tm == null || tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings() {
    // From API 23, writing system settings needs a grant from the user; on older versions it is
    // treated as always allowed.
    if (Build.VERSION.SDK_INT >= 23) {
      return android.provider.Settings.System.canWrite(this);
    }
    return true;
  }

  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    // Store what we're doing, so if the permission request succeeds we can try again.
    permissionRequestCode = requestCode;
    pendingTrackIndex = itemIndex;

    // Display a yes/no dialog.
    String descriptionText = getString(R.string.write_settings_permission_request);
    android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(android.content.DialogInterface dialog, int choice) {
        switch (choice) {
          // Positive button clicked - open the system settings screen
          case android.content.DialogInterface.BUTTON_POSITIVE:
            // The positive button opens the system write-settings screen for this package, and its
            // result comes back to onActivityResult as REQUEST_WRITE_SETTINGS.
            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(android.net.Uri.parse("package:com.fennelix.tahsin.quran.mp3"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;

          // Neutral button clicked - cancel the action
          // Negative button clicked - cancel the action
          case android.content.DialogInterface.BUTTON_NEUTRAL:
          case android.content.DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(android.content.DialogInterface dialog) {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(descriptionText, listener, cancelListener);
  }

  private void setAsSoundWithPermission(int requestCode, int itemIndex) {
    // Store what we're doing, so if the permission request succeeds we can try again.
    permissionRequestCode = requestCode;
    pendingTrackIndex = itemIndex;

    // Without storage permission, either a rationale dialog comes first or the system request is
    // made directly, and the answer arrives in onRequestPermissionsResult.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      boolean rationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (rationale) {
        // Display a yes/no dialog. If positive, issue WRITE_EXTERNAL_STORAGE request.
        // If negative, cancel the action.
        String descriptionText = getString(R.string.file_save_permission_request);
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialog, int choice) {
            switch (choice) {
              // Positive button clicked
              case android.content.DialogInterface.BUTTON_POSITIVE:
                // Reads the field rather than the parameter because the click comes later; it
                // still holds requestCode unless a cancel has reset it.
                android.support.v4.app.ActivityCompat.requestPermissions(Audio530580.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                break;

              // Neutral button clicked - cancel the action
              // Negative button clicked - cancel the action
              case android.content.DialogInterface.BUTTON_NEUTRAL:
              case android.content.DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(android.content.DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(descriptionText, listener, cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Permission is granted; set the ringtone, notification sound, or alarm sound.
      switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
          startSetRingtoneService(itemIndex, 1);
          break;

        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
          startSetRingtoneService(itemIndex, 2);
          break;

        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
          startSetRingtoneService(itemIndex, 4);
          break;

        default:
          break;
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent intent) {
    // Example: the user picks ringtone on row 5, so (1, 5) is stored and the settings screen
    // opens; on return with the grant, setAsSoundWithPermission(1, 5) moves on to the
    // storage-permission step. Without the grant, the pending request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
          setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /////// Context menu stuff ///////////////////////////////////////////////////////////////////////

  private boolean shareMenuEnabled = true;
  /**
   * Controls the share action in the options menu, separate from shareMenuEnabled for the row
   * context menu.
   */
  private boolean shareOptionEnabled = true;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Receives AudioService broadcasts between onStart and onStop and applies them to the control
   * bar.
   */
  public class AudioServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      String action = intent.getAction();

      // If the playlist we're looking at isn't the one the service is or was playing, don't bother
      // processing intents that update the UI.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.fennelix.tahsin.quran.mp3.broadcast.STATE_CHANGED".equals(action)) {
        // handle state change
        String stateName = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.STATE");
        intent.getIntExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
        com.fennelix.tahsin.quran.mp3.AudioService.PlaybackState playerState = com.fennelix.tahsin.quran.mp3.AudioService.PlaybackState.valueOf(stateName);
        switch (playerState) {
          // While preparing, the pause button is already shown and the progress is reset to 0:00
          // with the label steady.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            showCurrentTimeLabel();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            updatePlaybackUi();

            updatePlayPauseButtons(true);
            showCurrentTimeLabel();
            break;

          // Paused shows the play button and starts the blinking current-time label.
          case Paused:
            updatePlayPauseButtons(false);

            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;

          // The seek bar may have been cleared in onStop, so it is looked up again before being
          // reset.
          case Stopped:
            // reset seekbar if it exists
            if (seekBar == null) {
              seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);
            showCurrentTimeLabel();

            // clear the title only if it is not already displaying an error of some sort
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }

        // Rows are redrawn after every state change so their play marks follow the service.
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fennelix.tahsin.quran.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // handle new content
        String nowPlaying = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows the placeholder; when the service is stopped, a
        // non-placeholder title becomes "" instead of the new text.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null) {
          com.fennelix.tahsin.quran.mp3.AudioService.PlaybackState playerState = audioService.getPlaybackState();
          if (playerState == com.fennelix.tahsin.quran.mp3.AudioService.PlaybackState.Stopped) {
            // if the playback was stopped, clear the title
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.fennelix.tahsin.quran.mp3.broadcast.POSITION_CHANGED".equals(action)) {
        // set the slider to the new position
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int pos = intent.getIntExtra("com.fennelix.tahsin.quran.mp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          String timeText = com.fennelix.tahsin.quran.mp3.TimeFormatter.format(pos);
          setCurrentTimeText(timeText);
        }
      } else if ("com.fennelix.tahsin.quran.mp3.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.ERROR_MESSAGE");
        // The error stays on the title because updatePlaybackUi replaces the title only when it is
        // empty, the placeholder, or the view is not cached.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Saved dialog info for rotation event
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  private android.view.View trackInfoView;
  int trackInfoScrollY;
  AudioItem trackInfoItem;
  com.fennelix.tahsin.quran.mp3.TrackInfoTask trackInfoTask;
  /**
   * A stream URL that isNewTrackHtml compares against; a match skips the lookup and shows the info
   * without metadata. It is saved and restored with the instance state.
   */
  volatile String lastBadStatusUrl;

  @Override
  public void onClick(android.view.View view) {
    // Routes by view id; play, pause and stop need the bound service, while prev and next without
    // the service's playlist only move the local selection.
    if (view == null) {
      return;
    }
    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        // The service keeps track of the current playlist, so give it ours before playing.
        audioService.setPlaylist(playlist);
        audioService.playTrack = 0;

        android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Plays the playlist's current index, or 0 when there is no playlist.
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        }
        intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYER_TYPE", 0);
        startService(intent);
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        android.content.Intent intent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        android.content.Intent intent = new android.content.Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        // When the service plays another playlist, previous only moves this list's selection and
        // redraws the rows; nothing starts playing.
        if (playlist != null) {
          playlist.previous();
          android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          String errorString = getString(R.string.error_no_playlist);
          android.widget.Toast toast = android.widget.Toast.makeText(this, errorString, Toast.LENGTH_LONG);
          if (toast != null) {
            toast.show();
          }
        }
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        android.content.Intent intent = new android.content.Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          // Advancing with MANUAL moves the local selection only, by the playlist's own rules for
          // the current modes.
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          String errorString = getString(R.string.error_no_playlist);
          android.widget.Toast toast = android.widget.Toast.makeText(this, errorString, Toast.LENGTH_LONG);
          if (toast != null) {
            toast.show();
          }
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The toggle reads the saved preference, not the playlist, so it matches the shuffle
      // indicator.
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows the matching toast.
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
    android.view.MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When enabled, the share item is always shown in the toolbar with the share icon; otherwise
    // it is removed from the menu.
    if (shareOptionEnabled) {
      android.view.MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists, and a refresh that began before the
    // menu existed starts showing its progress here.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    // Check the shuffle and repeat menu items.
    android.view.MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      android.view.SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        // Checks the shuffle radio entry that matches the saved mode.
        int resId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        android.view.MenuItem shuffleOn = shuffleSubMenu.findItem(resId);
        if (shuffleOn != null) {
          shuffleOn.setChecked(true);
        }
      }
    }

    android.view.MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      android.view.SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int resId = R.id.repeat_mode_off;
        // The repeat radio default is off; single and all map to their own entries.
        switch (repeatMode) {
          case ONE_TRACK:   resId = R.id.repeat_mode_single;  break;
          case ALL_TRACKS:  resId = R.id.repeat_mode_all;     break;
          default:          break;
        }
        android.view.MenuItem menuItem = repeatSubMenu.findItem(resId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists ask the manager for an update on restart: an EXPANDED status sends
    // a new expand command, and SAVED reloads the saved file with a 24-hour max age.
    if (playlistExpandable) {
      AdLoader.resume();

      // If the manager has expanded our playlist since we were last active, pick it up;
      // if it has a saved one, load it.
      com.fennelix.tahsin.quran.mp3.PlaylistStatus status = Audio530580_PlaylistManager.getStatus(this);
      if (status == com.fennelix.tahsin.quran.mp3.PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == com.fennelix.tahsin.quran.mp3.PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // A running lookup is cancelled so it cannot call back into a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  private PlaylistCacheTask playlistCacheTask;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Indicate that we are in the process of a configuration change.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  // Handle refresh action
  private MenuItem refreshMenuItem;
  /**
   * refreshInProgress means progress should start once the refresh item exists; refreshNeeded
   * decides whether that item is kept in the menu.
   */
  private boolean refreshInProgress;
  private boolean refreshNeeded;

  /**
   * With the menu item present, its action view is expanded as the progress indicator; without it,
   * the request is kept and onCreateOptionsMenu runs this again.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    } else {
      // start the progress once the menu item exists
      refreshInProgress = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    // Shuffle items set handled to false on purpose so the base class also sees them, and repeat
    // items are handled only when a playlist exists.
    boolean handled = true;
    com.fennelix.tahsin.quran.mp3.Playlist.RepeatMode repeatMode;
    com.fennelix.tahsin.quran.mp3.Playlist.ShuffleMode shuffleMode;
    switch (item.getItemId()) {
      case R.id.refresh:
        // The list position is saved before expanding, so updateAdapter can scroll back once the
        // new playlist arrives.
        savePlaybackState();

        expandPlaylist();

        break;

      case R.id.goto_current_track:
        // This entry always shows the no_current_track toast.
        final String errorString = getString(R.string.no_current_track);
        final Toast toast = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
        if (toast != null) {
          toast.show();
        }
        break;

      case R.id.share:
        {
          String sendText = "";
          // Priority: the service's now-playing text plus the current item's URL; else
          // describeTrack of this playlist's current item; else the station name. Example: now
          // playing "X" with url "u" gives listening_to("X") followed by " u"; if now playing is
          // the placeholder, only "u" is sent.
          if ((audioService != null) && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
              sendText = getString(R.string.listening_to, nowPlaying);
            }
            // append the link of the current item if it has one
            AudioItem currentItem = audioService.getCurrentItem();
            if ((currentItem != null) && currentItem.hasUrl()) {
              if (sendText.length() > 0) {
                sendText += " ";
              }
              sendText += currentItem.url;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            sendText = describeTrack(playlist.getCurrentItem());
          }

          if (sendText.length() == 0) {
            sendText = getString(R.string.listening_to, ThemeHelper.getStationName(this, appTitleId));
          }

          android.content.Intent sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
          startActivity(sendIntent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = com.fennelix.tahsin.quran.mp3.Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = com.fennelix.tahsin.quran.mp3.Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;

      default:
        handled = false;
        break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(item);
    } else {
      return true;
    }
  }

  /**
   * Polls the service once a second and stops rescheduling when playback is not running or the
   * service or seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        // set progress
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();
          if (pos == -1) {
            // A position of -1 is passed on as is, which ProgressBar clamps to its minimum, while
            // the label shows 0:00.
            seekBar.setProgress(pos);
            String timeText = "0:00";
            setCurrentTimeText(timeText);
          } else {
            seekBar.setProgress(pos);
            String timeText = com.fennelix.tahsin.quran.mp3.TimeFormatter.format(pos);
            setCurrentTimeText(timeText);
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private SharedPreferences getAudioPreferences() {
    // A named file kept apart from getPreferences; it holds REPEAT_MODE and PLAYLIST_MODE.
    return getSharedPreferences("com.fennelix.tahsin.quran.mp3.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getAudioPreferences();
    com.fennelix.tahsin.quran.mp3.Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      // The default is OFF; valueOf throws if a stored name matches no constant. Since prefs is
      // always used when non-null, the fallbacks below run only if prefs is null.
      String savedValue = prefs.getString("REPEAT_MODE", com.fennelix.tahsin.quran.mp3.Playlist.RepeatMode.OFF.name());
      repeatMode = com.fennelix.tahsin.quran.mp3.Playlist.RepeatMode.valueOf(savedValue);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = com.fennelix.tahsin.quran.mp3.Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getAudioPreferences();
    com.fennelix.tahsin.quran.mp3.Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      // Same pattern as the repeat mode, with SEQUENTIAL as the default.
      String savedValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(savedValue);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    com.fennelix.tahsin.quran.mp3.Playlist updatePlaylist = playlist;

    // the audio service's playlist, if any
    com.fennelix.tahsin.quran.mp3.Playlist audioPlaylist = null;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }

    // The local playlist is reshuffled first whenever shuffle is switched on.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == com.fennelix.tahsin.quran.mp3.Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == com.fennelix.tahsin.quran.mp3.Playlist.ShuffleMode.SHUFFLE) {
        boolean differentPlaylists = true;
        // If the service's playlist is the same object, or already has this order, it was just
        // reshuffled above and is left alone; a separate copy with a different order is shuffled
        // independently.
        if (updatePlaylist != null) {
          differentPlaylists = (!audioPlaylist.hasSameOrder(updatePlaylist));
        }
        if (differentPlaylists) {
          // regenerate shuffle order on the audio service's playlist
          audioPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The new mode is saved so getSavedShuffleMode, the indicator and the menu agree on the
        // next read.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // Repeat is set on the service and the local playlist, then on the indicator and in
    // preferences, with a toast only from the button path that passes a message.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    android.widget.ImageButton imageButton = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      int tint = accentColor;
      // SHUFFLE keeps the current drawable and uses the icon color; SEQUENTIAL and any other mode
      // restore the shuffle drawable with the accent tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = accentColor;
          break;

        case SHUFFLE:
          tint = iconColor;
          break;

        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = accentColor;
          break;
      }
      imageButton.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    android.widget.ImageView imageView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int tint = accentColor;
      // OFF shows the repeat icon with the accent tint; ONE_TRACK shows the repeat-one icon and
      // ALL_TRACKS the repeat icon, both with the icon color. The last setColorFilter call decides
      // the tint.
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tint = accentColor;
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tint = iconColor;
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          imageView.setColorFilter(tint);
          tint = iconColor;
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tint = accentColor;
          break;
      }
      imageView.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  // Runs a PlaylistCacheTask once the cache service is bound and the playlist is set, cancelling
  // one still running.
  private void startPlaylistCacheTask() {
    // Both the cache connection and the playlist receivers call this, in either order, and nothing
    // runs until both the service and the playlist are present.
    if ((audioCacheService != null) && (playlist != null)) {
      if (playlistCacheTask != null) {
        playlistCacheTask.cancel(true);
      }
      playlistCacheTask = new PlaylistCacheTask();
      // The task reads the activity's playlist and services through this field from its worker
      // thread.
      playlistCacheTask.activity = this;
      playlistCacheTask.execute();
    }
  }

  final class PlaylistCacheTask extends AsyncTask {
    Audio530580 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean cacheUpdated = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // Read current cache settings
        boolean excludeFromCache = !CachePreferences.isCacheEnabled();
        boolean resumeQueued = CachePreferences.isQueueEnabled();

        if (activity.audioService != null) {
          boolean currentPlaylistPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is the comparison item for
          // the match checks below.
          AudioItem audioItem = (currentPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
            com.fennelix.tahsin.quran.mp3.AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.url;

              boolean trackIsPlaying = track.matches(audioItem);

              // Update cached state of everything in the playlist.
              if (activity.audioCacheService.hasEntry(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.saved) {
                  // a downloaded item whose file is gone is no longer downloaded
                  boolean fileExists = excludeFromCache ? false : (activity.audioCacheService != null) && ((cacheItem.filename != null) && (cacheItem.filename.length() > 0)) ? (new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists() : false;
                  if (!fileExists) {
                    activity.audioCacheService.setSaved(uri, false);
                    cacheUpdated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = excludeFromCache ? false : (activity.audioCacheService != null) && ((cacheItem.filename != null) && (cacheItem.filename.length() > 0)) ? (new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists() : false;
                  if (fileExists) {
                    activity.audioCacheService.setSaved(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  cacheUpdated = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // When queue resumption is enabled, entries left QUEUED are queued again if the
                // track is cacheable and not a live stream; this does not set cacheUpdated.
                if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(track.url);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                  // if it's not the current audio track, set it to stopped
                  if (!currentPlaylistPlaying || !trackIsPlaying) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    cacheUpdated = true;
                  }
                }
              }

              // if this is the selected track, make sure it is marked in the cache service
              if (currentPlaylistPlaying && trackIsPlaying) {
                CacheItem.CacheState cacheState = null;
                // The current track's entry follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused, and unchanged otherwise.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheState = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  cacheState = CacheItem.CacheState.PAUSED;
                }
                if (cacheState != null) {
                  activity.audioCacheService.setStatus(uri, cacheState);
                  cacheUpdated = true;
                }
              }
            }
          }
        } else {
          // Without the playback service, only the file-existence checks run.
          int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
            com.fennelix.tahsin.quran.mp3.AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.url;

              // Update cached state of everything in the playlist.
              if (activity.audioCacheService.hasEntry(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.saved) {
                  // a downloaded item whose file is gone is no longer downloaded
                  boolean fileExists = excludeFromCache ? false : (activity.audioCacheService != null) && ((cacheItem.filename != null) && (cacheItem.filename.length() > 0)) ? (new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists() : false;
                  if (!fileExists) {
                    activity.audioCacheService.setSaved(uri, false);
                    cacheUpdated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = excludeFromCache ? false : (activity.audioCacheService != null) && ((cacheItem.filename != null) && (cacheItem.filename.length() > 0)) ? (new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists() : false;
                  if (fileExists) {
                    activity.audioCacheService.setSaved(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  cacheUpdated = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }

      return new Boolean(cacheUpdated);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // onPostExecute runs on the UI thread, and rows are redrawn only when an entry changed and
      // the task was not cancelled.
      Boolean cacheUpdated = (Boolean) result;
      if (!isCancelled()) {
        if (cacheUpdated && (activity.recyclerView != null)) {
          android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Save current playlist.
   */
  private void savePlaylist() {
    // Send it to the PlaylistManagerService.
    android.content.Intent intent = new android.content.Intent("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.action.SAVE", null, this, Audio530580_PlaylistManager.class);
    intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", "Audio530580_playlist.json");
    // The playlist is handed over through the manager's static holder before the SAVE intent is
    // sent.
    Audio530580_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Dialog ids for showDialog: 2 is the track info itself and 3 the progress shown while it is
   * being fetched.
   */
  static final int DIALOG_ASSET_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  @Override
  protected android.app.Dialog onCreateDialog(int id) {
    android.app.Dialog dialog = null;

    switch (id) {
      case DIALOG_ASSET_INFO:
        LayoutInflater inflater = LayoutInflater.from(Audio530580.this);
        // The inflated view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
              @Override
              public void onClick(android.content.DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(android.content.DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(Audio530580.this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
        // showDialog builds a fresh one; this happens only while a task is set.
        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(android.content.DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }


  private void showConfirmDialog(String description, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
    // The same listener handles both buttons, and back or outside touches go to the cancel
    // listener, so every way of leaving the dialog ends in one of the two.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(description)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void setTrackTitle(String title) {
    // statusText is updated even if the title view cannot be found.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (android.widget.TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (android.widget.TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (android.widget.TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private void expandPlaylist() {
    // Send the playlist and an "expand" command to the PlaylistManagerService
    android.content.Context context = getApplicationContext();
    // Built on the application context and with no track resources; the manager gets the resource
    // array ids in the intent and the empty playlist through its static holder.
    android.content.Intent intent = new android.content.Intent("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.action.EXPAND", null, context, Audio530580_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.playlistKey = "Audio530580/playlist_969675_622955_530580";
    builder.source = (Playlist.PlaylistSource.AUTOMATIC);
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    // Set the playlistId
    builder.playlistId = this.getClass().getName();

    Audio530580_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530580_track_files);
    intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530580_track_titles);
    intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530580_track_descriptions);
    intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530580_track_types);
    intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", "Audio530580_playlist.json");
    // The manager is asked to save after expanding, and its PLAYLIST_EXPANDED broadcast is handled
    // by PlaylistManagerReceiver.
    intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The refresh indicator stays on until the expanded or error broadcast stops it, or until
    // onStop.
    startRefreshProgress();
  }

  private void updateAdapter() {
    // Set up the view adapter
    if (recyclerView == null) {
      return;
    } else if (recyclerView.getAdapter() == null) {
      com.fennelix.tahsin.quran.mp3.AudioListAdapter audioListAdapter = new com.fennelix.tahsin.quran.mp3.AudioListAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio530580);
      recyclerView.setAdapter(audioListAdapter);
    } else {
      com.fennelix.tahsin.quran.mp3.AudioListAdapter adapter = (com.fennelix.tahsin.quran.mp3.AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // restore the last position in the list
    android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls back to the row saved by savePlaybackState, or to 0 when none was saved.
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // If we were waiting to play items, start now
    if ((playlist != null) && (audioService != null)) {
      // Same auto-play rule as in onServiceConnected, for the case where the service connected
      // before the playlist arrived.
      if (autoPlayTrack >= 0) {
        boolean identical = playlist.isSame(audioService.getPlaylist());
        // play if nothing is playing, or if another playlist is paused
        if (audioService.isStopped() || (audioService.isPaused() && !identical)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean identical = playlist.isSame(audioService.getPlaylist());
        // play if nothing is playing, or if another playlist is paused
        if (audioService.isStopped() || (audioService.isPaused() && !identical)) {
          playTrack(0);
        }
      } else {
        // With no pending auto-play, this returns early, which leaves autoPlayPending untouched.
        return;
      }
      autoPlayPending = false;
    }
  }

  @Override
  protected void onPrepareDialog(int id, android.app.Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_ASSET_INFO) {
      // Each section (heading, divider line and text) is shown only when its value is non-empty
      // and hidden as a group otherwise; an empty title becomes track_has_no_title.
      if (showingTrackInfo && (trackInfoView != null)) {
        // set the title and description text views
        String title = trackInfoTitle;
        android.widget.TextView titleTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          if ((title == null) || (title.length() == 0)) {
            title = getString(R.string.track_has_no_title);
          }
          titleTextView.setText(title);
        }

        android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
        android.widget.TextView artistTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(android.view.View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(android.view.View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(android.view.View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(android.view.View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(android.view.View.GONE);
          }
        }

        android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
        android.widget.TextView albumTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(android.view.View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(android.view.View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(android.view.View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(android.view.View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(android.view.View.GONE);
          }
        }

        android.view.View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
        android.widget.TextView yearTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(android.view.View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(android.view.View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(android.view.View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(android.view.View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(android.view.View.GONE);
          }
        }

        android.view.View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        android.widget.TextView shoutcastTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(android.view.View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(android.view.View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(android.view.View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(android.view.View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(android.view.View.GONE);
          }
        }

        android.view.View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        android.widget.TextView descriptionTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(android.view.View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(android.view.View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(android.view.View.VISIBLE);

            final android.widget.ScrollView scrollView = (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so it runs after the new text is laid out; scrolling earlier
              // could not reach a position in content not yet measured.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(android.view.View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(android.view.View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(android.view.View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Four paths: a live stream whose URL is not lastBadStatusUrl gets a stream info lookup; a
      // stream matching it is shown without metadata; an asset gets AssetInfoTask; any other track
      // gets RemoteInfoTask.
      if (trackInfoItem != null) {
        final AudioItem audioItem = trackInfoItem;
        boolean isStream = audioItem.type.isLiveStream();

        if (isStream) {
          if (isNewTrackHtml(audioItem.url)) {
            trackInfoItem = audioItem;
            RemoteInfoCallback callback = new RemoteInfoCallback() {
              @Override
              public void onLoadedTrack(LoadedTrack loadedTrack) {
                showTrackInfo(audioItem, loadedTrack);
              }
              @Override
              public void onError(boolean cancelled, String taskResult) {
                onTrackInfoError();
              }
            };

            LiveStreamInfoTask icyInfoTask = new LiveStreamInfoTask(callback, new Audio530580_LiveStreamInfoListener(this, audioItem));
            // The task is kept so cancelling the dialog or destroying the activity can cancel it.
            trackInfoTask = icyInfoTask;
            icyInfoTask.execute(new String[]{audioItem.url});
          } else {
            handler.post(new Audio530580_ShowTrackInfoWithoutMetadata(this, audioItem));
          }
        } else {
          trackInfoItem = audioItem;
          RemoteInfoCallback callback = new RemoteInfoCallback() {
            @Override
            public void onLoadedTrack(LoadedTrack loadedTrack) {
              new Audio530580_TrackInfoCallback(Audio530580.this, audioItem).onTrackInfo(loadedTrack.metadata);
            }
            @Override
            public void onError(boolean cancelled, String taskResult) {
              onTrackInfoError();
            }
          };

          // Assets are opened relative to the playlist's audio folder when it has one, as
          // folder/url.
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            trackInfoTask = assetInfoTask;
            try {
              String targetPath = audioItem.url;
              // A dialog restored before the playlist has loaded again has no folder, so the open
              // fails and the error path below runs.
              String audioFolder = playlist != null ? playlist.audioFolder : null;
              if ((audioFolder != null) && (!"".equals(audioFolder))) {
                targetPath = audioFolder + "/" + targetPath;
              }
              // openFd throws IOException when the asset is missing or stored compressed, and both
              // lead to the error path below.
              android.content.res.AssetFileDescriptor afd = getAssets().openFd(targetPath);
              assetInfoTask.execute(new android.content.res.AssetFileDescriptor[]{afd});
            } catch (java.io.IOException e) {
              // On a failed open, both task and item are cleared, and the progress dialog is
              // closed and the toast shown from a post, since dialog callbacks should not show UI
              // inline.
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String errorText = getString(R.string.error_unable_to_get_track_info, audioItem.title);
                    android.widget.Toast toast = Toast.makeText(Audio530580.this, errorText, Toast.LENGTH_LONG);
                    if (toast != null) {
                      toast.show();
                    }
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{audioItem.url});
          }
        }
      } else {
        // A null item reaches here when the request was already cleared; the error toast and
        // dialog removal are posted rather than run inside dialog preparation.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              final String errorText = getString(R.string.error_unable_to_get_track_info_because_of_bad_data);
              android.widget.Toast toast = Toast.makeText(Audio530580.this, errorText, Toast.LENGTH_LONG);
              if (toast != null) {
                toast.show();
              }
            }
          });
        }
      }
    }
  }

  private boolean isNewTrackHtml(String audioItemUri) {
    // A null URL returns false, so the stream is shown without metadata. Example: lastBadStatusUrl
    // "s" with url "s" gives false; url "t" gives true.
    return audioItemUri != null && !audioItemUri.equals(lastBadStatusUrl);
  }

  /**
   * Ends the track info request: its task and item are dropped and its progress dialog removed.
   */
  void dismissProgressDialog() {
    // removeDialog runs directly here, so this must be called on the UI thread.
    trackInfoTask = null;
    trackInfoItem = null;
    removeDialog(DIALOG_GETTING_TRACK_INFO);
  }

  // A failed lookup: Audio530580_TrackInfoFailure removes the progress dialog and says so.
  void onTrackInfoError() {
    // Task and item are cleared right away and the failure runnable is posted to the UI thread's
    // handler.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Audio530580_TrackInfoFailure(this));
    }
  }

  void showTrackInfo(final AudioItem audioItem, final LoadedTrack loadedTrack) {
    // Task and item are cleared at once, and all dialog and view work is posted to the handler so
    // it runs on the UI thread.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // LoadedTrack.empty() is compared by reference; a null or empty result keeps only the
          // item's title with blank status text.
          if ((loadedTrack != null) && (loadedTrack != LoadedTrack.empty())) {
            // build a description of the track's basic metadata.
            String newline = System.getProperty("line.separator");
            if (loadedTrack.getSongTitle().length() > 0) {
              // Example: title "Radio" and song "Song" give "Radio", two line separators, then
              // "Song".
              trackInfoTitle = audioItem.title + newline + newline + loadedTrack.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }

            // and the stream's status
            String shoutcastDescription = getString(loadedTrack.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
            shoutcastDescription += getString(R.string.metadata_current_listeners, loadedTrack.currentListeners, loadedTrack.uniqueListeners) + newline;
            shoutcastDescription += getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners) + newline;
            shoutcastDescription += getString(R.string.metadata_max_listeners, loadedTrack.maxListeners) + newline;
            shoutcastDescription += getString(R.string.metadata_bitrate, loadedTrack.bitrate);

            trackInfoShoutcast = shoutcastDescription;
          } else {
            // leave this info empty
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          // Stream lookups have no artist, album or year, so those sections are blanked and
          // hidden; the description comes from the playlist item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          // Opening the info dialog leads to onPrepareDialog, which fills its views from the
          // fields just set.
          showDialog(DIALOG_ASSET_INFO);
        }
      });
    }
  }

  ///// Now we have a PlaylistManager service ////////////////////////////////////////////////////

  private boolean playlistExpandable;

  // A private class to receive ringtone service broadcasts
  public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      String action = intent.getAction();
      if (!"com.fennelix.tahsin.quran.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fennelix.tahsin.quran.mp3.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  private SetRingtoneReceiver setRingtoneReceiver;

  public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
    }
  }

  private PlaylistManagerReceiver playlistManagerReceiver;

  // Hands the given playlist to the audio service, carrying over the current track and
  // player state when the service is already playing the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Callers set playlist to the new playlist before calling, so the isIdentical check below
    // compares the service's playlist with that new object.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.checkState();
        if (!audioServicePlaylist.isIdentical(playlist)) {
          // A service playing an unrelated playlist is left alone.
          if (!audioServicePlaylist.isSame(newPlaylist)) {
            return;
          }
          int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
          // The service's index is reused if it still points at the service's current item;
          // otherwise the item is searched for in the new playlist, first by item and then by URL.
          // Example: the current track moved from 4 to 6 after an expand, so it is found at 6.
          if ((currentTrackIndex == -1) || (!AudioItem.isSameItem(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
            // find the service's current track in the new playlist
            AudioItem serviceAudioItem = audioService.getCurrentItem();
            if (serviceAudioItem != null) {
              currentTrackIndex = newPlaylist.indexOf(serviceAudioItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOf(serviceAudioItem.url);
              }
            } else {
              currentTrackIndex = -1;
            }
          }

          // An index that is not found (-1) is not applied, and the new playlist keeps its own
          // current index.
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The service's playback state is copied even when the playlists are identical.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playTrack = 0;
    }
  }

  // A private class to receive playlist manager broadcasts
  public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
    /**
     * Loaded and expanded are handled alike: adopt the manager's playlist with the saved modes,
     * sync it to the service, update the adapter and indicators, and start the cache task.
     * NOT_LOADED asks for an expand, and ERROR stops the refresh only for expand errors.
     */
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      String action = intent.getAction();
      if ("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Saved playlist was loaded successfully. Update our playlist.
        boolean restartPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist playlistFromManager = Audio530580_PlaylistManager.getCurrentPlaylist();
        if (playlistFromManager != null) {
          playlist = playlistFromManager;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updateAdapter();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // The loaded playlist is saved back through the manager right away.
          savePlaylist();
          startPlaylistCacheTask();

          // A service that held this playlist or none is pointed again at the newly adopted
          // object.
          if (restartPlayback) {
            audioService.setPlaylist(playlist);
            audioService.playTrack = 0;
          }

          updatePlaybackUi();
          if ((audioService != null) && isCurrentPlaylistPlaying()) {
            // if playlist is paused, blink the current time label
            com.fennelix.tahsin.quran.mp3.AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == com.fennelix.tahsin.quran.mp3.AudioService.PlaybackState.Paused) {
              if (progressBlinker != null) {
                progressBlinker.start();
              }
            }
          }
        }
      } else if ("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist, so ask the PlaylistManager to expand it.
        expandPlaylist();
      } else if ("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // new playlist has been sent from playlist manager
        boolean restartPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist playlistFromManager = Audio530580_PlaylistManager.getCurrentPlaylist();
        if (playlistFromManager != null) {
          playlist = playlistFromManager;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updateAdapter();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          startPlaylistCacheTask();

          if (restartPlayback) {
            audioService.setPlaylist(playlist);
            audioService.playTrack = 0;
          }
        }
        // The refresh indicator stops after an expand whether or not a playlist came back.
        stopRefreshProgress();
      } else if ("com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws if the STATUS extra names no PlaylistStatus constant; only
          // ERROR_EXPANDING changes the UI.
          PlaylistStatus ps = PlaylistStatus.valueOf(status);
          switch (ps) {
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              // Remove the refresh progress
              stopRefreshProgress();
              break;

            case ERROR_SAVING:
              break;

            default:
              break;
          }
        }
      }
    }
  }
}
