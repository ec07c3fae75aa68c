/*
 * Reads an HLS stream incrementally. It resolves the playlist, following redirects by hand, and
 * takes the first chunklist URL in it. It then sums that chunklist's #EXTINF durations and
 * collects its segment URLs. prepareStream returns the read end of a circular byte buffer. A
 * ChunkConsumer on one worker thread then downloads segments in order from an index chosen by the
 * seconds offset, drops a leading ID3 tag from each and writes the rest into the buffer. It closes
 * the buffer's write end after the last segment. Most failures call Native.free, report an
 * ErrorInfo through the streamer's onError, clear streamer.reading and make prepareStream return
 * null.
 */
package com.sollavo.core.player.streamer;

import com.sollavo.core.player.streamer.ErrorInfo.Severity;
import com.sollavo.core.player.streamer.StreamerBytesManager.BytesName;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoThreadFactory;
import com.sollavo.core.utils.Utils;
import com.bralevio.rc.lib.Native;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class IncrementalHlsReadThread
    extends IncrementalHttpInputStreamThread {

  private ExecutorService consumerThreadPool;
  private ChunkConsumer _consumer;
  private CircularByteBuffer buffer;
  /**
   * Bytes copied per read from a segment into the buffer.
   */
  private static final int CHUNK_SIZE = 1000;
  private float _totalDuration;
  private List<Float> _durations;

  private List<String> chunkUrls;
  private String playlistUrl;
  private static final String DURATION_PREFIX = "#EXTINF:";
  /**
   * Start point in seconds; a negative value means no index offset, so playback starts at the
   * first segment.
   */
  private final float _secondsOffset;

  protected IncrementalHlsReadThread(Streamer streamer, String streamURL, StreamingConsts.StreamType streamType, float secondsOffset) {
    super(streamer, streamURL, streamType);
    _secondsOffset = secondsOffset;
    consumerThreadPool = Executors.newSingleThreadExecutor(new SollavoThreadFactory("IncrementalHlsReadThreadPool"));
  }

  @Override
  protected InputStream prepareStream() throws IOException {
    BufferedReader r;
    playlistUrl = _streamURL;
    Logger.logD("IHlsRT: Reading playlist from " + playlistUrl);
    // A null history marks the first request in a possible redirect chain.
    r = readPlaylistUrl(playlistUrl, null);
    if (r == null) {
     // Handled this already by sending error. No need to print.
    	return null;
    }

    String chunklistUrl = getChunklistUrl(r);
    if (chunklistUrl == null) {
      return null;
    }
    Logger.logD("IHlsRT: Got chunklist: " + chunklistUrl);
    String nextUrl = buildFullUrl(chunklistUrl);
    // The chunklist's segments are relative to the chunklist itself
    playlistUrl = nextUrl;
    Logger.logD("IHlsRT: Getting chunk durations from: " + nextUrl);
    // The chunklist is fetched twice, once for durations and once for URLs, because each parser
    // reads its reader to the end and closes it.
    r = readUrl(nextUrl);
    if (r == null) {
      return null;
    }
    _durations = getChunksDuration(r);
    _totalDuration = 0;
    if(0 < _durations.size()) {
    	for(float duration:_durations){
    		
    		// Example: durations 10, 10 and 8.5 give a total of 28.5 seconds.
    		_totalDuration += duration;
    		
    	}
    }
    Logger.logD("Total duration is "+_totalDuration + "seconds");
    Logger.logD("IHlsRT: Reading chunklist from " + nextUrl);
    r = readUrl(nextUrl);

    if (r == null) {
      return null;
    }

    chunkUrls = getChunkUrls(r);
    if (chunkUrls.size() == 0) {
    	Native.free();
   		// An empty segment list is reported as non-fatal with anySuccess set.
   		ErrorInfo error = new ErrorInfo(Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, null, " Empty chunk list from: " + nextUrl);
    	_streamer.anySuccess = true;
    	_streamer.onError(error);
    	_streamer.reading = false;
      return null;
    }

    // The consumer thread writes into buffer.out while the streamer reads from buffer.in, with up
    // to 500000 bytes held between them.
    buffer = new CircularByteBuffer(500000, true, _streamer.bytesManager, BytesName.HLS_BYTE_BUFFER, 0);

    _consumer = new ChunkConsumer();
    if (_secondsOffset >= 0) {
      // getChunkIndex throws IllegalArgumentException for an offset beyond the total duration; it
      // leaves prepareStream before the consumer is started.
      _consumer.setIndexOffset(getChunkIndex(_secondsOffset));
    }
    consumerThreadPool.execute(_consumer);
    // The submitted consumer still runs; the pool only stops taking new tasks, and its thread ends
    // once the consumer finishes.
    consumerThreadPool.shutdown();

    return buffer.in;
  }

  @Override
  public float getDuration() {
	  return _totalDuration;
  }
  
  private BufferedReader readUrl(String urlStr)
      throws IOException {
    URL url;

    url = new URL(urlStr);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	urlConnection.addRequestProperty("User-Agent", "SollavoRadio/DR/"+Utils.getVersionName());
	// A 403 and a 404 are reported as non-fatal errors with user messages. For other error
	// statuses getInputStream throws IOException.
	int resp_code = urlConnection.getResponseCode();
	if(resp_code == HttpURLConnection.HTTP_FORBIDDEN) {
		urlConnection.disconnect();
		Native.free();
	    ErrorInfo error = new ErrorInfo(Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, "This station is currently not available in your area", null);
		_streamer.anySuccess = true;
		_streamer.onError(error);
		_streamer.reading = false;
		return null;
	}else if(resp_code == HttpURLConnection.HTTP_NOT_FOUND) {
		urlConnection.disconnect();
		Native.free();
	    ErrorInfo error = new ErrorInfo(Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, "This station is temporarily unavailable", null);
		_streamer.anySuccess = true;
		_streamer.onError(error);
		_streamer.reading = false;
		return null;
	}

	return new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

  }

  /**
   * Uses an Apache client with automatic redirects turned off, so 301 and 302 are followed here
   * and each URL is checked against the history.
   */
  private BufferedReader readPlaylistUrl(String urlStr, Set<String> redirectHistory)
      throws IOException {
    HttpContext localContext;
    HttpResponse response;

    if (redirectHistory == null) {
      redirectHistory = new HashSet<String>();
    } else {
      if (redirectHistory.contains(urlStr)) {
    	Native.free();
    	ErrorInfo error = new ErrorInfo(Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, null, "IHlsRT Circual redirect: " + urlStr);
    	_streamer.anySuccess = true;
    	_streamer.onError(error);
    	_streamer.reading = false;
    	return null;
      }
      // URLs are added only after a redirect, so at most five redirects are followed and a sixth
      // is reported as too many.
      if (redirectHistory.size() > 5) {
          Logger.logE("IHRT Too many redirects.");

	      Native.free();
	      ErrorInfo error = new ErrorInfo(Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, null, "IHlsRT Too many redirects.");
		  _streamer.anySuccess = true;
		  _streamer.onError(error);
		  _streamer.reading = false;
		  return null;
      }
    }
    Logger.logD("IHRT readPlaylistUrl: " + urlStr);
    localContext = new BasicHttpContext();
    HttpParams params = new BasicHttpParams();
    HttpClientParams.setRedirecting(params, false);
    DefaultHttpClient httpClient = new DefaultHttpClient(params);
    HttpGet httpget = new HttpGet(urlStr);
    response = httpClient.execute(httpget, localContext);
  	int resp_code = response.getStatusLine().getStatusCode();
  	if(resp_code == HttpStatus.SC_FORBIDDEN) {
	    httpClient.getConnectionManager().shutdown();
	    Native.free();
	    // Unlike the other failures here, a 403 on the playlist is fatal and sets anySuccess to
	    // false.
	    ErrorInfo error = new ErrorInfo(Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, "This station is currently not available in your area", null);
		_streamer.anySuccess = false;
		_streamer.onError(error);
		_streamer.reading = false;
		return null;
  	}else if(resp_code == HttpStatus.SC_NOT_FOUND) {
		httpClient.getConnectionManager().shutdown();
		Native.free();
		ErrorInfo error = new ErrorInfo(Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, "This station is currently not available in your area", null);
		_streamer.anySuccess = true;
		_streamer.onError(error);
		_streamer.reading = false;
		return null;
  	}
    // Any status other than 403, 404, 301 or 302 falls to the else branch, and its body is read as
    // the playlist.
    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY ||
        response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
      Header locationHeaders[] = response.getHeaders("Location");
      httpClient.getConnectionManager().shutdown();

      if (locationHeaders.length == 0) {
    	  Native.free();
	      ErrorInfo error = new ErrorInfo(Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, null, "No location header: " + urlStr);
		  _streamer.anySuccess = true;
		  _streamer.onError(error);
		  _streamer.reading = false;
		  return null;
      }

      String newUrl = locationHeaders[0].getValue();
      redirectHistory.add(urlStr);

      return readPlaylistUrl(newUrl, redirectHistory);
    } else {
      // The final URL after redirects is kept so a relative chunklist path resolves against it.
      playlistUrl = urlStr;
      Logger.logD("IHlsRT using palylist real url: " + playlistUrl);
      return new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
    }
  }

  private String getChunklistUrl(BufferedReader r)
      throws IOException {
    String line;

    try {
      line = r.readLine();
      while (line != null) {
        // Takes the first line that is not empty and does not start with '#' or a space, which in
        // a master playlist is the first variant listed.
        if (line.length() > 0 && !line.startsWith("#") && !line.startsWith(" ")) {
          return line;
        }
        line = r.readLine();
      }
      Native.free();
      ErrorInfo error = new ErrorInfo(Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null, "This station is temporarily unavailable", "No chunklist url.");
      _streamer.anySuccess = true;
      _streamer.onError(error);
      _streamer.reading = false;
      return null;
    } finally {
      r.close();
    }
  }

  private String buildFullUrl(String str) throws MalformedURLException {
    if (str == null) {
      return null;
    } else if (str.startsWith("http:") || str.startsWith("https:")) {
      return str;
    } else if (str.startsWith("/")) {
      return new URL(new URL(playlistUrl), str).toString();
    } else {
      int idx = playlistUrl.lastIndexOf('/');
      if (idx >= 0) {
        return playlistUrl.substring(0, idx + 1) + str;
      } else {
        return null;
      }
    }
  }

  private List<String> getChunkUrls(BufferedReader r)
      throws IOException {
    List<String> chunks;
    String line;

    try {
      chunks = new ArrayList<String>();
      line = r.readLine();
      while (line != null) {
        // Same line rule as the chunklist URL, so every URI line in the chunklist becomes one
        // segment.
        if (line.length() > 0 && !line.startsWith("#") && !line.startsWith(" ")) {
          chunks.add(line);
        }
        line = r.readLine();
      }
    } finally {
      r.close();
    }

    return chunks;
  }

  private List<Float> getChunksDuration(BufferedReader r)
		  throws IOException {
	  List<Float> durations;
	  String line;

	  try {
		  durations = new ArrayList<Float>();
		  line = r.readLine();
		  while (line != null) {
			  if ( line.length() > 0 && !line.startsWith(" ") &&  line.startsWith(DURATION_PREFIX)) {
				  String str;
				  float duration = 0;
				  str = line.substring(DURATION_PREFIX.length());
				  // "#EXTINF:9.5,title" yields 9.5. Entries without a comma, that fail to parse,
				  // or that are not positive are skipped, so this list can be shorter than the
				  // segment list.
				  String[] durationLine = str.split(",", 2);
				  if (durationLine != null && durationLine.length == 2) {
					  String durationText = durationLine[0];
					  try {
						  duration = Float.parseFloat(durationText);
					  } catch (NumberFormatException nfe) {
						  Logger.logE("IHlsRT: Failed to parse target duration", nfe);
					  }
					  if(duration > 0) {
						  durations.add(duration);
					  }
				  }
			  }
			  line = r.readLine();
		  }
	  } finally {
		  r.close();
	  }

	  return durations;
  }

