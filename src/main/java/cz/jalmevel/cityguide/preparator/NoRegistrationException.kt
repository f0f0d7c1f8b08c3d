package cz.jalmevel.cityguide.preparator

import java.io.IOException

/** An authenticated request without a stored NIA registration. An IOException, so an OkHttp interceptor may throw it. */
class NoRegistrationException : IOException("Uživatel není přihlášen.")
