// Stand-in of the host IDE's SystemInfo: the operating system, from the os.name property.
package com.intellij.openapi.util

object SystemInfo {
  val isWindows: Boolean
    get() = System.getProperty("os.name").startsWith("Windows")
}
