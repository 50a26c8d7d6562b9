/*
 * Decides whether a URL may be opened: it must parse as a URI, name a host and use https, and any
 * parse failure counts as not allowed.
 */
package ca.alvoro.tv

import java.net.URI
import java.util.Locale

/**
 * URL allow-list policy.
 * Only allows https navigation to approved hosts.
 */
object UrlPolicy {
    val ALLOWED_HOSTS = setOf(
        "staff.example"
    )
    
    fun isAllowed(url: String?): Boolean {
        if (url == null) return false
        
        return try {
            val uri = URI(url)
            val host = uri.host ?: return false
            // Only the host is lowercased, so "STAFF.example" passes, while the scheme must match
            // exactly, so "HTTPS" fails.
            host.lowercase(Locale.ROOT) in ALLOWED_HOSTS && uri.scheme == "https"
        } catch (e: Throwable) {
            false
        }
    }
    
    const val START_URL = "https://staff.example/tv"
}
