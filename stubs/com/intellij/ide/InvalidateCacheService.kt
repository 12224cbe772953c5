// Stand-in of the host IDE's cache invalidation: the host's own invalidator marks the caches under the
// system path to be dropped at the next start.
package com.intellij.ide

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

abstract class CachesInvalidator {
  open val description: String? = null

  abstract fun invalidateCaches()
}

object InvalidateCacheService {
  /**
   * There is one fixed invalidator here; the IDE gathers its invalidators from an extension point.
   */
  private val invalidators = listOf<CachesInvalidator>(SystemCachesInvalidator)

  fun invalidateCaches(filter: (CachesInvalidator) -> Boolean) {
    invalidators.filter(filter).forEach { it.invalidateCaches() }
  }

  private object SystemCachesInvalidator : CachesInvalidator() {
    override fun invalidateCaches() {
      val systemDir = Path.of(PathManager.getSystemPath())
      Files.createDirectories(systemDir)
      Files.writeString(systemDir.resolve("invalidate-caches"), "")
    }
  }
}
