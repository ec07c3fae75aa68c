/*
 * Builds the HTTP stack used by the SDK. A single OkHttpClient with a 20 MiB disk cache backs both
 * the Retrofit proxy of LorrinoApiService and a Picasso instance, whose downloader reuses that
 * client with its own read timeout. All setup happens in the constructor. In offline mode the
 * service is null, so callers must check getLorrinoApiService before use. The main-thread image
 * loaders hand the request to Picasso asynchronously. The background loaders block on Picasso's
 * get() and must not run on the UI thread.
 */
package com.lorrino.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    /**
     * Stays null when the client was built in offline mode.
     */
    private LorrinoApiService lorrinoApiService;

    private static final String TAG = RestClient.class.getSimpleName();

    /**
     * The %s slot receives the API key, giving each key its own host. The system property
     * lorrino.baseUrl can replace this template; it needs its own %s, otherwise String.format
     * ignores the key.
     */
    private static final String BASE_URL_HTTPS = "https://%s.backend.example";
    private static final String BASE_URL_HTTP = "http://%s.backend.example";

    private Picasso picasso;

    private int connectionTimeout = 15;
    private int imageDownloadTimeout = 15;

    private OkHttpClient okHttpClient;

    private String apiKey;

    /**
     * @param apiKey                   API key to initialize new connection.
     * @param connectionTimeoutInMillis Timeout for connection setup call.
     * @param imageDownloadTimeout     Timeout for downloading image from URL.
     * @param isOfflineMode            True to enable offline mode.
     */
    public RestClient(String apiKey,
                      int connectionTimeoutInMillis,
                      int imageDownloadTimeout,
                      boolean isOfflineMode,
                      Context context,
                      boolean isEnableHttps) {
        this.apiKey = apiKey;
        this.connectionTimeout = connectionTimeoutInMillis;
        this.imageDownloadTimeout = imageDownloadTimeout;
        // 20 * 1024 * 1024 = 20,971,520 bytes. OkHttp evicts cached responses once the directory
        // grows past this size.
        int cacheSize = 20 * 1024 * 1024; // 20 MiB
        // The cache sits under the app's cache directory in a "lorrino" subfolder, so the system
        // may clear it when storage runs low.
        Cache cache = new Cache(new File(context.getCacheDir(), "lorrino"), cacheSize);
        // The connect and read timeouts both read the value as milliseconds, so 15000 means 15 s
        // while 15 means 15 ms. OkHttp treats 0 as no timeout.
        this.okHttpClient = new OkHttpClient.Builder().connectTimeout(connectionTimeoutInMillis,
                TimeUnit.MILLISECONDS).readTimeout(connectionTimeoutInMillis,
                TimeUnit.MILLISECONDS).cache(cache).build();

        // newBuilder() shares the base client's connection pool and cache but replaces the read
        // timeout with imageDownloadTimeout, also in milliseconds. The single-thread executor
        // makes Picasso fetch one image at a time, so one slow download delays every queued
        // request.
        this.picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(okHttpClient.newBuilder().readTimeout(imageDownloadTimeout,
                        TimeUnit.MILLISECONDS).build()))
                .executor(Executors.newSingleThreadExecutor()).build();

        // The Retrofit instance is built even in offline mode, so an invalid base URL makes the
        // constructor throw IllegalArgumentException whatever the mode.
        Retrofit retrofitClient = new Retrofit.Builder().baseUrl(
                String.format(System.getProperty("lorrino.baseUrl", isEnableHttps ? BASE_URL_HTTPS : BASE_URL_HTTP), this.apiKey))
                .addConverterFactory(GsonConverterFactory.create()).client(okHttpClient).build();
        if (!isOfflineMode) {
            this.lorrinoApiService = retrofitClient.create(LorrinoApiService.class);
        } else {
            this.lorrinoApiService = null;
        }
    }

    /**
     * Returns the REST API service.
     *
     * @return REST API, or null in offline mode
     */
    public LorrinoApiService getLorrinoApiService() {
        return this.lorrinoApiService;
    }

    /**
     * Picasso queues the load and sets the bitmap on the view itself, so this must be called on
     * the main thread. RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. resize
     * stretches the image to exactly width by height, and it throws if both are 0 or either is
     * negative.
     */
    public void loadImageFromMainThread(String imageUri,
                                        ImageView target,
                                        int width,
                                        int height,
                                        Picasso.Priority priority) {
        // noPlaceholder leaves the view's current image in place during the load instead of
        // clearing it.
        picasso.load(imageUri).config(Bitmap.Config.RGB_565).resize(width, height)
                .noFade().priority(priority)
                .noPlaceholder()
                .into(target);
    }

    /**
     * Only index 0 uses MemoryPolicy.NO_CACHE, which skips the memory-cache lookup, so that image
     * always comes from the disk cache or the network. Any other index may be served from memory.
     * Picasso invokes the callback on the main thread with success or error.
     */
    public void loadImageFromMainThreadWithCallback(String imageUri,
                                                    ImageView target,
                                                    int width,
                                                    int height,
                                                    Picasso.Priority priority,
                                                    Callback callback,
                                                    int index) {
        if (index == 0) {
            picasso.load(imageUri).config(Bitmap.Config.RGB_565).resize(width, height)
                    .noFade().priority(priority).noPlaceholder()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(target, callback);
        } else {
            picasso.load(imageUri).config(Bitmap.Config.RGB_565).resize(width, height)
                    .noFade().priority(priority).noPlaceholder()
                    .into(target, callback);
        }
    }

    public void loadImageFromBgThread(String imageUri,
                                      final ImageView target,
                                      int width,
                                      int height,
                                      Picasso.Priority priority) {
        // This cannot be called from UI thread! The bitmap is set on the UI thread.
        try {
            // get() blocks this thread until the bitmap is downloaded and decoded. Picasso throws
            // IllegalStateException if it is called on the main thread.
            final Bitmap bitmap = picasso.load(imageUri).config(Bitmap.Config.RGB_565)
                    .resize(width, height)
                    .noFade().priority(priority).get();
            // post() hands the bitmap to the view's UI thread, because an ImageView may only be
            // changed from that thread.
            target.post(new Runnable() {
                @Override
                public void run() {
                    target.setImageBitmap(bitmap);
                }
            });
        } catch (IOException e) {
            // A failure is only logged: the view keeps its previous image and the caller gets no
            // signal.
            Log.e(TAG, "Cannot load image: " + imageUri);
        }
    }

    /**
     * Unlike the other loaders, this one applies no resize and no RGB_565 config, so the bitmap is
     * decoded at full size in Picasso's default config. IOException from the download propagates
     * to the caller.
     */
    public Bitmap fetchImageFromNetwork(String imageUri) throws IOException {
        // This cannot be called from UI thread!
        return picasso.load(imageUri).get();
    }
}
