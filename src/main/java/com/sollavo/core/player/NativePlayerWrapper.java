/*
 * Wraps an Android MediaPlayer behind the PlayerWrapper state machine. It creates the player
 * lazily and tracks its life through _currentState. setDataSource, prepareAsync, start, pause and
 * stop each check the current state first and are ignored outside the states they accept.
 * MediaPlayer callbacks arrive through five listener fields, which log, forward to the overridable
 * hook methods and then move the state on, so preparation runs straight into playback. An optional
 * redirect path resolves the URL first and sets the data source in OnFinished, and a delayed check
 * fails a preparation that stalls without network.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.RedirectResolver;
import com.sollavo.core.utils.RedirectResolver.OnRedirectHandler;

import java.io.IOException;
import java.util.EnumSet;

public class NativePlayerWrapper extends PlayerWrapper implements OnRedirectHandler
{
	private static final float GRANULARITY = 100f;
	
	private MediaPlayer _player;
	private float _currentVolume;
	private String _initialPath;
	private RedirectResolver _resolver;
	private boolean _seekable;
    private boolean internetGone = false;
	
	/**
	 * Preparation always ends in playback: the state passes through PREPARED, the hook runs, and
	 * the player is started at once, leaving the wrapper STARTED without any start() call.
	 */
	private OnPreparedListener mOnPreparedListener = new OnPreparedListener() {
		public void onPrepared(MediaPlayer player)
		{
			Logger.logD("on prepared");
			setState(State.PREPARED);
			_wrapper.onPrepared(player);
			_player.start();
			_wrapper.setState(State.STARTED);
		}
	};
	
	private OnCompletionListener mOnCompletionListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp)
		{
			Logger.logD("on completion");
			_wrapper.onCompletion(mp);
			_wrapper.setState(State.PLAYBACK_COMPLETE);
		}
	};
	
	private OnBufferingUpdateListener mOnBufferingUpdateListener = new OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			Logger.logD("on buffering update");
			_wrapper.onBufferingUpdate(mp, percent);
		}
	};
	
	/**
	 * Returning true marks the error as handled, so MediaPlayer does not go on to call the
	 * completion listener. The listed what/extra combinations are reported with the error type
	 * "silent" so the state listener can tell them apart; every other error passes null.
	 */
	private OnErrorListener mOnErrorListener = new OnErrorListener() {
		public boolean onError(MediaPlayer player, int what, int extra)
		{
			Logger.logE(String.format("Native player failed [%d]:[%d]", what, extra));
			String errorType = null;
			if((what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -38) || (what == -38))
			{
				errorType = "silent";
			}
			_wrapper.onError(player, what, extra);
			_wrapper.setState(State.ERROR, errorType);
			return true;
		}
	};
	
	private OnInfoListener mOnInfoListener = new OnInfoListener() {
		public boolean onInfo(MediaPlayer mp, int what, int extra)
		{
			Logger.logD(String.format("on info, what: [%d], extra: [%d]", what, extra));
			return _wrapper.onInfo(mp, what, extra);
		}
	};
	
	/**
	 * Self reference used by the anonymous listeners above; they read it only when a callback
	 * fires, after construction, so the field order does not matter.
	 */
	private NativePlayerWrapper _wrapper = this;
	private boolean _useResolver = false;
	
	public NativePlayerWrapper(Context context)
	{
		super(context);
		// Creating the player here registers the listeners at once, so callbacks are attached even
		// before prepareAsync.
		registerListeners(getPlayer());
	}
	
	/**
	 * Accepted only in IDLE; in any other state the path is dropped without error. With the
	 * resolver on, the path is only stored and reaches the player later in OnFinished. Any failure
	 * leaves the wrapper in ERROR.
	 */
	@Override
	public void setDataSource(String path)
	{
		if(_currentState == State.IDLE)
		{
			try
			{
				_initialPath = path;
				if(!_useResolver) getPlayer().setDataSource(path);
				setState(State.INITIALIZED);
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
				setState(State.ERROR);
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
				setState(State.ERROR);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setState(State.ERROR);
			}
		}
	}
	
	@Override
	public String getDataSource()
	{
		return _initialPath;
	}
	
	@Override
	public void setInternetLost(boolean isItLost) {

	}

	/**
	 * Runs only from INITIALIZED or STOPPED. registerListeners(getPlayer()) also makes sure
	 * _player exists before the direct _player.prepareAsync call, and the result arrives later
	 * through mOnPreparedListener or mOnErrorListener.
	 */
	@Override
	public void prepareAsync()
	{
		Logger.logD("prepareAsync()");
		if(EnumSet.of(State.INITIALIZED, State.STOPPED).contains(_currentState))
		{
			registerListeners(getPlayer());
			setState(State.PREPARING);
			startAutoStopper();
			if(_useResolver)
			{
				_resolver = new RedirectResolver(Uri.parse(_initialPath));
				_resolver.setOnRedirectHandler(this);
				_resolver.start();
			}
			else
			{
				_player.prepareAsync();
			}
		}
	}
	
	/**
	 * Five seconds after preparing starts, a wrapper still in PREPARING while PlaybackService
	 * reports no connection is stopped and put in ERROR. new Handler() binds to the calling
	 * thread's Looper, so prepareAsync must run on a thread that has one.
	 */
	private void startAutoStopper() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (_currentState == State.PREPARING && !PlaybackService.getInstance().checkInternetConnection()) {
					stop();
					setState(State.ERROR);
				}
			}
		}, 5000);
	}

	@Override
	public boolean isPlaying()
	{
		Logger.logD("isPlaying()");
		// MediaPlayer.isPlaying is asked only when a player exists and the wrapper is not in
		// ERROR; otherwise the answer is false.
		return _player != null && _currentState != State.ERROR ? _player.isPlaying() : false;
	}
	
	/**
	 * Unlike setPosition, a call outside PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETE throws
	 * instead of being ignored.
	 */
	@Override
	public void seekTo(int msec)
	{
		Logger.logD("seekTo()");
		if(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState) == false)
		{
			throw new RuntimeException();
		}
		_player.seekTo(msec);
	}
	
	@Override
	public boolean isSeekEnabled()
	{
		return _seekable;
	}
	
	@Override
	public void pause()
	{
		Logger.logD("pause()");
		// PAUSED is accepted too, so a repeated pause pauses again and sends no new state
		// notification.
		if(EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState))
		{
			_player.pause();
			setState(State.PAUSED);
		}
	}
	
	@Override
	public void start()
	{
		Logger.logD("start()");
		// Listeners are re-attached before starting, and the flag set by
		// bufferingOnLooseConnection is cleared once playback resumes.
		if(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState))
		{
			registerListeners(getPlayer());
			getPlayer().start();
			setState(State.STARTED);
            internetGone = false;
		}
	}
	
	/**
	 * Unlike stop, ignores the current state and reports STOPPED even when no player exists.
	 */
	@Override
	public void forcedStop()
	{
		Logger.logD("forcedStop()");
		if(_player != null) _player.stop();
		setState(State.STOPPED);
	}
	
	@Override
	public void stop()
	{
		Logger.logD("stop()");
		// PREPARING is included so the auto stopper can cancel a preparation in progress.
		if(EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState))
		{
			_player.stop();
			setState(State.STOPPED);
		}
	}
	
	/**
	 * Swaps streams by releasing the current player, which nulls _player, so the following
	 * getPlayer() calls build a fresh MediaPlayer with the stored volume reset to 1f. The state is
	 * not set to PREPARING here; mOnPreparedListener moves it to PREPARED and STARTED once the new
	 * source is ready.
	 */
	@Override
	public void changePlayedUrl(String streamUrl) {
		_initialPath = streamUrl;
		getPlayer().stop();
		release();
		try
		{
			getPlayer().setDataSource(streamUrl);
			registerListeners(getPlayer());
			getPlayer().prepareAsync();
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			setState(State.ERROR);
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			setState(State.ERROR);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setState(State.ERROR);
		}
	}
	
	@Override
	public void reset()
	{
		// Seekability is restored on every reset, even when already IDLE, because only onInfo
		// clears it.
		_seekable = true;
		if(!_currentState.equals(State.IDLE))
		{
			Logger.logD("reset()");
			release();
			setState(State.IDLE);
		}
	}
	
	@Override
	public void release()
	{
		// Listeners are detached before release so the released player sends no more callbacks;
		// _player becomes null and the next getPlayer() builds a new one.
		unregisterListeners(_player);
		if(_player != null) _player.release();
		_player = null;
		if(_resolver != null) _resolver.cancel();
		Logger.logD("release()");
	}
	
	@Override
	public void setPosition(int position)
	{
		Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
		if(_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState))
		{
			try
			{
				_player.seekTo(position);
			}
			catch(Exception ex)
			{
				Logger.logV("MPS seekTo exception: " + ex);
			}
		}
	}
	
	public int getPosition()
	{
		try {
			// internetGone lets the position still be read while bufferingOnLooseConnection holds
			// the wrapper in PREPARING.
			if(_player != null && (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState) || internetGone))
			{
				int position;
				int duration = getDuration();
				// After completion the duration stands in for the position, e.g. a finished 180000
				// ms track reports 180000; a negative duration falls through to the live position.
				if(_currentState == State.PLAYBACK_COMPLETE && duration >= 0) return duration;
				try
				{
					position = _player.getCurrentPosition();
				}
				catch(Exception e)
				{
					// A failing read reports -1, the same value used for states with no readable
					// position.
					position = -1;
				}
				return position;
			}
			else
			{
				Logger.logE("");
			}
		}
		catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	@Override
	public int getDuration()
	{
		try {
			// Gives -1 when no player exists, in a state without a known duration, or when the
			// player call throws.
			if(_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState))
			{
				int duration;
				try
				{
					duration = _player.getDuration();
				}
				catch(Exception e)
				{
					duration = -1;
				}
				return duration;
			}
		}
		catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public void onPrepared(MediaPlayer mp)
	{

	}
	
	public void onCompletion(MediaPlayer mp)
	{

	}
	
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{

	}
	
	private boolean onError(MediaPlayer mp, int what, int extra)
	{
		return false;
	}
	
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		switch(what)
		{
			// Once the player reports the stream cannot be seeked, isSeekEnabled stays false until
			// the next reset().
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			{
				_seekable = false;
				break;
			}
		}
		return false;
	}

	@Override
	public void setVolume(float volume, boolean influenceSystemVolume) {
		Logger.logD("NativePlayer setVolume volume=" + volume);
		// The same volume goes to both channels, and the value is stored even with no player,
		// though the next getPlayer() sets it back to 1f.
		if(_player != null) _player.setVolume(volume, volume);
		_currentVolume = volume;
	}

	@Override
	public float getVolume() {
		return _currentVolume;
	}

	public void internetGain() {
		// Moving to PAUSED makes start() accepted again after a connection loss.
		setState(State.PAUSED);
	}

	public void bufferingOnLooseConnection() {
		Logger.logD("Internet connection gone");
		Logger.logE("ERROR: Native player. Internet connection gone. Player state: " + _wrapper.getState());
		// Skipped when already preparing or failed; otherwise the wrapper is marked as waiting for
		// network and shown as PREPARING.
		if (!EnumSet.of(State.PREPARING, State.ERROR).contains(_wrapper.getState())) {
			internetGone = true;
			_wrapper.setState(State.PREPARING);
		}
	}

	private void registerListeners(MediaPlayer player)
	{
		player.setOnPreparedListener(mOnPreparedListener);
		player.setOnCompletionListener(mOnCompletionListener);
		player.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		player.setOnErrorListener(mOnErrorListener);
		player.setOnInfoListener(mOnInfoListener);
	}
	
	private void unregisterListeners(MediaPlayer player)
	{
		if(player != null)
		{
			player.setOnPreparedListener(null);
			player.setOnCompletionListener(null);
			player.setOnBufferingUpdateListener(null);
			player.setOnErrorListener(null);
			player.setOnInfoListener(null);
		}
	}
	
	/**
	 * Lazily creates the MediaPlayer with a partial wake lock so the CPU keeps running during
	 * playback with the screen off; this needs the WAKE_LOCK permission. Each new player starts at
	 * stored volume 1f.
	 */
	private MediaPlayer getPlayer()
	{
		if(null == _player)
		{
			_player = new MediaPlayer();
			_player.setWakeMode(_context, PowerManager.PARTIAL_WAKE_LOCK);
			_currentVolume = 1f;
		}
		return _player;
	}

	@Override
	public void OnRedirect(Uri fromURI, Uri toURI, int count)
	{
		// No action
	}

	@Override
	public boolean shouldFollow(Uri targetURI)
	{
		// Every redirect target is followed.
		return true;
	}

	@Override
	public void OnFinished(Uri targetURI)
	{
		try
		{
			// With no resolved target the original path is used; otherwise the target is mapped
			// through a content query, which yields "" when it fails.
			String finalPath = targetURI==null?_initialPath:	getRealPathFromURI(_context, targetURI);

			getPlayer().setDataSource(finalPath);
			getPlayer().prepareAsync();
		}
		catch(IOException e)
		{
			Logger.logE("Failed to set data source to MediaPlayer", e);
		}
		catch(IllegalStateException e)
		{
			Logger.logE("Failed to set data source to MediaPlayer", e);
		}

	}


	/**
	 * Reads the DATA column of the first row returned for contentUri. A null cursor, missing
	 * column or empty result throws inside the try and ends in "", as does a failing close; Errors
	 * are rethrown after the cursor is closed.
	 */
	public String getRealPathFromURI(Context applicationContext, Uri contentUri)
			throws NullPointerException {
		Cursor cursor = null;
		String path;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = applicationContext.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} catch (Throwable t) {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
			}
			// Errors are passed on, any other failure yields an empty path
			if (t instanceof Error) {
				throw (Error) t;
			}
			t.printStackTrace();
			return "";
		}
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return path;
	}
}
