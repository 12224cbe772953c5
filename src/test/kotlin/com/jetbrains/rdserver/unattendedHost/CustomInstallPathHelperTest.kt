/*
 * Judges CustomInstallPathHelper.checkPath only by the symlinks it leaves under the remote-dev
 * cache directory. Before each test, system properties point the stub PathManager's system root
 * and home at a fresh temporary folder, so every path the helper uses lies there. The nested tests
 * cover the cases that must add no link.
 */
package com.jetbrains.rdserver.unattendedHost

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CustomInstallPathHelperTest {
  @TempDir
  lateinit var dir: Path

  private lateinit var home: Path

  @BeforeEach
  fun setUp() {
    System.setProperty("host.system.root", dir.resolve("systems").toString())
    home = Files.createDirectories(dir.resolve("opt/ide"))
    // Set again before each test, so a test that moves the home leaks into no later one.
    System.setProperty("host.home.path", home.toString())
  }

  private fun links(): List<Path> {
    val cacheDir = CustomInstallPathHelper.getRemoteDevCacheDir()
    // Empty when there is no cache folder, such as when systems is a file.
    if (!Files.isDirectory(cacheDir)) return emptyList()
    // Files.walk doesn't follow links, so each link counts once and the install behind it goes
    // unwalked.
    return Files.walk(cacheDir).use { paths -> paths.filter { Files.isSymbolicLink(it) }.toList() }
  }

  @Test
  fun `links an install outside the default place into the links folder`() {
    CustomInstallPathHelper.checkPath()

    val link = links().single()
    assertEquals(home, Files.readSymbolicLink(link))
    // The name is the home path with its slashes dropped: /tmp/x/opt/ide becomes tmpxoptide.
    assertEquals(home.toString().replace("/", ""), link.fileName.toString())
    assertNotEquals(CustomInstallPathHelper.getIdeDistDir(), link.parent)
  }

  @Test
  fun `tells where the cache and its dist folder are`() {
    val cacheDir = CustomInstallPathHelper.getRemoteDevCacheDir()
    assertEquals(dir.resolve("systems"), cacheDir.parent)
    assertEquals(cacheDir, CustomInstallPathHelper.getIdeDistDir().parent)
  }

  @Nested
  inner class `makes no new link` {
    @Test
    fun `on Windows`() {
      val osName = System.getProperty("os.name")
      // The stub SystemInfo reads os.name on each call; the finally restores it for later tests.
      System.setProperty("os.name", "Windows 11")
      try {
        CustomInstallPathHelper.checkPath()
      }
      finally {
        System.setProperty("os.name", osName)
      }
      assertEquals(emptyList<Path>(), links())
    }

    @Test
    fun `when the install is directly in the dist folder`() {
      val distHome = Files.createDirectories(CustomInstallPathHelper.getIdeDistDir().resolve("ide"))
      System.setProperty("host.home.path", distHome.toString())
      CustomInstallPathHelper.checkPath()
      assertEquals(emptyList<Path>(), links())
    }

    @Test
    fun `when the install is directly in the links folder`() {
      CustomInstallPathHelper.checkPath()
      val linksDir = links().single().parent
      // An install under the links folder needs no link of its own, so the first link stays the
      // only one.
      System.setProperty("host.home.path", Files.createDirectories(linksDir.resolve("ide")).toString())
      CustomInstallPathHelper.checkPath()
      assertEquals(1, links().size)
    }

    @Test
    fun `when a link in the dist folder points at the install`() {
      val distLink = Files.createDirectories(CustomInstallPathHelper.getIdeDistDir()).resolve("installed")
      Files.createSymbolicLink(distLink, home)
      CustomInstallPathHelper.checkPath()
      assertEquals(listOf(distLink), links())
    }

    @Test
    fun `when a link in the links folder points at the install`() {
      CustomInstallPathHelper.checkPath()
      val link = links().single()
      // The link must be found by its target, not by its name.
      val renamed = Files.move(link, link.resolveSibling("renamed"))
      CustomInstallPathHelper.checkPath()
      assertEquals(listOf(renamed), links())
    }

    @Test
    fun `but warns when the link can't be made`() {
      // A file at the systems path makes any folder below it impossible to create.
      Files.createFile(dir.resolve("systems"))
      val err = ByteArrayOutputStream()
      val stderr = System.err
      // The stub Logger writes the warning and the stack trace to System.err, so a buffer takes
      // its place.
      System.setErr(PrintStream(err, true))
      try {
        CustomInstallPathHelper.checkPath()
      }
      finally {
        System.setErr(stderr)
      }
      assertTrue(err.toString().contains("WARN"))
      assertTrue(err.toString().contains("java.nio.file."), "the cause is logged")
    }
  }
}
