package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

import java.util.EnumSet;

/**
 * The player while a Cast session is connected: the stream plays on the cast device, driven by its RemoteMediaClient.
 */
public class CastPlayerWrapper extends PlayerWrapper
{
	private String _path;
	private boolean _seekable;
	private float _volume = 1f;
	private MediaMetadata _metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

	public CastPlayerWrapper(Context context)
	{
		super(context);
	}

	public void refreshImagesList(ShowModel show)
	{
		MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
		metadata.putString(MediaMetadata.KEY_TITLE, show.getName());
		if (show.getImageUrl() != null)
		{
			metadata.addImage(new WebImage(Uri.parse(show.getImageUrl())));
		}
		_metadata = metadata;
	}

	@Override
	public void setDataSource(String path)
	{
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
		if (EnumSet.of(State.INITIALIZED, State.STOPPED).contains(_currentState))
		{
			setState(State.PREPARING);
			load(0);
		}
	}

	private void load(long position)
	{
		RemoteMediaClient client = getClient();
		if (client == null)
		{
			Logger.logE("Cast player: no connected cast session");
			setState(State.ERROR);
			return;
		}
		boolean live = PlaybackDataStore.getInstance().isPlayedShowLive();
		ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
		if (show != null)
		{
			refreshImagesList(show);
		}
		_seekable = !live;
		MediaInfo mediaInfo = new MediaInfo.Builder(_path)
				.setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(_path.contains(".m3u8") ? "application/x-mpegURL" : "audio/mpeg")
				.setMetadata(_metadata)
				.build();
		client.load(mediaInfo, true, position);
		setState(State.PREPARED);
		setState(State.STARTED);
	}

	private RemoteMediaClient getClient()
	{
		CastSession session = CastContext.getSharedInstance(_context).getSessionManager().getCurrentCastSession();
		return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
	}

	@Override
	public void forcedStop()
	{
		RemoteMediaClient client = getClient();
		if (client != null)
		{
			client.stop();
		}
		setState(State.STOPPED);
	}

	@Override
	public boolean isSeekEnabled()
	{
		return _seekable;
	}

	@Override
	public void seekTo(int msec)
	{
		RemoteMediaClient client = getClient();
		if (client != null)
		{
			client.seek(msec);
		}
	}

	@Override
	public void pause()
	{
		RemoteMediaClient client = getClient();
		if (client != null && EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState))
		{
			client.pause();
			setState(State.PAUSED);
		}
	}

	@Override
	public void start()
	{
		RemoteMediaClient client = getClient();
		if (client != null && EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState))
		{
			client.play();
			setState(State.STARTED);
		}
	}

	@Override
	public void setVolume(float volume, boolean influenceSystemVolume)
	{
		_volume = volume;
		RemoteMediaClient client = getClient();
		if (client != null)
		{
			client.setStreamVolume(volume);
		}
	}

	@Override
	public float getVolume()
	{
		return _volume;
	}

	@Override
	public boolean isPlaying()
	{
		RemoteMediaClient client = getClient();
		return client != null && client.isPlaying();
	}

	@Override
	public void stop()
	{
		if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState))
		{
			forcedStop();
		}
	}

	@Override
	public void changePlayedUrl(String streamUrl)
	{
		_path = streamUrl;
		load(0);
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
		// The cast session belongs to the cast framework: nothing to free here
	}

	@Override
	public int getPosition()
	{
		RemoteMediaClient client = getClient();
		return client != null ? (int) client.getApproximateStreamPosition() : -1;
	}

	@Override
	public int getDuration()
	{
		RemoteMediaClient client = getClient();
		return client != null ? (int) client.getStreamDuration() : -1;
	}

	@Override
	public void setPosition(int position)
	{
		seekTo(position);
	}

	@Override
	public void setInternetLost(boolean internetIsLost)
	{
	}
}
