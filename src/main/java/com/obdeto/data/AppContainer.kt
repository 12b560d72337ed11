package com.obdeto.data

import com.obdeto.llm.Http
import okhttp3.OkHttpClient

/** App-wide shared objects that are handed to code which takes them as parameters. */
object AppContainer {
    /** The app's one OkHttp client, the same instance [Http] sends through. */
    val http: OkHttpClient get() = Http.client
}
