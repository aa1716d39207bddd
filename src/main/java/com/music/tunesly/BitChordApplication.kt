/*
 * The app's Application: wires the process-wide stores at start (settings, audio cache, local
 * playlists, the Home snapshot), the image loader with its own OkHttp client, and the extractor.
 */
package com.music.tunesly

import android.app.Application
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.music.tunesly.data.HomeFeedSnapshotStore
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.spotify.LocalPlaylistStore
import com.music.tunesly.playback.AudioCache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class BitChordApplication : Application(), SingletonImageLoader.Factory {

    /**
     * Image requests get their own client (MainActivityKtExternalSyntheticLambda4 branch 5), built
     * once on first image load.
     */
    private val coilHttpClient: OkHttpClient by lazy {
        MainActivityKtExternalSyntheticLambda4(5).invoke() as OkHttpClient
    }

    override fun onCreate() {
        super.onCreate()
        AppSettings.init(this)
        AudioCache.init(this)
        LocalPlaylistStore.init(this)
        HomeFeedSnapshotStore.init(this)
        // The default branch of MainActivityKtExternalSyntheticLambda4 sets up the NewPipe extractor
        // with the resolver's downloader.
        MainActivityKtExternalSyntheticLambda4(-1).invoke()
    }

    override fun newImageLoader(context: PlatformContext): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { coilHttpClient })) }
            .build()
}

/** The interceptor of the image client: names the app in the User-Agent of image requests that have none. */
class ImageUserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("User-Agent") != null) return chain.proceed(request)
        return chain.proceed(
            request.newBuilder()
                .header("User-Agent", "Tunesly/${BuildConfig.VERSION_NAME} (Android)")
                .build()
        )
    }
}
