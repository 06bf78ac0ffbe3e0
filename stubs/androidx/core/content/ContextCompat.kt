package androidx.core.content

import android.content.Context

/** Stand-in for androidx.core.content.ContextCompat (an AAR not on the class path here): the one member the app calls. */
object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
