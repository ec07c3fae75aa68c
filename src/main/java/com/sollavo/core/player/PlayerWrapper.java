/*
 * Base class for playback engines: subclasses implement the playback operations, while the base
 * holds the shared state field, starting at IDLE, and reports real changes to one optional
 * StateListener. setState updates _currentState and notifies the listener synchronously on the
 * calling thread. The AudioManager is fetched lazily for volume range queries.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;

import com.sollavo.core.utils.Logger;

public abstract class PlayerWrapper
{
	public interface StateListener
	{
		public void onStateChanged(PlayerWrapper wrapper, State state, String errorText);
	}

	public enum State
	{
		IDLE,
		ERROR,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		STOPPED,
		PLAYBACK_COMPLETE,
		PAUSED,
		REDIRECT
    };

    public abstract void setDataSource(String path);
	public abstract String getDataSource();
	public abstract void prepareAsync();
	public abstract void forcedStop();

	public abstract boolean isSeekEnabled();
	public abstract void seekTo(int msec);
	public abstract void pause();
	public abstract void start();

	public abstract void setVolume(float volume, boolean influenceSystemVolume);
	public abstract float getVolume();

	public abstract boolean isPlaying();
	public abstract void stop();
	public abstract void changePlayedUrl(String streamUrl);
	public abstract void reset();
	public abstract void release();
	public abstract int getPosition();
	public abstract int getDuration();
	public abstract void setPosition(int position);
	public abstract void setInternetLost(boolean internetIsLost);

	protected final Context _context;
	private AudioManager _audioManager;

	protected PlayerWrapper.State _currentState = PlayerWrapper.State.IDLE;
	private PlayerWrapper.StateListener _stateListener;

	public PlayerWrapper(Context context)
	{
		_context = context;
	}

	public void setStateListener(PlayerWrapper.StateListener listener)
	{
		_stateListener = listener;
	}

	protected void setState(PlayerWrapper.State newState)
	{
		setState(newState, null);
	}

	/**
	 * Each call is logged, but the listener hears only actual changes, so a second ERROR carrying
	 * new additionalInfo, e.g. "silent", never reaches it.
	 */
	protected void setState(PlayerWrapper.State newState, String additionalInfo)
	{
    	Logger.logD("Player [" + _currentState + "] --> [" + newState + "]");
		if(_currentState != newState)
		{
			_currentState = newState;
			if(_stateListener != null)
			{
				_stateListener.onStateChanged(this, newState, additionalInfo);
			}
		}
	}

	public PlayerWrapper.State getState()
	{
		return _currentState;
	}
	
	protected int getMaxVolume()
	{
		// Upper bound of the music stream's volume index as reported by AudioManager.
		return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	protected AudioManager getAudioManager()
	{
		if(null == _audioManager)
		{
			_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		}
		return _audioManager;
	}
}
