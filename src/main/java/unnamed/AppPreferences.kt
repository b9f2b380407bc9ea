/*
 * Wraps one private SharedPreferences file behind a singleton, which must be opened before its
 * first use.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/** The app's one SharedPreferences store; App opens it at start. */
class AppPreferences private constructor(private val prefs: SharedPreferences) {

    /**
     * Returns default when the key is missing, and also when the stored value is null.
     */
    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default

    /**
     * apply writes in the background and returns at once.
     */
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun contains(key: String): Boolean = prefs.contains(key)

    /** Writes pending changes to disk now. */
    fun save() = prefs.edit().commit()

    companion object {
        // Read by getInstance. Until open runs it is unset, and getInstance throws.
        private lateinit var instance: AppPreferences

        fun open(context: Context) {
            instance = AppPreferences(context.getSharedPreferences("contractor", Context.MODE_PRIVATE))
        }

        @JvmStatic
        fun getInstance(): AppPreferences = instance
    }
}
