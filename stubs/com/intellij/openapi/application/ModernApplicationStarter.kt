// Stand-in of the host IDE's app-starter base: the host runs a starter by its command name.
package com.intellij.openapi.application

import com.intellij.ide.CliResult

abstract class ModernApplicationStarter {
  abstract val commandName: String

  abstract suspend fun start(args: List<String>)

  /**
   * This is abstract here; the IDE's starter answers false unless overridden.
   */
  abstract fun canProcessExternalCommandLine(): Boolean

  abstract suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult
}
