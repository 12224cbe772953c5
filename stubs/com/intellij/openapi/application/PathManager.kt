// Stand-in of the host IDE's PathManager, written from the calls of this project: each folder is a system
// property of this stand-in's, with a default under the user's home, so that a run or a test picks its own.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  /**
   * insideHost is ignored here, unlike the IDE's, whose home search uses it.
   */
  fun getHomePath(insideHost: Boolean): String = setting("host.home.path", "home")

  fun getSystemPath(): String = setting("host.system.path", "system")

  fun getConfigPath(): String = setting("host.config.path", "config")

  fun getDefaultSystemPathFor(selector: String): String = Path.of(setting("host.system.root", "systems"), selector).toString()

  private fun setting(property: String, defaultName: String): String =
    System.getProperty(property) ?: Path.of(System.getProperty("user.home"), ".unattended-host", defaultName).toString()
}
