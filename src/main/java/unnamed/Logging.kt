package unnamed

import org.apache.logging.log4j.Logger

/** One logger name for a class; a companion object gives its outer class. */
fun loggerName(cls: Class<*>): String = (if (cls.simpleName == "Companion") cls.enclosingClass else cls).name

class LazyLogger(private val logger: Logger) {
    fun log(message: () -> String) {
        if (logger.isInfoEnabled) logger.info(message())
    }

    fun debug(ex: Throwable) = logger.debug(ex.message, ex)

    fun warn(message: () -> String) {
        if (logger.isWarnEnabled) logger.warn(message())
    }

    fun warn(e: Throwable, message: () -> String) {
        if (logger.isWarnEnabled) logger.warn(message(), e)
    }
}
