/*
 * Keeps one Retrofit instance for the whole process and hands it out while the base URL stays the
 * same.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit for the contractor server, rebuilt when the base URL setting changes. Call callbacks
 * run on the main thread, where the screens that enqueue them touch their views.
 */
object ApiClient {
    /** Set by App from the base_url setting. */
    @JvmStatic
    var baseUrl = ""
    /**
     * Cached across calls and replaced whenever getClient finds a different baseUrl.
     */
    private var retrofit: Retrofit? = null

    /**
     * Reuses the cached instance only when its URL string equals baseUrl. Otherwise it builds a
     * new one with the Gson converter and caches it.
     */
    @JvmStatic
    fun getClient(): Retrofit = retrofit?.takeIf { it.baseUrl().toString() == baseUrl }
        ?: Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }.build()
            .also { retrofit = it }
}
