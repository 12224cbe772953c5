/*
 * Runs the invalidator starter's external command line against temporary system and config
 * folders, set through the stub PathManager's properties. It then checks the exit code and the two
 * marker files that the stubs write.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UnattendedHostCacheInvalidatorStarterTest {
  @Test
  fun `invalidates the caches and asks for a clean config`(@TempDir dir: Path) {
    System.setProperty("host.system.path", dir.resolve("system").toString())
    System.setProperty("host.config.path", dir.resolve("config").toString())
    val starter = UnattendedHostCacheInvalidatorStarter()
    // The start picks the starter by the companion's name, the host by the starter's own
    assertEquals(UnattendedHostCacheInvalidatorStarter.commandName, starter.commandName)

    var result: CliResult? = null
    // There is no dispatcher here, so the block must finish without suspending. Otherwise result
    // is still null at the asserts.
    suspend { starter.processExternalCommandLine(listOf(starter.commandName), null) }
      .startCoroutine(Continuation(EmptyCoroutineContext) { result = it.getOrThrow() })

    assertEquals(0, result!!.exitCode)
    assertTrue(Files.exists(dir.resolve("system/invalidate-caches")))
    assertTrue(Files.exists(dir.resolve("config/start-with-clean-config")))
  }
}
