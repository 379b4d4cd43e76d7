package unnamed

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Driver
import java.sql.SQLException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadFactory
import org.codehaus.groovy.control.CompilerConfiguration

/** What a script is checked against: its file and the database connector, if any. */
class SettingsProvider(file: File?, val connector: Connector? = null) {
    val current = Current(file)

    fun hasConnector() = connector != null

    class Current(val file: File?)
}

class Connector(val dbId: String, val url: String, val user: String? = null, val password: String? = null)

/** One session per database id, each keeping its connection open. */
object ConnectorRegistry {
    private val sessions = ConcurrentHashMap<String, Session>()

    fun sessionFor(dbId: String): Session = sessions.computeIfAbsent(dbId) { Session() }

    class Session internal constructor() {
        private var connection: Connection? = null
        private var driver: Driver? = null

        /** This session connected to the connector's database, reusing a live connection, or null when it cannot connect. */
        @Synchronized
        fun connect(connector: Connector): Session? = try {
            if (connection?.isValid(5) != true) {
                connection = DriverManager.getConnection(connector.url, connector.user, connector.password)
                driver = DriverManager.getDriver(connector.url)
            }
            this
        } catch (ex: SQLException) {
            null
        }

        fun driver(): Driver = checkNotNull(driver) { "not connected" }
    }
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, name).apply { isDaemon = true }
}

/** The compiler settings for [scriptFile]: its folder is on the class path. */
class CompilerOptions(scriptFile: File?) : CompilerConfiguration() {
    init {
        scriptFile?.absoluteFile?.parent?.let { setClasspathList(listOf(it)) }
    }
}
