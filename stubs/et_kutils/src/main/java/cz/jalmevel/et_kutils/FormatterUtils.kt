// Stand-in for the maker's et_kutils date formatting, written from this app's callers.
package cz.jalmevel.et_kutils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FormatterUtils {
    /** Day, month and year without spaces, e.g. "7.3.2025". */
    const val FMT_D_M_YYYY_NO_SPACE = "d.M.yyyy"
}

/** This date in the SimpleDateFormat pattern [format], in Czech. */
fun Date.toString(format: String): String = SimpleDateFormat(format, Locale("cs", "CZ")).format(this)
