/*
 * Shows a playlist of tracks in a RecyclerView and drives a bound playback service by sending it
 * play, pause, stop, previous and next intents, while a second bound service tracks downloads of
 * the tracks. The playlist is either built straight from resource arrays or, when expandable,
 * loaded, expanded and saved by a playlist-manager service that reports back through local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop saves the list, unbinds the services and unregisters the receivers. The
 * two connection callbacks reconcile this activity's playlist with the one the service holds.
 * Shuffle and repeat modes persist in shared preferences and are mirrored onto both the local and
 * the service playlist, and context-menu entries encode the action as group id and the track
 * position as item id.
 */
package com.selritra.OST.Naruto.Shippuden;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Activity that handles playing a playlist of streams and MP3 files. */
public class Audio535510 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.ContextMenuListener
{
  /**
   * Position of this class's name in the activity_000_classes array, found in onCreate by
   * comparing package-qualified names. It stays -1 when no entry matches, and it is passed to
   * ActivityLabels.getLabel to build fallback share text.
   */
  int activityClassIndex = -1;
  /**
   * The pair holds one sound request (its request code and playlist index) across the
   * write-settings screen and the permission dialog. -1 means nothing is pending, and every
   * outcome of the chain resets both fields to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Set by cacheServiceConnection on connect and null until then, so every cache action checks it
   * or falls back to starting the cache service with an intent.
   */
  private AudioCacheService audioCacheService;
  /**
   * Set by serviceConnection on connect and cleared in onDestroy. Callers check it for null before
   * each use.
   */
  private AudioService audioService;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private StreamType streamType = StreamType.STREAM;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created each time the cache service connects, and cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private CacheTask pendingCacheTask;
  private boolean cacheServiceBound;
  /**
   * Static, so the ad decision made in shouldShowAds is shared by every instance of this activity
   * within the process.
   */
  private static AndromoActivity.AdState adState =
    new AndromoActivity.AdState();
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * The list shown in the RecyclerView. Playlist broadcasts can replace it, and serviceConnection
   * can replace it with the service's own instance when the two lists match.
   */
  private Playlist playlist;
  /**
   * Asks the playlist manager to read the saved JSON file; maxAgeMillis rides along as an extra.
   * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver,
   * and the latter triggers requestExpandPlaylist. onCreate and onRestart pass one day, while
   * onCreate passes 0 when track info is showing or pending.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.action.LOAD",
      null, this, Audio535510_PlaylistManager.class);
    loadIntent.putExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.FILENAME",
      "Audio535510_playlist.json");
    loadIntent.putExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }
  /**
   * Stores the first fully visible row in the activity's own preferences file (getPreferences,
   * distinct from the named file from getPrefs). refreshList reads the row back to restore
   * scrolling. It is called from onPause and before a manual refresh.
   */
  private void savePosition()
  {
    if (layoutManager != null)
    {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, for example when the list is empty or no row is fully visible, is stored as
      // row 0 so the later scrollToPosition gets a valid index.
      if (pos == RecyclerView.NO_POSITION)
        pos = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(STATE_LIST_INDEX, pos);
          // Player state and current index are written only when a playlist exists; the scroll row
          // is written in any case.
          if (playlist != null)
          {
            editor.putString(STATE_PLAYER_STATE, playlist.state.name());
            editor.putInt(STATE_CURRENT_TRACK, playlist.getIndex());
          }
          editor.commit();
        }
      }
    }
  }
  /**
   * Keys in the file returned by getPreferences, not in the PREFS_STRING file.
   */
  private static final String STATE_LIST_INDEX = "listIndex";
  private static final String STATE_CURRENT_TRACK = "currentTrack";
  private static final String STATE_PLAYER_STATE = "playerState";
  /**
   * Applies a repeat mode to the service and the local playlist, redraws the indicator and stores
   * the mode name under REPEAT_MODE, where getRepeatMode reads it back. A null or empty message
   * changes the mode silently, which is how the options menu calls it; the repeat button passes a
   * toast text.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }
  /**
   * Applies a shuffle mode to the local list and to the list held by the service. Choosing SHUFFLE
   * reshuffles the local list every time, even if it was already shuffled. The mode name is stored
   * under PLAYLIST_MODE for getShuffleMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // Example: a local list of 10 items with a 10-entry order, and a service list of 10 items,
        // gets the copied order. A service list of 12 items fails the size test and shuffles
        // itself instead.
        boolean copied = false;
        if (playlist != null && playlist.shuffleOrder != null
          && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
          || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
        {
          // Keep the service's order in step with the one shown here.
          servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
          copied = true;
        }
        if (!copied)
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }
  /**
   * The stored preference wins whenever the prefs file is available, and an absent key yields OFF.
   * The playlist and service fallbacks apply only when getPrefs returns null. Enum.valueOf throws
   * IllegalArgumentException if the stored text is not a RepeatMode constant name.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode;
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  /**
   * Same lookup order as getRepeatMode: the stored PLAYLIST_MODE first, SEQUENTIAL when the key is
   * absent, and the playlist or service only when the prefs file is unavailable. A stored name
   * that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode;
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  /**
   * Saved and restored with the instance state. hasNewHtml compares an item's uri against it to
   * decide whether live-stream info is fetched.
   */
  volatile String lastErrorHtml;
  /**
   * Handles the return from the system write-settings screen opened by requestWriteSettings. If
   * writing is now allowed and a request is pending, the chain continues with the storage
   * permission step; otherwise the pending request is dropped. super runs for every request code.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_SYSTEM_SETTINGS:
      {
        if (canWriteSettings())
        {
          if (pendingRequestCode != -1 && pendingItemIndex != -1)
          {
            requestSoundPermission(pendingRequestCode, pendingItemIndex);
          }
        }
        else
        {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  /**
   * Kept apart from the permission request codes 1 to 3, so onActivityResult and
   * onRequestPermissionsResult never confuse their callers.
   */
  private static final int REQUEST_SYSTEM_SETTINGS = 50;
  /**
   * The trackInfo fields hold the content of the track-info dialog. onSaveInstanceState saves them
   * and onCreate restores them, so onPrepareDialog can refill the dialog after recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched while GET_TRACK_INFO_DIALOG is shown. It is cleared
   * when the fetch finishes, fails or is cancelled, and it is saved as a Parcelable so a fetch is
   * treated as pending after recreation.
   */
  AudioItem gettingTrackInfoItem;
  int trackInfoScrollY;
  TrackInfoTask trackInfoTask;
  /**
   * Dispatches on the view id. Play hands this playlist to the service and starts its current
   * index. Prev and next go through the service only while it plays this list; otherwise they move
   * this list's cursor without playback. The shuffle button toggles, and the repeat button cycles
   * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      final int id = v.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The playlist is handed over before the intent is sent so that the TRACK_INDEX extra
          // refers to this list. A missing playlist starts index 0.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getIndex() : 0;
          playIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.PLAYER_TYPE", 0);
          startService(playIntent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          Intent prevIntent = new Intent(audioService.getPrevAction(),
            null, this, audioService.getClass());
          startService(prevIntent);
        }
        else
        {
          // When another list is playing, or no service is bound, only the highlighted row moves,
          // and the adapter is redrawn to show it.
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent nextIntent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
          startService(nextIntent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.advance(Playlist.Advance.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL counts as on, so the click turns it off.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Example: a stored ONE_TRACK becomes ALL_TRACKS with its toast, and a further click turns
        // repeat off.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }
  /**
   * Returns whether the playback service is bound and is playing this
   * activity's playlist.
   */
  private boolean isPlayingThisPlaylist()
  {
    // Used as the gate for every command and broadcast reaction that should only touch playback of
    // this list; Playlist.matches decides what counts as the same list.
    return audioService != null && playlist != null &&
      playlist.matches(audioService.getPlaylist());
  }
  /**
   * Read from the default display in onCreate. retainedConfig is set in
   * onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private int displayRotation = -1;
  private boolean retainedConfig;
  /**
   * Track index from the launching intent's AutoPlayTrack extra. A value of 0 or more asks to play
   * that track once both the service and the playlist are ready, and whichever of refreshList or
   * serviceConnection sees both first uses the request up and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Sets the proper ringtone, notification sound or alarm sound.
   */
  private void setAsSound(int itemId, int type)
  {
    // The sound is written through external storage, so an unmounted card stops here with a toast
    // naming the sound type. itemId is a playlist index, and an invalid index leads to the
    // could-not-get-item toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(itemId))
          item = playlist.getItem(itemId);
        if (item != null)
        {
          if (item.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // A ringtone is refused on devices without a phone stack.
          if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type;
          // its outcome is broadcast to SetRingtoneReceiver.
          Intent srvIntent = new Intent(this, SetRingtoneService.class);
          srvIntent.putExtra("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.AUDIO_ITEM", item);
          srvIntent.putExtra("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          srvIntent.putExtra("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.RINGTONE_TYPE", type);
          startService(srvIntent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Returns the user-friendly name for the type.
   */
  private String soundTypeName(int type)
  {
    int resId;
    // Only the ringtone, notification and alarm types are valid. Any other value throws.
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }
  // Permission request code used when setting the ringtone.
  private static final int RINGTONE_PERMISSION_REQUEST = 1;
  // Permission request code used when setting the notification sound.
  private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
  // Permission request code used when setting the alarm sound.
  private static final int ALARM_PERMISSION_REQUEST = 3;
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
    int[] grantResults)
  {
    switch (requestCode)
    {
      case RINGTONE_PERMISSION_REQUEST:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_PERMISSION_REQUEST:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_PERMISSION_REQUEST:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }
  /**
   * Makes sure we have permission to write to external storage.
   */
  @TargetApi(23)
  private void requestSoundPermission(final int requestCode, final int itemId)
  {
    // Both the permission result and onActivityResult pass pendingItemIndex on as the item index.
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemId;
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                {
                  // Uses the stored field instead of the requestCode parameter; both hold the same
                  // value when the dialog opens.
                  ActivityCompat.requestPermissions(Audio535510.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
                }
              }
            }
          }, new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingItemIndex = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      }
    }
    else
    {
      // The permission is already held, so the sound of the request's type is set at once.
      switch (requestCode)
      {
        case RINGTONE_PERMISSION_REQUEST:
        {
          setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case NOTIFICATION_PERMISSION_REQUEST:
        {
          setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case ALARM_PERMISSION_REQUEST:
        {
          setAsSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }
  /**
   * Asks the user to allow this app to change system settings.
   */
  private void requestWriteSettings(int requestCode, int itemId)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.selritra.OST.Naruto.Shippuden"));
              startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default:
            {
              pendingRequestCode = -1;
              pendingItemIndex = -1;
              break;
            }
          }
        }
      }, new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
      });
  }
  /**
   * Shows an OK/Cancel dialog whose two buttons share one listener, so the listener must switch on
   * the button id. Dismissing by back or outside touch goes only to onCancelListener.
   */
  private void showConfirmDialog(String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener onCancelListener)
  {
    AlertDialog.Builder dialogBuilder =
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
    dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
    dialogBuilder.setOnCancelListener(onCancelListener).create().show();
  }
  /**
   * Reuses one Toast, so quick repeated mode toggles replace the text on screen instead of
   * queueing a toast per click. Empty or null messages show nothing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  /**
   * Returns whether or not writing settings is enabled.
   */
  @TargetApi(23)
  private boolean canWriteSettings()
  {
    // Below API 23 there is no per-app write-settings grant, so writing is treated as allowed and
    // the settings screen step is skipped.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
      Settings.System.canWrite(this) : true;
  }
  /**
   * Returns whether the phone telephony stack is available (GSM, CDMA, ...).
   */
  private boolean isTelephonyAvailable()
  {
    // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE refuses. The check
    // hides the ringtone menu entry and blocks setAsSound for ringtones.
    TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  /**
   * Shows progress on the refresh menu item, or remembers to do so once the
   * menu has been created.
   */
  private void startRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      progressWhenReady = false;
    }
    else
      progressWhenReady = true;
  }
  /**
   * Whether the refresh action stays in the options menu; it is set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * Last text passed to setTrackTitle. Comparisons against the no_track string decide whether the
   * title may be overwritten or cleared.
   */
  private String statusText;
  private boolean playlistExpandable;
  /**
   * Re-finds the seek bar on each call because onStop drops the cached reference. While the
   * service plays this list, the bar spans the track duration and a position of -1 shows 0:00.
   * Otherwise every control is reset to the no-track state and the list is redrawn. The seek
   * listener is set again on each call.
   */
  void updateControls()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // A title set from a broadcast, such as an error message, is kept unless no title view
          // is cached, no status text exists, or the status reads no_track. playTrack clears
          // trackTitleView to force the new track's title in.
          if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getTrackTitle());
          int pos = audioService.getPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int total = audioService.getDuration();
          String totalText = "0:00";
          if (total != -1)
            totalText = TimeFormatter.format(total);
          setTotalTimeText(totalText);
          // Starts progressRunnable one PROGRESS_INTERVAL later; it then reposts itself for as
          // long as the service keeps playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, PROGRESS_INTERVAL);
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags act. The service seeks only when it plays this list, but the time
            // label follows the thumb either way.
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopProgressBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
  /**
   * Exactly one of the two buttons is visible; pause shows only when the service is playing and
   * the list it plays is this one.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }
  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }
  /**
   * The playlist object travels through the manager's static current-playlist slot, because the
   * intent carries only the file name. The manager answers with PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist()
  {
    Intent msgIntent = new Intent("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.action.SAVE", null,
      this, Audio535510_PlaylistManager.class);
    msgIntent.putExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.FILENAME",
      "Audio535510_playlist.json");
    Audio535510_PlaylistManager.setCurrentPlaylist(playlist);
    startService(msgIntent);
  }
  /**
   * Puts an empty playlist with this activity's name, modes and class in the manager's static
   * slot, and sends the ids of the four resource arrays so the manager can fill it.
   * SAVE_AFTER_EXPANDING makes the manager store the result itself. The spinner started here stops
   * on PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void requestExpandPlaylist()
  {
    Intent expandIntent = new Intent("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio535510_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.name = "Audio535510/playlist_976330_853212_535510";
    builder.continueMode = Playlist.ContinueMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClass = getClass().getName();
    Audio535510_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio535510_track_files);
    expandIntent.putExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio535510_track_titles);
    expandIntent.putExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio535510_track_descriptions);
    expandIntent.putExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio535510_track_types);
    expandIntent.putExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.FILENAME",
      "Audio535510_playlist.json");
    expandIntent.putExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshSpinner();
  }
  /**
   * A named preferences file, unlike getPreferences, which is keyed by activity class; it holds
   * the REPEAT_MODE and PLAYLIST_MODE entries.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(PREFS_STRING, Context.MODE_PRIVATE);
  }
  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }
  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio535510_activity_title);
  }
  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }
  /**
   * Content ads are shown again after the base class refresh.
   */
  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    ContentAds.show(this, findViewById(R.id.contentAdLayout));
  }
  /**
   * A value of -1 leaves that colour alone: no background change, and the theme text colour for
   * the controls.
   */
  @Override
  protected final void applyColors(int background, int foreground)
  {
    if (background != -1)
    {
      backgroundColor = background;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(backgroundColor);
    }
    applyControlColor(foreground);
  }
  /**
   * With -1 the active colour becomes the toolbar theme's text colour, and if the theme attribute
   * is missing the previous activeColor stays. The inactive colour is derived from the theme, or
   * equals the active one when no theme is found. Transport buttons, title and times take the
   * active colour, while shuffle and repeat start inactive until their indicator methods mark an
   * enabled mode.
   */
  private void applyControlColor(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeId));
        activeColor = color;
      }
    }
    else
    {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, themeId), activeColor);
    ImageView play = findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView title = findViewById(R.id.track_title);
    if (title != null)
      title.setTextColor(activeColor);
    TextView current = findViewById(R.id.time_current);
    if (current != null)
      current.setTextColor(activeColor);
    ImageView prev = findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView next = findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView total = findViewById(R.id.time_total);
    if (total != null)
      total.setTextColor(activeColor);
  }
  /**
   * Receives playback broadcasts and ignores all of them while the service is not playing this
   * list. For STATE_CHANGED the STATE extra must hold a PlaybackState constant name, otherwise
   * valueOf throws. Each state change ends by redrawing the list so row indicators follow.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.selritra.OST.Naruto.Shippuden.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.STATE");
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
          case Stopped:
          {
            resetProgress();
            updatePlayPauseButtons(false);
            stopProgressBlink();
            // On stop the title is blanked, unless it already reads no_track, which stays.
            if (statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          }
          case Preparing:
          {
            if (audioService != null)
              setTrackTitle(audioService.getTrackTitle());
            // While preparing, the pause button shows so the user can stop a track that is still
            // buffering.
            updatePlayPauseButtons(true);
            stopProgressBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }
          case Playing:
          {
            // Playing runs the full updateControls so duration, position polling and the title are
            // refreshed together.
            updateControls();
            updatePlayPauseButtons(true);
            stopProgressBlink();
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            startProgressBlink();
            break;
          }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.selritra.OST.Naruto.Shippuden.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing SEEK_POSITION extra reads as 0.
          int pos = intent.getIntExtra("com.selritra.OST.Naruto.Shippuden.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("com.selritra.OST.Naruto.Shippuden.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.NOW_PLAYING_TEXT");
        // An empty text falls back to no_track. A non-empty text that arrives while the service is
        // stopped, with a real title already shown, is blanked instead.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else if (audioService != null &&
          audioService.getState() == AudioService.PlaybackState.Stopped &&
          statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.selritra.OST.Naruto.Shippuden.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.selritra.OST.Naruto.Shippuden.broadcast.ERROR".equals(action))
      {
        String msg = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.ERROR_MESSAGE");
        if (msg != null)
          setTrackTitle(msg);
      }
    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }
  /**
   * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist,
   * overlay the stored repeat and shuffle modes, carry the playing track over through
   * makePlaylistCurrent and refresh the list. NOT_LOADED starts an expansion. ERROR stops the
   * spinner only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, because it compares the service's list with the
        // old local list. The service is updated when it holds no list or the old one.
        boolean updateService = audioService != null &&
          (audioService.getPlaylist() == null ||
          audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode currentRepeat = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        Playlist loaded = Audio535510_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = currentRepeat;
          playlist.shuffleMode = currentShuffleMode;
          makePlaylistCurrent(playlist);
          refreshList();
          updateModeIndicators();
          // The loaded list is stored again, now carrying the current modes. The expanded branch
          // below skips this because the manager already saves after expanding.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();
          if (audioService != null && isPlayingThisPlaylist() &&
            audioService.getState() == AudioService.PlaybackState.Paused)
            startProgressBlink();
        }
      }
      else if ("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        requestExpandPlaylist();
      else if ("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = audioService != null &&
          (audioService.getPlaylist() == null ||
          audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode currentRepeat = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        Playlist expanded = Audio535510_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = currentRepeat;
          playlist.shuffleMode = currentShuffleMode;
          makePlaylistCurrent(playlist);
          refreshList();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws if the STATUS extra is not a PlaylistStatus constant name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
          }
        }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  private Toast toast = null;
  private int activeColor = -536870913;
  private int backgroundColor;
  private int inactiveColor = -536870913;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * serviceBinding marks a bind request in flight, so onStart does not bind twice before the
   * connection arrives. It stays true after connecting, and onStop clears both flags.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * On connect, makes the cache service work on the shared "audio_cache.dat". An open file under
   * another name is saved and closed before the switch. This activity's own cache file is then
   * merged into the shared one unless it is marked not found or is already current, and a
   * CacheSyncTask starts to reconcile item statuses.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheServiceBound = true;
      if ("audio_cache.dat".length() > 0)
      {
        if (audioCacheService.cacheMap != null)
        {
          if (!"audio_cache.dat".equals(audioCacheService.currentFile))
          {
            if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
            {
              audioCacheService.selectFile("audio_cache.dat", true);
            }
            else
            {
              audioCacheService.saveFile(audioCacheService.currentFile);
              audioCacheService.closeFile(audioCacheService.currentFile);
              audioCacheService.selectFile("audio_cache.dat", false);
            }
          }
        }
        else
        {
          audioCacheService.selectFile("audio_cache.dat", false);
        }
      }
      // Merge this activity's own cache file into the shared one.
      if (Audio535510_CACHE_FILENAME.length() > 0
        && !AudioCacheService.isMarkedNotFound(audioCacheService, Audio535510_CACHE_FILENAME)
        && !Audio535510_CACHE_FILENAME.equals(audioCacheService.currentFile))
      {
        Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
        mergeIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME", Audio535510_CACHE_FILENAME);
        mergeIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.MERGE_AND_DELETE", true);
        audioCacheService.startService(mergeIntent);
      }
      // The task reads the activity's fields from its worker thread. onStop cancels it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio535510.this;
      cacheSyncTask.execute();
    }
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag and the pending task are dropped; audioCacheService keeps its last
      // reference.
      cacheServiceBound = false;
      pendingCacheTask = null;
    }
  };
  /**
   * On connect, refreshes the controls and resumes blinking if this list is paused. An empty or
   * absent service list receives this playlist without autostart. A matching one is adopted as the
   * local instance, so service and adapter share one object. A non-matching list is left alone,
   * and pending auto-play then runs through playTrack.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      updateControls();
      if (audioService != null && isPlayingThisPlaylist() &&
        audioService.getState() == AudioService.PlaybackState.Paused)
        startProgressBlink();
      if (playlist != null && audioService != null)
      {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else
        {
          if (playlist.matches(serviceList))
          {
            playlist = serviceList;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(serviceList);
          }
        }
        // A specific track wins over plain auto-play; both requests are used up. Unlike
        // refreshList, this path plays without checking hasActivePlayer or isPaused.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart)
        {
          playTrack(0);
          autoPlayOnStart = false;
        }
      }
      updateModeIndicators();
    }
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Toggled by the blink runnable; it drives the current-time view despite its name.
   */
  private boolean titleVisible = false;
  private final Handler handler = new Handler();
  /**
   * The runnable flips the current-time view between visible and invisible on each run;
   * BlinkHandler schedules the runs.
   */
  private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(titleVisible ?
          View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });
  /**
   * Starts blinking the current time, used while playback is paused.
   */
  private void startProgressBlink()
  {
    if (blinkHandler != null)
      blinkHandler.startBlink();
  }
  /**
   * Forces the time view visible again so a stopped blink never leaves it hidden. Nothing happens
   * while currentTimeView has not been looked up yet.
   */
  private void stopProgressBlink()
  {
    if (blinkHandler != null && currentTimeView != null)
    {
      blinkHandler.stopBlink();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Polls the service position into the seek bar and the time label. It reposts itself every
   * PROGRESS_INTERVAL milliseconds only while playing, so pausing or stopping ends the loop.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null && seekBar != null)
      {
        int pos = audioService.getPosition();
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else
        {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, PROGRESS_INTERVAL);
      }
    }
  };
  /**
   * Reads both modes from preferences, so the indicators show the persisted state rather than any
   * single playlist's fields.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  /**
   * Hands the given playlist to the playback service. When the service was
   * playing a different list that matches this one, or an equal list, the
   * current track and player state are carried over.
   */
  private void makePlaylistCurrent(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        Playlist.touch();
        // same stays true when the local list is the service's object, or when all ten compared
        // fields are equal; a null local list makes it false.
        boolean same = true;
        if (playlist != serviceList)
        {
          if (playlist != null)
          {
            if (!ObjectUtils.equal(serviceList.title, playlist.title)
              || !ObjectUtils.equal(serviceList.id, playlist.id)
              || !ObjectUtils.equal(serviceList.activityClass, playlist.activityClass)
              || !ObjectUtils.equal(serviceList.folder, playlist.folder)
              || !ObjectUtils.equal(serviceList.shuffleMode, playlist.shuffleMode)
              || !ObjectUtils.equal(serviceList.loadMode, playlist.loadMode)
              || !ObjectUtils.equal(serviceList.repeatMode, playlist.repeatMode)
              || !ObjectUtils.equal(serviceList.source, playlist.source)
              || !ObjectUtils.equal(serviceList.items, playlist.items)
              || !ObjectUtils.equal(serviceList.shuffleOrder, playlist.shuffleOrder))
              same = false;
          }
          else
            same = false;
        }
        if (!same)
        {
          // A service list that does not match the new one keeps playing untouched, and the new
          // list is not handed to the service at all.
          if (!serviceList.matches(newPlaylist))
            return;
          // The service's own index counts only when its item is the one the service is actually
          // playing. Otherwise the new list is searched for that item.
          int trackIndex = serviceList.getIndex();
          if (trackIndex == -1 || !AudioItem.isSame(serviceList.getItem(trackIndex),
            audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            trackIndex = -1;
            if (currentItem != null)
            {
              if (newPlaylist.items != null)
              {
                int size = newPlaylist.items.size();
                for (int index = 0; index < size; index++)
                {
                  if (currentItem.equals(newPlaylist.items.get(index)))
                  {
                    trackIndex = index;
                    break;
                  }
                }
              }
              if (trackIndex == -1)
              {
                // A second pass compares uris ignoring case, for items that differ in other
                // fields. Example: the service plays "Song.mp3" and the new list holds "song.mp3"
                // at index 5, so index 5 becomes current.
                String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null)
                {
                  int size = newPlaylist.items.size();
                  for (int index = 0; index < size; index++)
                  {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
                    {
                      trackIndex = index;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index of -1, when the item was not found, leaves the new list's current index as it
          // was.
          if (newPlaylist.isValidIndex(trackIndex))
            newPlaylist.setCurrentIndex(trackIndex);
        }
        // An equal list, such as a refresh of the same arrays, takes the service's index too.
        else if (newPlaylist.isValidIndex(serviceList.getIndex()))
          newPlaylist.setCurrentIndex(serviceList.getIndex());
        // The playback state is copied so the rows can show play or pause for the current track.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
   * back to the row savePosition stored. Once both the playlist and the service exist, any pending
   * auto-play request is resolved here. Example: a service paused on a matching list gives
   * isPaused and canPlay both true, so nothing plays.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt(STATE_LIST_INDEX, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean canPlay = playlist.matches(audioService.getPlaylist());
        // Auto-play proceeds only if the service has no active player and is not paused on this
        // list. In every case the request is used up here.
        if (!audioService.hasActivePlayer() && (!audioService.isPaused() ||
          !canPlay))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayOnStart = false;
      }
      else if (autoPlayOnStart)
      {
        boolean canPlay = playlist.matches(audioService.getPlaylist());
        if (!audioService.hasActivePlayer() && (!audioService.isPaused() ||
          !canPlay))
        {
          playTrack(0);
        }
        autoPlayOnStart = false;
      }
    }
  }
  private boolean autoPlayOnStart;
  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrack(position);
  }
  /**
   * Plays the track from the playlist.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem playItem = null;
    if (adapter != null && adapter.playlist != null)
      playItem = adapter.playlist.getItem(position);
    if (playItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null,
        this, audioService.getClass());
      playIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Clearing the cached title view lets updateControls write the new track's title.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateControls();
    }
  }
  /**
   * Builds the share text for the given item.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }
  /**
   * May be called from a background task, so all dialog work is posted to the main thread. A null
   * or empty result shows only the item title. Otherwise the song title is added after a blank
   * line, followed by status, listener, peak, maximum and bitrate lines. Artist, album and year
   * stay blank for streams.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(GET_TRACK_INFO_DIALOG);
          String lineBreak = System.getProperty("line.separator");
          if (result == null || result == DownloadResult.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            trackInfoTitle = result.getSongTitle().length() > 0
              ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
            trackInfoShoutcast = getString(result.online != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline) +
              lineBreak + getString(R.string.metadata_current_listeners,
              result.currentListeners, result.uniqueListeners) + lineBreak +
              getString(R.string.metadata_peak_listeners, result.peakListeners) +
              lineBreak + getString(R.string.metadata_max_listeners,
              result.maxListeners) + lineBreak +
              getString(R.string.metadata_bitrate, result.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          hasNewHtml(item.uri);
        }
      });
    }
  }
  /**
   * Checks the submenu entry matching each persisted mode. Repeat modes other than ONE_TRACK and
   * ALL_TRACKS check the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu submenu = shuffleItem.getSubMenu();
      if (submenu != null)
      {
        Playlist.ShuffleMode shuffle = getShuffleMode();
        int shuffleId = shuffle == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleOption = submenu.findItem(shuffleId);
        if (shuffleOption != null)
          shuffleOption.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu submenu = repeatItem.getSubMenu();
      if (submenu != null)
      {
        Playlist.RepeatMode repeat = getRepeatMode();
        int repeatResId = R.id.repeat_mode_off;
        switch (repeat)
        {
          case ONE_TRACK:
          {
            repeatResId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            repeatResId = R.id.repeat_mode_all;
            break;
          }
        }
        MenuItem repeatOption = submenu.findItem(repeatResId);
        if (repeatOption != null)
          repeatOption.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  private static final String PREFS_STRING = "com.selritra.OST.Naruto.Shippuden.AudioActivity";
  /**
   * This activity's own cache file, merged into the shared cache file and then deleted through the
   * loader's MERGE_AND_DELETE extra.
   */
  private static final String Audio535510_CACHE_FILENAME = "Audio535510_cache.dat";
  /**
   * Managed dialog ids for showDialog, removeDialog and onCreateDialog.
   */
  static final int TRACK_INFO_DIALOG = 2;
  static final int GET_TRACK_INFO_DIALOG = 3;
  /** Returns whether or not an ad view should be shown. */
  @Override
  protected final boolean shouldShowAds()
  {
    AndromoActivity.AdState state = adState;
    if (!state.resolved)
    {
      state.enabled = !"none".equals("none");
      if (!state.enabled)
        state.enabled = (AdHelper.findAdView(this) != null);
      state.resolved = true;
    }
    return state.enabled;
  }
  /**
   * Milliseconds between seek bar position polls.
   */
  private static final int PROGRESS_INTERVAL = 1000;
  /**
   * Each entry uses the action as group id and the playlist position as item id, so
   * onContextItemSelected recovers both. The ringtone entry needs telephony. Download, cancel,
   * play, pause, stop, start-over and delete entries appear only for cacheable, non-live items
   * while the cache service is bound.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_OPTION_ID, position, ContextMenu.NONE,
          R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && isTelephonyAvailable())
      {
        menu.add(SET_RINGTONE_OPTION_ID, position, ContextMenu.NONE,
          R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(SET_NOTIFICATION_OPTION_ID, position, ContextMenu.NONE,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(SET_ALARM_OPTION_ID, position, ContextMenu.NONE,
          R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(SHARE_TRACK_OPTION_ID, position, ContextMenu.NONE,
          R.string.audio_context_menu_share);
      }
      // The cache actions of onContextItemSelected's groups 11 to 19, each offered when its
      // handler acts.
      if (item != null && item.isCacheable() && !item.source.isLive() && audioCacheService != null)
      {
        CacheItem cacheItem = audioCacheService.getItem(item.uri);
        // A queued or downloading item offers cancel instead of the two download entries; play is
        // always offered.
        boolean loading = cacheItem.status == CacheItem.DownloadStatus.QUEUED
          || cacheItem.status == CacheItem.DownloadStatus.DOWNLOADING;
        if (!cacheItem.downloaded && !loading)
        {
          menu.add(11, position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
        }
        if (loading)
          menu.add(13, position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, ContextMenu.NONE, R.string.audio_context_menu_play);
        if (isPlayingThisPlaylist() && playlist.isActive(position))
        {
          menu.add(16, position, ContextMenu.NONE, R.string.audio_context_menu_pause);
          menu.add(17, position, ContextMenu.NONE, R.string.audio_context_menu_stop);
          menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_start_over);
        }
        else if (audioService != null
          && AudioService.loadPlaybackPosition(this, playlist.getItemPath(position)) > 0)
          menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_start_over);
        if (cacheItem.downloaded)
          menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete_download);
      }
    }
  }
  /**
   * Group ids of the context menu entries; onContextItemSelected switches on them.
   */
  private static final int SET_RINGTONE_OPTION_ID = 1;
  private static final int SET_NOTIFICATION_OPTION_ID = 2;
  private static final int SET_ALARM_OPTION_ID = 3;
  private static final int SHARE_TRACK_OPTION_ID = 4;
  private static final int TRACK_INFO_OPTION_ID = 6;
  // Whether or not to allow setting the ringtone.
  private boolean ringtoneAllowed = true;
  // Whether or not to allow setting the notification sound.
  private boolean notificationAllowed = true;
  // Whether or not to allow setting the alarm sound.
  private boolean alarmAllowed = true;
  // Whether or not to allow sharing.
  private boolean shareAllowed = true;
  // Whether or not to allow sharing from the Options menu.
  private boolean optionsShareAllowed = true;
  /**
   * The item id is the playlist position, and -1 goes straight to super. Sound entries go through
   * write-settings first unless writing is already allowed, then through the storage permission.
   * TRACK_INFO records the item and opens GET_TRACK_INFO_DIALOG, whose onPrepareDialog starts the
   * fetch. Groups 11 to 19 handle cache actions.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != TRACK_INFO_OPTION_ID)
      {
        switch (groupId)
        {
          case SET_RINGTONE_OPTION_ID:
          {
            if (ringtoneAllowed)
            {
              if (canWriteSettings())
                requestSoundPermission(RINGTONE_PERMISSION_REQUEST, index);
              else
                requestWriteSettings(RINGTONE_PERMISSION_REQUEST, index);
              return true;
            }
            break;
          }
          case SET_NOTIFICATION_OPTION_ID:
          {
            if (notificationAllowed)
            {
              if (canWriteSettings())
                requestSoundPermission(NOTIFICATION_PERMISSION_REQUEST, index);
              else
                requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, index);
              return true;
            }
            break;
          }
          case SET_ALARM_OPTION_ID:
          {
            if (alarmAllowed)
            {
              if (canWriteSettings())
                requestSoundPermission(ALARM_PERMISSION_REQUEST, index);
              else
                requestWriteSettings(ALARM_PERMISSION_REQUEST, index);
              return true;
            }
            break;
          }
          case SHARE_TRACK_OPTION_ID:
          {
            if (shareAllowed)
            {
              Intent shareIntent = null;
              if (playlist != null)
              {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                  String msg = describeItem(audioItem);
                  if (msg.length() == 0)
                    msg = getString(R.string.listening_to, ActivityLabels.getLabel(this,
                      activityClassIndex));
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                }
                else
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
              else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              if (shareIntent != null)
              {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          }
          default:
          {
            switch (groupId)
            {
              // Download the track, then play it.
              case 11:
              {
                if (playlist != null)
                {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                  {
                    // A fresh request code keeps this PendingIntent distinct from earlier ones,
                    // since request codes take part in PendingIntent identity.
                    int requestId = IdGenerator.nextId();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.selritra.OST.Naruto.Shippuden.audio.action.PLAY", null,
                      this, AudioService.class);
                    playIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                      playIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio535510_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                      playIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TITLE", title);
                    // The play intent also carries the playlist id, the manager's action prefix,
                    // the title and a pending intent that loads this activity's playlist file.
                    Intent loadIntent = Audio535510_PlaylistManager.createLoadIntent(this,
                      "Audio535510_playlist.json");
                    playIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.
                      nextId(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (pendingIntent != null)
                    {
                      // A bound cache service downloads directly with the pending play intent;
                      // otherwise a DOWNLOAD intent with AUTOPLAY set starts the cache service.
                      if (audioCacheService != null)
                      {
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                      }
                      else
                      {
                        Intent intent = new Intent("com.selritra.OST.Naruto.Shippuden.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY", true);
                        intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                      }
                      break;
                    }
                    // Reached only when PendingIntent.getService returned null.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                return true;
              }
              // Queue the track for download.
              case 12:
              {
                if (playlist != null)
                {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                  {
                    if (audioCacheService != null)
                    {
                      audioCacheService.queueDownload(audioItem.uri);
                    }
                    else
                    {
                      Intent intent = new Intent("com.selritra.OST.Naruto.Shippuden.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI", audioItem.uri);
                      intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY", false);
                      startService(intent);
                    }
                    return true;
                  }
                }
                return true;
              }
              // Cancel a queued or running download.
              case 13:
              {
                if (playlist != null && audioCacheService != null)
                {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                    String uri = audioItem.uri;
                    // The status is read again from the cache map because it may have changed
                    // since the menu was built. Only a queued or running download gets a CANCEL
                    // intent, stamped with the current time and the open cache file name.
                    if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
                    {
                      CacheItem.DownloadStatus status = audioCacheService.cacheMap.getStatus(uri);
                      if (status == CacheItem.DownloadStatus.QUEUED ||
                        status == CacheItem.DownloadStatus.DOWNLOADING)
                      {
                        Intent i = new Intent("com.selritra.OST.Naruto.Shippuden.FileDownloader.action.CANCEL", null,
                          audioCacheService.getApplicationContext(), FileDownloader.class);
                        i.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI", uri);
                        i.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TIMESTAMP", System.currentTimeMillis());
                        i.putExtra("com.selritra.OST.Naruto.Shippuden.extra.AUDIO_CACHE_FILENAME",
                          audioCacheService.currentFile);
                        audioCacheService.startService(i);
                        return true;
                      }
                    }
                  }
                }
                return true;
              }
              // Play the track.
              case 14:
              case 15:
              {
                // Falls out of the inner switch to the final return true.
                playTrack(index);
                break;
              }
              // Pause the track.
              case 16:
              {
                // Pause and stop act only when the service plays this list and the chosen row is
                // the active one; either way the entry counts as handled.
                if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isActive(index))
                {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                  startService(pauseIntent);
                  return true;
                }
                return true;
              }
              // Stop the track.
              case 17:
              {
                if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isActive(index))
                {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                  startService(stopIntent);
                  return true;
                }
                return true;
              }
              // Start the track over.
              case 18:
              {
                // On the active track it seeks to 0 and clears the saved position. On any other
                // track it only clears the saved position, which needs the cache service. The list
                // is then redrawn.
                if (audioService != null && playlist != null)
                {
                  boolean refresh = false;
                  if (playlist.matches(audioService.getPlaylist()) && playlist.isActive(index))
                  {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                      audioCacheService.setPlaybackPosition(playlist.getItemPath(index), 0);
                    refresh = true;
                  }
                  else if (audioCacheService != null)
                  {
                    audioCacheService.setPlaybackPosition(playlist.getItemPath(index), 0);
                    refresh = true;
                  }
                  if (refresh)
                  {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                return true;
              }
              // Delete the downloaded file.
              case 19:
              {
                if (playlist != null)
                {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                    // A bound cache service deletes directly; otherwise a DELETE intent starts it.
                    if (audioCacheService != null)
                    {
                      audioCacheService.deleteCachedFile(audioItem.uri);
                      return true;
                    }
                    Intent intent = new Intent("com.selritra.OST.Naruto.Shippuden.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                    return true;
                  }
                }
                return true;
              }
              default:
              {
                return super.onContextItemSelected(item);
              }
            }
            return true;
          }
        }
      }
      else if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
          gettingTrackInfoItem = audioItem;
          showDialog(GET_TRACK_INFO_DIALOG);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  /**
   * SHUFFLE only switches the colour to active and keeps the current drawable; every other mode
   * resets the icon and dims it.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE:
        {
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }
  /**
   * Also clears progressWhenReady, so a later menu creation does not restart the spinner.
   */
  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, null);
    progressWhenReady = false;
  }
  /**
   * statusText is updated even when the view cannot be found, so saved state and the no_track
   * comparisons stay correct.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }
  /**
   * OFF and ALL_TRACKS share an icon and differ by colour; ONE_TRACK has its own icon in the
   * active colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      switch (repeatMode)
      {
        case OFF:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
          indicator.setColorFilter(color);
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }
  /**
   * True for a non-null uri that differs from lastErrorHtml. onPrepareDialog uses it to decide
   * whether a live stream's info is fetched or an empty result is shown.
   */
  private boolean hasNewHtml(String html)
  {
    return html != null && !html.equals(lastErrorHtml);
  }
  /**
   * Needs a bound cache service and a non-empty path that exists on disk; CacheSyncTask calls it
   * from its worker thread.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return audioCacheService != null && path != null && path.length() > 0
      && new File(path).exists();
  }
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  /**
   * Inflates the controls from the stub, wires the buttons, sets up the list, restores dialog and
   * menu state and reads the auto-play extras. The playlist then comes from one of three paths:
   * wait for a busy manager's broadcast, load an expandable list, or build it straight from
   * resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null)
    {
      supportActionBar.show();
      supportActionBar.setTitle(R.string.Audio535510_activity_title);
    }
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout rather than taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    recyclerView = findViewById(R.id.recycler);
    // The layout must contain R.id.recycler, since it is used without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (activityClassIndex == -1)
    {
      String[] classes = getResources().getStringArray(R.array.activity_000_classes);
      String name = getClass().getName();
      String prefix = getPackageName() + ".";
      int classIndex = -1;
      for (int i = 0; i < classes.length; i++)
      {
        if (name.equals(prefix + classes[i]))
        {
          classIndex = i;
          break;
        }
      }
      activityClassIndex = classIndex;
    }
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
      gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      // A restored fetch item marks track info as pending, which makes the playlist load below use
      // a max age of 0.
      if (gettingTrackInfoItem != null)
        trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Auto-play on start applies only to a fresh launch that did not come from the notification.
    autoPlayOnStart = savedInstanceState == null && !fromNotification;
    if (!Audio535510_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // The max age is one day, or 0 while track info is showing or a lookup is pending.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // Non-expandable lists are built synchronously from the four resource arrays and shown at
        // once, without the manager.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio535510/playlist_976330_853212_535510";
        builder.source = Playlist.Builder.Source.RESOURCES;
        Resources resources = getResources();
        builder.setTracks(resources.getStringArray(R.array.Audio535510_track_files),
          resources.getStringArray(R.array.Audio535510_track_titles),
          resources.getStringArray(R.array.Audio535510_track_descriptions),
          resources.getStringArray(R.array.Audio535510_track_types));
        builder.continueMode = Playlist.ContinueMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else
    {
      // On recreation playlistExpandable was restored, so only a fresh start asks Playlist again.
      // The spinner shows if the busy manager is expanding.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      if (Audio535510_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ContentAds.show(this, findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    // -1 picks the toolbar theme's text colour for the controls.
    applyControlColor(-1);
  }
  /**
   * TRACK_INFO_DIALOG inflates its view once per created dialog and keeps it for onPrepareDialog.
   * OK or cancel clears showingTrackInfo. Cancelling GET_TRACK_INFO_DIALOG cancels the running
   * fetch and removes the dialog, so the next showDialog builds and prepares a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case TRACK_INFO_DIALOG:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }).create();
      }
      case GET_TRACK_INFO_DIALOG:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }
  /**
   * Pins the share action to the bar when allowed. The refresh item is kept only when
   * needRefreshAction is set, and a spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (optionsShareAllowed)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        startRefreshSpinner();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  /**
   * goto_current_track only shows a toast. Refresh saves the scroll row and then expands. Repeat
   * entries need a playlist, else super handles them. Share prefers the service's current title
   * plus a remote uri, then the local current item, then the activity label. Stop sends the
   * service's stop action.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh:
      {
        savePosition();
        requestExpandPlaylist();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.share:
      {
        String msg = "";
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track)))
            msg = getString(R.string.listening_to, title);
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote())
          {
            if (msg.length() > 0)
              msg = msg + " ";
            msg = msg + current.uri;
          }
        }
        else if (playlist != null && playlist.getIndex() != -1)
        {
          msg = describeItem(playlist.getCurrentItem());
        }
        String text = msg.length() == 0
          ? getString(R.string.listening_to, ActivityLabels.getLabel(this, activityClassIndex)) : msg;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;
      }
      default:
      {
        handled = false;
        break;
      }
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }
  @Override
  protected void onPause()
  {
    // The scroll row is stored on every pause so refreshList can return to it.
    super.onPause();
    savePosition();
    retainedConfig = false;
  }
  /**
   * For TRACK_INFO_DIALOG, fills the title (or a placeholder) and shows each artist, album, year,
   * stream and description section only when its text is non-empty. For GET_TRACK_INFO_DIALOG,
   * starts the fetch that fits the item: stream info for live items, asset tags for assets and
   * remote tags otherwise. With no item the dialog is removed.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
            : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll applies after the description text has been laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == GET_TRACK_INFO_DIALOG)
    {
      final AudioItem item = gettingTrackInfoItem;
      if (item != null)
      {
        if (item.source.isLive())
        {
          if (hasNewHtml(item.uri))
          {
            // The task's listener routes its result through showTrackInfo, which closes the
            // progress dialog and opens the info dialog.
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
            {
              @Override
              public void onShoutcastInfo(DownloadResult result)
              {
                showTrackInfo(item, result);
              }
            });
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          // When hasNewHtml is false, an empty result shows just the item title.
          showTrackInfo(item, DownloadResult.empty());
          return;
        }
        // Tag readers may call back off the main thread, so the dialog swap is posted. An empty
        // title falls back to the item title, while album, artist and year are shown as given.
        TrackTagsListener tagsListener = new TrackTagsListener()
        {
          @Override
          public void onTags(final String title, final String album, final String artist, final String year)
          {
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(GET_TRACK_INFO_DIALOG);
                  trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });
            }
          }
        };
        if (item.isAsset())
        {
          AssetTagReaderTask assetTask = new AssetTagReaderTask(tagsListener);
          trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist.folder;
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(GET_TRACK_INFO_DIALOG);
                }
              });
            }
            return;
          }
        }
        RemoteTagReaderTask remoteTask = new RemoteTagReaderTask(tagsListener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(GET_TRACK_INFO_DIALOG);
          }
        });
      }
    }
  }
  /**
   * Only expandable lists react. EXPANDED status starts a new expansion, SAVED reloads with a
   * one-day max age, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      ContentAds.refresh();
      PlaylistStatus status = Audio535510_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        requestExpandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The scroll offset is read from the live dialog view only while it is showing; otherwise no
    // offset is written and onCreate reads 0.
    super.onSaveInstanceState(outState);
    if (gettingTrackInfoItem != null)
      outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
    outState.putString(STATE_LAST_BAD7_HTML, lastErrorHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }
  /**
   * Binds the playback service once with a START intent (guarded by both flags), binds the cache
   * service, and registers each receiver only if its field is null. onStop unregisters them and
   * nulls the fields again. updateControls runs last with whatever is bound so far.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    streamType = PodcastPreferences.getStreamType(this);
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.selritra.OST.Naruto.Shippuden.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selritra.OST.Naruto.Shippuden.broadcast.STATE_CHANGED");
      filter.addAction("com.selritra.OST.Naruto.Shippuden.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selritra.OST.Naruto.Shippuden.broadcast.POSITION_CHANGED");
      filter.addAction("com.selritra.OST.Naruto.Shippuden.broadcast.TRACK_CHANGED");
      filter.addAction("com.selritra.OST.Naruto.Shippuden.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selritra.OST.Naruto.Shippuden.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selritra.OST.Naruto.Shippuden.Audio535510.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    updateControls();
  }
  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
   * task, unbinds both services and unregisters every receiver. It also drops cached views so
   * updateControls looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio535510_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }
  @Override
  protected void onUserLeaveHint()
  {
  }
  /**
   * Brings the cache state of every playlist item in line with the files on
   * storage and with what the playback service is doing.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by the caller before execute; the worker thread reads the activity's playlist and
     * services through it.
     */
    Audio535510 activity;
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist list = activity.playlist;
      boolean changed = false;
      // Nothing changes without both a playlist and a bound cache service. Read-only mounted
      // storage still counts as available for checking files.
      if (list != null && activity.audioCacheService != null)
      {
        String storageState = Environment.getExternalStorageState();
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
          || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
        boolean canDownload = NetworkChecker.isAvailable();
        if (activity.audioService != null)
        {
          // Without this list playing, every item is treated as not current, so no item is marked
          // playing or paused.
          boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem current;
          if (playingThisList)
            current = activity.audioService.getCurrentItem();
          else
            current = AudioItem.empty();
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent;
              // Uris are normalized and compared ignoring case.
              if (current != null && item.uri != null && current.uri != null)
                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
              else
                isCurrent = false;
              if (activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A downloaded entry whose file is gone or unreachable is unmerged. An entry
                // marked DOWNLOADED but not merged is merged if its file exists, or reset to NONE.
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)))
                  {
                    activity.audioCacheService.setMerged(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
                    activity.audioCacheService.setMerged(uri, true);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                  changed = true;
                }
                CacheItem.DownloadStatus status = cacheItem.status;
                // Queued items are queued again when the network is available. A stale PLAYING or
                // STREAMING mark on any item that is not the current one of this playing list
                // becomes STOPPED.
                if (canDownload && status == CacheItem.DownloadStatus.QUEUED)
                {
                  if (item.isCacheable() && !item.source.isLive())
                    activity.audioCacheService.queueDownload(item.uri);
                }
                else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                  && (!playingThisList || !isCurrent))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                  changed = true;
                }
              }
              // The current item of the playing list is marked STREAMING, PLAYING or PAUSED from
              // the service's state.
              if (playingThisList && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // With no playback service, only the file checks run; playing marks are left as they
          // are.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)))
                  {
                    activity.audioCacheService.setMerged(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
                    activity.audioCacheService.setMerged(uri, true);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                  changed = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
    @Override
    protected final void onCancelled()
    {
    }
    /**
     * The list is redrawn only when the task was not cancelled, some status changed and the list
     * view still exists.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
  /**
   * Keys under which onSaveInstanceState stores dialog, status and menu state and onCreate reads
   * it back.
   */
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
}
