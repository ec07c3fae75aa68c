/*
 * Mirrors the player state machine during a Cast session without playing any audio locally. Each
 * call moves _currentState through setState. Only prepareAsync and start check the Cast session,
 * and a missing or disconnected session turns them into ERROR. Path and volume are only stored.
 * Position and duration are fixed values, and seeking, release and setPosition do nothing.
 */
package com.sollavo.core.player;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

import java.util.EnumSet;

/**
 * The player while a Cast session is connected: the stream plays on the cast device, so this wrapper only
 * follows the player states for PlaybackService; it fails when the session is gone.
 */
public class CastPlayerWrapper extends PlayerWrapper
{
	private String _path;
	private float _volume = 1f;

	public CastPlayerWrapper(Context context)
	{
		super(context);
	}

	public void refreshImagesList(ShowModel show)
	{
		Logger.logD("Cast player: now showing " + show.getName() + " [" + show.getImageUrl() + "]");
	}

	private boolean isSessionConnected()
	{
		// The shared CastContext is asked on every check, so the answer follows the session as it
		// connects or drops.
		CastSession session = CastContext.getSharedInstance(_context).getSessionManager().getCurrentCastSession();
		return session != null && session.isConnected();
	}

	@Override
	public void setDataSource(String path)
	{
		// A source is accepted only in IDLE; in any other state the path is ignored, so reset has
		// to come first to change the source this way.
		if (_currentState == State.IDLE)
		{
			_path = path;
			setState(State.INITIALIZED);
		}
	}

	@Override
	public String getDataSource()
	{
		return _path;
	}

	@Override
	public void prepareAsync()
	{
		// Preparing finishes within this call. With a session, setState runs three times in a row
		// (PREPARING, PREPARED, STARTED), so the wrapper ends up started without a separate start
		// call. Without a session it ends in ERROR.
		if (EnumSet.of(State.INITIALIZED, State.STOPPED).contains(_currentState))
		{
			setState(State.PREPARING);
			if (isSessionConnected())
			{
				setState(State.PREPARED);
				setState(State.STARTED);
			}
			else
			{
				Logger.logE("Cast player: no connected cast session");
				setState(State.ERROR);
			}
		}
	}

	@Override
	public void forcedStop()
	{
		setState(State.STOPPED);
	}

	@Override
	public boolean isSeekEnabled()
	{
		return false;
	}

	@Override
	public void seekTo(int msec)
	{
	}

	@Override
	public void pause()
	{
		// Pausing while already PAUSED is allowed and just sets PAUSED again.
		if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState))
		{
			setState(State.PAUSED);
		}
	}

	@Override
	public void start()
	{
		if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState))
		{
			// A lost session turns start into ERROR rather than keeping the previous state.
			setState(isSessionConnected() ? State.STARTED : State.ERROR);
		}
	}

	@Override
	public void setVolume(float volume, boolean influenceSystemVolume)
	{
		_volume = volume;
	}

	@Override
	public float getVolume()
	{
		return _volume;
	}

	@Override
	public boolean isPlaying()
	{
		return _currentState == State.STARTED;
	}

	@Override
	public void stop()
	{
		// IDLE, INITIALIZED and ERROR are left unchanged by stop.
		if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState))
		{
			setState(State.STOPPED);
		}
	}

	@Override
	public void changePlayedUrl(String streamUrl)
	{
		// Unlike setDataSource, this replaces the path in any state and leaves the state alone.
		_path = streamUrl;
	}

	@Override
	public void reset()
	{
		if (_currentState != State.IDLE)
		{
			setState(State.IDLE);
		}
	}

	@Override
	public void release()
	{
	}

	@Override
	public int getPosition()
	{
		// No position is tracked while casting, so -1 is returned whatever the state.
		return -1;
	}

	@Override
	public int getDuration()
	{
		return -1;
	}

	@Override
	public void setPosition(int position)
	{
	}

	@Override
	public void setInternetLost(boolean internetIsLost)
	{
	}
}
