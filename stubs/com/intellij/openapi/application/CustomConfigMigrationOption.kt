// Stand-in of the host IDE's config migration options: only the clean-config one, which a marker file asks for.
package com.intellij.openapi.application

import java.nio.file.Files
import java.nio.file.Path

object CustomConfigMigrationOption {
  object StartWithCleanConfig {
    // The next start of the host begins with a clean config while this file is under the config path
    fun writeConfigMarkerFile() {
      val configDir = Path.of(PathManager.getConfigPath())
      Files.createDirectories(configDir)
      Files.writeString(configDir.resolve("start-with-clean-config"), "")
    }
  }
}
