package cz.jalmevel.cityguide.preparator

import java.io.IOException

/** A stored NIA registration without a usable token. An IOException, so an OkHttp interceptor may throw it. */
class NiaRegistrationException : IOException("Přihlášení vypršelo.")
