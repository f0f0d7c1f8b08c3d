/*
 * Gives typed access to key–value settings loaded from one properties file in the app's assets.
 * Each value is looked up again in the loaded settings on every read.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.et_kutils.appContext
import java.util.Properties

/** App settings, read once from assets/cityguide.properties. */
object RC {
    /**
     * Lazy, so the file is opened on the first read of any value, which must come after appContext
     * is set. A Nia value whose key is missing reads as null.
     */
    private val settings: Properties by lazy {
        Properties().apply { appContext.assets.open("cityguide.properties").use(::load) }
    }

    /** Base URL of the backend, ending with "/". */
    val backendUrl: String
        get() = settings.getProperty("backend.url")

    val nia = Nia()

    /** Values of the NIA sign-in; the login needs all of them. */
    class Nia internal constructor() {
        val serviceProviderBaseUrl: String? get() = settings.getProperty("nia.serviceProviderBaseUrl")
        val serviceProviderUrl: String? get() = settings.getProperty("nia.serviceProviderUrl")
        val loginBaseUrl: String? get() = settings.getProperty("nia.loginBaseUrl")
        val baseUrl: String? get() = settings.getProperty("nia.baseUrl")
        val publicKey: String? get() = settings.getProperty("nia.publicKey")
    }
}
