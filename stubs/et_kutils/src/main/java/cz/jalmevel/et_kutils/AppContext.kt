// Stand-in for the maker's et_kutils application context holder, written from this app's callers.
package cz.jalmevel.et_kutils

import android.content.Context

/** The application context; set once at start through [initAppContext]. */
lateinit var appContext: Context
    private set

/** Stores the application context of [context]; the app calls it before anything reads [appContext]. */
fun initAppContext(context: Context) {
    appContext = context.applicationContext
}

/** Function form of [appContext], as some callers read it. */
@JvmName("requireAppContext")
fun getAppContext(): Context = appContext
