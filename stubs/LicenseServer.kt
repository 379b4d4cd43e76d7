// Stand-in for the vendor's licence server, which can't be had here: it refuses every key.
package unnamed

object LicenseServer {
    @Suppress("UNUSED_PARAMETER")
    fun activate(key: String): Boolean = false
}