/**
 *  Get the index of the chunk that contains the given offset in seconds
 * @throws IllegalArgumentException , if targetTime is negative or bigger than duration of chunks
 */
  private int getChunkIndex(float targetTime) throws IllegalArgumentException
  {
	  if(targetTime > _totalDuration || targetTime < 0) throw new IllegalArgumentException(String.format("Target time is out of range [0 - %f]",_totalDuration));
	  
	  // The last segment is the default, which covers a target equal to the total duration.
	  int targetSegment = Math.max(0, _durations.size() - 1);
	  float accumulateLength = 0;
	  int index = 0;
	  for(float duration : _durations){
		  accumulateLength += duration;
		  // The comparison is strict, so a time on a boundary picks the next segment. With 10, 10
		  // and 8.5, a target of 15 or of 10 gives index 1, and 28.5 gives the default of 2.
		  if(accumulateLength > targetTime) {
			  targetSegment = index;
			  break;
		  }
		  index++;
	  }

	  return targetSegment;
  }

  private boolean readInput(InputStream input)
      throws IOException {

    int count;
    byte[] payload = new byte[CHUNK_SIZE];

    try {
      // Reads exactly the ten bytes of an ID3 header if the segment has that many.
      count = readBytes(input, payload, 0, 10);
      // Skip a leading ID3 tag before passing the audio data on
      if (
          count == 10 &&
          payload[0] == 'I' &&
          payload[1] == 'D' &&
          payload[2] == '3'
          ) {
        int majVer;
        int id3Size, skip;

        majVer = payload[3];
        id3Size = 0;
        // Bytes 6 to 9 hold the tag size in 7-bit groups; for example 00 00 02 01 gives 2*128+1 =
        // 257. Only version 4 and later reject a set high bit.
        for (int i = 6; i < 10; i++) {
          int b;

          b = payload[i] & 0xFF;
          if (majVer >= 4) {
            if ((b & 0x80) != 0) {
              Logger.logE("IHRT: high bit was set");
              return false;
            }
            id3Size = (id3Size * 128) + b;
          } else {
            id3Size = (id3Size * 128) + b;
          }
        }

        Logger.logD("IHlsRT: DL ID3 " + majVer + " " + id3Size);
        // The tag body is discarded in pieces of at most CHUNK_SIZE; a short read means the
        // segment ended inside the tag.
        while (id3Size > 0) {
          int readSize;

          readSize = Math.min(id3Size, payload.length);
          skip = readBytes(input, payload, 0, readSize);
          if (skip != readSize) {
            Logger.logE("skip != readSize");
            return false;
          }
          id3Size -= skip;
        }

        // Without an ID3 tag, the ten header bytes already read are written on as audio data.
        count = readBytes(input, payload, 0, payload.length);
      }

      while (count > 0) {
        if (!writeData(payload, 0, count)) {
            // A failed write after the streamer reports audioTrackWriteDone counts as a normal
            // finish.
            if(_streamer.audioTrackWriteDone) return true;
            Logger.logE("writeData failed.");
          return false;
        }
        count = readBytes(input, payload, 0, payload.length);
      }
    } finally {
      input.close();
    }

    return true;
  }

  protected boolean writeData(byte[] data, int off, int len) {
    try {
      buffer.out.write(data, off, len);
      // Flushing after each write makes the data available to the reading side at once.
      buffer.out.flush();
    } catch (IOException ex) {
      Logger.logD("IHlsRT DL BI CLOSED", ex);
      return false;
    }

    return true;
  }

  /**
   * Loops until len bytes arrive or the stream ends, so a short count only means end of stream,
   * and the result is 0 rather than -1 at an immediate end.
   */
  protected int readBytes(InputStream is, byte[] bytes, int off, int len)
      throws IOException {
    int count, readCount;

    readCount = 0;
    while ((len - readCount) > 0) {
      count = is.read(bytes, off + readCount, (len - readCount));
      if (count == -1) {
        return readCount;
      } else {
        readCount += count;
      }
    }

    return readCount;
  }



  private class ChunkConsumer
      implements Runnable {

    private int _indexOffset;

    @Override
    public void run() {
      int i;
      String nextUrl;
      InputStream input;
      String current = null;

      try {
        for (i = _indexOffset; i < chunkUrls.size(); i++) {
          String chunk;

          chunk = chunkUrls.get(i);
          // Returns without closing the buffer once the streamer has finished writing audio.
          if(_streamer.audioTrackWriteDone) return;

          nextUrl = buildFullUrl(chunk);
          current = nextUrl;
          Logger.logD("IHlsRT: Reading chunk from " + nextUrl);
          input = openStream(nextUrl);

          try {
            if (!readInput(input)) {
              // This exception is not an IOException, so it escapes to the outer catch and ends
              // all reading with a fatal error. An IOException from a segment is only logged, and
              // the loop moves on to the next segment.
              throw new Exception("IHlsRT: readInput failed.");
            }
          } catch (IOException ex) {
            Logger.logE("IHlsRT: Read failed", ex);
          }
        }
        Logger.logD("IHlsRT: Done reading all chunks.");
        // Closing the write end lets the reader see end of stream after the buffered data.
        buffer.out.close();
      } catch (Exception e) {
    	Native.free();
        // Failures in building a URL or opening a segment also end here, with the last attempted
        // segment URL in the error detail.
        ErrorInfo error = new ErrorInfo(Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_ERROR, -1, _streamURL, e, null, "Failed with chunk: " + current);
        _streamer.onError(error);
        _streamer.reading = false;
      }
    }

    protected void setIndexOffset(int indexOffset) {
      _indexOffset = indexOffset;
    }
  }
}
