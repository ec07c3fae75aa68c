/*
 * Static front end for playback: commands become intents started against PlaybackService, while
 * queries read the running service through PlaybackService.getInstance() and fall back to defaults
 * when none exists. lastAction records the last command sent, so play can stop an earlier play
 * first and resume can skip when a play is already pending. The ShowModel overloads pick the
 * stream, preroll and continuous-notification flag, and the live variants also record the played
 * show in PlaybackDataStore.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;

import java.util.EnumSet;

public class PlaybackServiceHelper
{
	/**
	 * Last command sent from here; null until the first one.
	 */
	private static String lastAction;
	/**
	 * Wall-clock milliseconds of the latest play request.
	 */
	private static long startPlayingTime;
	
	/**
	 * A second play in a row first sends a stop, which also clears the played show in
	 * PlaybackDataStore. streamType must be non-null, and prerollType must be non-null whenever
	 * prerollUrl is, since their value fields are read; isLive becomes the continuous-notification
	 * extra.
	 */
	private static void play(Context context, String streamUrl, StreamingConsts.StreamType streamType, String prerollUrl, StreamingConsts.StreamType prerollType, boolean isLive, String source)
	{
		if((lastAction != null) && lastAction.equals(PlaybackService.ACTION_PLAY)){
			stop(context);
		}

		lastAction = PlaybackService.ACTION_PLAY;

		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(PlaybackService.ACTION_PLAY);
		intent.putExtra(PlaybackService.STREAM_URL_KEY, streamUrl);
		intent.putExtra(PlaybackService.STREAM_TYPE_KEY, streamType.value);
		if(source != null)
		{
			intent.putExtra(PlaybackService.SOURCE_KEY, source);
		}
		if(prerollUrl != null)
		{
			intent.putExtra(PlaybackService.PREROLL_URL_KEY, prerollUrl);
			intent.putExtra(PlaybackService.PREROLL_TYPE_KEY, prerollType.value);
		}
		intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, isLive);

		// Recorded even when context is null and no service is started.
		startPlayingTime=System.currentTimeMillis();

		if (context != null)
			context.startService(intent);
	}
	
	public static String getLastAction()
	{
		return lastAction;
	}
	
	public static long getStartPlayingTime()
	{
		return startPlayingTime;
	}
	
	public static void play(Context context, ShowModel show)
	{
		play(context, show.getStreamUrl(), show.getStreamUrlType(), show.getPrerollUrl(), show.getPrerollUrlType(), show.isLive(), null);
	}

	public static void play(Context context, ShowModel show, PrerollModel preroll)
	{
		// Here and in the source overload the continuous flag needs the show to be both endless
		// and live, while play(context, show) uses isLive alone.
		play(context, show.getStreamUrl(), show.getStreamUrlType(), preroll.getAudioUrl(), preroll.getAudioType(), show.isEndless() && show.isLive(), null);
	}
	
	public static void play(Context context, ShowModel show, String source)
	{
		play(context, show.getStreamUrl(), show.getStreamUrlType(), show.getPrerollUrl(), show.getPrerollUrlType(), show.isEndless() && show.isLive(), source);
	}

	@SuppressLint("StringFormatInvalid")
	public static void playLive(Context context)
	{
		ShowModel model = SollavoDataStore.getInstance().getCurrentShow();
        if(null != model){
			play(context, model.getStreamUrl(), model.getStreamUrlType(), null, null, true, null);
		}
		// With no current show nothing is sent, yet the played show is still set, to null.
		PlaybackDataStore.getInstance().setPlayedShow(model);
	}
	
	@SuppressLint("StringFormatInvalid")
	public static void playLive(Context context, PrerollModel preroll)
	{
		ShowModel model = SollavoDataStore.getInstance().getCurrentShow();
        if(null != model){
			play(context, model.getStreamUrl(), model.getStreamUrlType(), preroll.getAudioUrl(), preroll.getAudioType(), true, null);
		}
		PlaybackDataStore.getInstance().setPlayedShow(model);
	}

	/**
	 * Changes the stream on the running service directly, without an intent or a lastAction
	 * update; does nothing when no service instance exists.
	 */
	public static void changePlayedShow(ShowModel show)
	{
		PlaybackService service = PlaybackService.getInstance();
		if(service != null)
		{
			service.changePlayedParams(show.getStreamUrl(), show.getStreamUrlType(), show.getPrerollUrl(), show.getPrerollUrlType(), false);
		}
	}
	
	public static void resume(Context context)
	{
		// A pending play already covers playback, so resume is dropped; otherwise the resume
		// intent is sent only when the service reports PAUSED, though lastAction changes either
		// way.
		if((lastAction != null) && lastAction.equals(PlaybackService.ACTION_PLAY))
		{
			return;
		}
		lastAction = PlaybackService.ACTION_RESUME;
		if(getPlaybackState() == PlaybackService.PlaybackState.PAUSED)
		{
			Intent intent = new Intent(context, PlaybackService.class);
			intent.setAction(PlaybackService.ACTION_RESUME);
			context.startService(intent);
		}
	}
	
	public static void pause(Context context)
	{
		lastAction = PlaybackService.ACTION_PAUSE;
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(PlaybackService.ACTION_PAUSE);
		context.startService(intent);
	}
	
	public static void stop(Context context)
	{
		stop(context, true);
	}
	
	/**
	 * Passing removeShow as false stops playback but keeps the played show in PlaybackDataStore.
	 */
	public static void stop(Context context, boolean removeShow)
	{
		lastAction = PlaybackService.ACTION_STOP;
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(PlaybackService.ACTION_STOP);
		context.startService(intent);
		if(removeShow)
		{
			PlaybackDataStore.getInstance().setPlayedShow(null);
		}
	}
	
	public static int getPosition()
	{
		// Both this and getDuration give 0 when no service exists.
		int result = 0;
		PlaybackService service = PlaybackService.getInstance();
		if(service != null)
		{
			result = service.getPosition();
		}
		return result;
	}
	
	public static int getDuration()
	{
		int result = 0;
		PlaybackService service = PlaybackService.getInstance();
		if(service != null)
		{
			result = service.getDuration();
		}
		return result;
	}
	
	public static PlaybackService.PlaybackState getPlaybackState()
	{
		// INITIAL is reported when no service is running.
		PlaybackService.PlaybackState result = PlaybackService.PlaybackState.INITIAL;
		PlaybackService service = PlaybackService.getInstance();
		if(service != null)
		{
			result = service.getPlaybackState();
		}
		return result;
	}
	
	public static boolean isIdle()
	{
		PlaybackService.PlaybackState state = getPlaybackState();
		// Paused, never started and failed count as idle; any other state, such as LOADING or
		// PLAYING, counts as busy.
		return EnumSet.of(PlaybackService.PlaybackState.PAUSED, PlaybackService.PlaybackState.INITIAL, PlaybackService.PlaybackState.ERROR).contains(state);
	}
	
	public static boolean isPlayingPreroll()
	{
		boolean result = false;
		PlaybackService service = PlaybackService.getInstance();
		if(service != null)
		{
			result = service.isPlayingPreroll();
		}
		return result;
	}
	
	public static boolean isPlaying()
	{
		return getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
	}
	
	public static boolean isBuffering()
	{
		return getPlaybackState() == PlaybackService.PlaybackState.LOADING;
	}
}
