/*
 * A single-method callback, usable as a lambda, that is handed a Typeface.
 */
package app.fonts

import android.graphics.Typeface

fun interface TypefaceCallback {
    fun onTypefaceReady(typeface: Typeface)
}
