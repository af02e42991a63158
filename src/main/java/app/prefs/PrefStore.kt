package app.prefs

import android.content.Context

/** The alias of the current device key, kept in SharedPreferences. */
class PrefStore(context: Context) {
    private val prefs = context.getSharedPreferences("9f_devkey", Context.MODE_PRIVATE)

    var alias: String?
        get() = prefs.getString("alias", null)
        set(value) {
            prefs.edit().apply { if (value == null) remove("alias") else putString("alias", value) }.commit()
        }
}
