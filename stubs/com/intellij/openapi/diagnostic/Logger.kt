// Stand-in of the host IDE's Logger: prints the level, the logger's name and the message to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val name: String) {
  companion object {
    fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
  }

  fun info(message: String) = log("INFO", message, null)

  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

  /**
   * This always writes to standard error here, not to the IDE's log file.
   */
  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$name] $message")
    t?.printStackTrace()
  }
}
