/*
 * Makes sure an IDE home on a non-Windows host is reachable through a symbolic link in a cache
 * directory, unless the home already sits directly in one of two cache subdirectories or a link
 * there already points at it. checkPath drives the flow: it tests the home's parent against the
 * dist and links directories, scans each of them for a matching link, and only then creates one in
 * the links directory. All directory names and log messages come from a string table that is
 * unpacked once at object initialization and decoded lazily per entry, with results cached in a
 * parallel array.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.stream.Collectors
import org.jetbrains.annotations.ApiStatus

object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  // Per-position masks applied when unpacking the packed string table
  private val CHUNK_KEYS = intArrayOf(70, 32, 22, 31, 73, 95, 83)

  /**
   * Declared after CHUNK_KEYS because unpackStrings reads it, and Kotlin runs object initializers
   * top to bottom, so moving this line earlier would find that array still null.
   */
  private val encoded: Array<String?> = unpackStrings()

  /**
   * One slot per table entry, sized to match the 24 slots of the unpacked table; a null slot means
   * that entry has not been decoded yet.
   */
  private val decodedCache: Array<String?> = arrayOfNulls(24)

  /**
   * Indexed by the low byte of an entry's first character to get the base value subtracted from
   * both running keys in decodeString.
   */
  private val DECODE_KEYS =
    intArrayOf(15, 17, 174, 105, 192, 91, 82, 45, 142, 249, 57, 164, 227, 255, 169, 7, 3, 71, 212, 140, 61, 47, 182, 133, 127, 218, 145, 99, 232, 90,
               52, 214, 199, 172, 178, 226, 104, 254, 176, 183, 43, 202, 13, 11, 246, 44, 213, 75, 86, 51, 236, 177, 1, 92, 27, 50, 10, 16, 180, 168, 134,
               102, 116, 46, 162, 31, 59, 190, 78, 126, 125, 198, 123, 101, 210, 34, 117, 80, 120, 85, 60, 110, 35, 74, 21, 132, 38, 146, 42, 29, 28, 245,
               243, 66, 215, 112, 181, 147, 119, 242, 56, 143, 197, 30, 234, 108, 200, 79, 103, 186, 158, 130, 106, 228, 219, 184, 65, 209, 193, 32, 247,
               33, 41, 135, 230, 111, 179, 173, 94, 22, 26, 87, 121, 67, 4, 148, 239, 217, 155, 115, 150, 229, 14, 185, 154, 18, 5, 128, 208, 19, 48, 222,
               224, 70, 122, 114, 24, 240, 170, 238, 2, 93, 196, 107, 54, 62, 153, 157, 23, 97, 233, 203, 98, 159, 253, 88, 58, 138, 220, 76, 206, 81, 139,
               96, 49, 175, 6, 63, 244, 0, 207, 167, 160, 40, 72, 237, 195, 89, 55, 156, 204, 165, 151, 12, 64, 223, 9, 251, 205, 171, 231, 118, 187, 248,
               83, 235, 68, 39, 137, 221, 25, 144, 136, 37, 252, 95, 77, 250, 100, 124, 109, 166, 73, 152, 36, 189, 211, 225, 216, 188, 201, 241, 191, 8,
               141, 20, 53, 163, 131, 84, 161, 149, 113, 194, 69, 129)

  /**
   * Decoded eagerly during initialization, so encoded, decodedCache and DECODE_KEYS must stay
   * declared above these lines.
   */
  private val DIST = decodeString(2095447817, 2095431558, 51181029836378L.toInt())
  private val USER_PROVIDED_DIST = decodeString(2095447818, -2095435130, 51181029836378L.toInt())
  private val REMOTE_DEV_SELECTOR = decodeString(2095447819, -2095423851, 51181029836378L.toInt())

  /**
   * Catches every Throwable, so a failure in any step, such as createSymbolicLink finding the name
   * already taken, is only logged as a warning and never reaches the caller.
   */
  fun checkPath() {
    val seed = 16918611673227L.toInt()
    try {
      // Link creation is skipped on Windows
      if (SystemInfo.isWindows) {
        return
      }
      val homePath = PathManager.getHomePath(true)
      val ideInstallPath = Paths.get(homePath)
      // If the home's parent is the dist or links directory itself, the IDE is already reachable
      // from the cache and nothing else is done.
      if (isDefaultInstallationPath(ideInstallPath)) {
        logger.info(decodeString(-735479345, 735480073, seed))
        return
      }

      // No link is needed if one already points here, either in the dist dir or in the links dir
      if (checkLinks(ideInstallPath, getIdeDistDir())) {
        return
      }

      val ideLinksDir = getIdeLinksDir()

      // A new link is made only when neither the dist directory nor the links directory holds one
      // that points at the home.
      if (!checkLinks(ideInstallPath, ideLinksDir)) {
        createLink(ideInstallPath, ideLinksDir)
      }
    }
    catch (e: Throwable) {
      logger.warn(decodeString(-735479346, -735505049, seed), e)
    }
  }

  /**
   * Returns false both when the directory does not exist and when it holds no matching link, so
   * callers cannot tell those cases apart.
   */
  private fun checkLinks(ideInstallPath: Path, dirToCheck: Path): Boolean {
    val seed = 28437210246323L.toInt()
    logger.info("${decodeString(-231795215, -231800177, seed)}$dirToCheck${decodeString(-231795216, -231778326, seed)}$ideInstallPath")

    if (!Files.isDirectory(dirToCheck) || !isLinkAlreadyCreated(ideInstallPath, dirToCheck)) {
      return false
    }
    logger.info(decodeString(-231795213, -231775735, seed))
    return true
  }

  /**
   * Path.startsWith in both directions holds only when the two paths have the same components, so
   * this tests the parent for equality; e.g. a home /c/dist/ide1 has parent /c/dist and matches a
   * dist dir /c/dist, while /c/dist/x/ide1 does not.
   */
  private fun isDefaultInstallationPath(ideInstallPath: Path): Boolean {
    val ideInstallDir = ideInstallPath.parent
    val ideDistDir = getIdeDistDir()
    val linksDir = getIdeLinksDir()

    return (ideInstallDir.startsWith(ideDistDir) && ideDistDir.startsWith(ideInstallDir)) ||
           (ideInstallDir.startsWith(linksDir) && linksDir.startsWith(ideInstallDir))
  }

  /**
   * Walks one level deep, and the walk includes dirToCheck itself. Link targets are compared as
   * stored, without resolving, so a relative target or a differently spelled absolute path does
   * not count as a match.
   */
  private fun isLinkAlreadyCreated(ideInstallPath: Path, dirToCheck: Path): Boolean {
    val seed = 68643851076632L.toInt()
    val links = Files.walk(dirToCheck, 1)
      .filter { Files.isSymbolicLink(it) }
      .collect(Collectors.toList())
    for (link in links) {
      try {
        if (Files.readSymbolicLink(link) == ideInstallPath) {
          return true
        }
      }
      catch (ex: IOException) {
        logger.warn("${decodeString(-1683767975, -1683752533, seed)}$link", ex)
      }
    }

    return false
  }

  /**
   * Creates the links directory tree if it is missing, then places a link named after the
   * flattened absolute install path; if that name already exists, createSymbolicLink throws and
   * checkPath logs the failure.
   */
  private fun createLink(ideInstallPath: Path, ideLinksDir: Path) {
    val seed = 99712195721860L.toInt()
    logger.info("${decodeString(-234961974, -234947169, seed)}$ideInstallPath${decodeString(-234961973, 234959090, seed)}$ideLinksDir")
    if (!Files.isDirectory(ideLinksDir)) {
      logger.info("${decodeString(-234961976, 234966747, seed)}$ideLinksDir")
      Files.createDirectories(ideLinksDir)
    }

    val createdLink = ideLinksDir.resolve(getLinkName(ideInstallPath))

    logger.info("${decodeString(-234961975, -234959913, seed)}$createdLink${decodeString(-234961970, -234966523, seed)}$ideInstallPath")
    Files.createSymbolicLink(createdLink, ideInstallPath)
  }

  /**
   * Drops every separator instead of replacing it, so /opt/ide/bin yields the name optidebin.
   */
  private fun getLinkName(ideInstallPath: Path): String {
    val separator = FileSystems.getDefault().separator

    return ideInstallPath.toAbsolutePath().toString().replace(separator, "")
  }

  /**
   * This and getIdeLinksDir resolve decoded child names under the same cache directory, so the two
   * directories are siblings.
   */
  @ApiStatus.Internal
  fun getIdeDistDir(): Path = getRemoteDevCacheDir().resolve(decodeString(-455773679, -455800281, 127805797616473L.toInt()))

  private fun getIdeLinksDir(): Path = getRemoteDevCacheDir().resolve(decodeString(1055124542, 1055101198, 29784543090024L.toInt()))

  /**
   * Recomputed on every call, though the directory name itself comes from the cached table entry.
   */
  @ApiStatus.Internal
  fun getRemoteDevCacheDir(): Path {
    val baseCacheDirName = decodeString(-1518896556, -1518918909, 138170616824576L.toInt())
    val defaultSystemDir = PathManager.getDefaultSystemPathFor(baseCacheDirName)
    return Path.of(defaultSystemDir)
  }

  // Splits the packed blobs into length-prefixed chunks, each masked with its blob key and the per-position masks
  private fun unpackStrings(): Array<String?> {
    // Fixed at 24 slots, matching decodedCache; blobs yielding more chunks in total would overflow
    // this array.
    val strings = arrayOfNulls<String>(24)
    var count = 0
    // Each blob is paired with its own key and the length of its first chunk; every later chunk is
    // preceded by one character whose code gives that chunk's length.
    for ((blob, blobKey, firstLength) in listOf(Triple("\u0054\u0032\u0004\u000d\u005b\u004d\u0041\u0054\u0032\u0004\u000d\u005b\u004d\u0041\u0054\u0032\u0004\u0001\u0054\u0030\u00c8\u00ce\u000c\u00cd\u00ae\u004b\u0056\u00dd\u00c9\u00f8\u00f0\u0069\u00a0\u0083\u0036\u0086\u00bc\u0017\u00ed\u00c7\u0091\u0025\u007f\u0083\u0083\u00e2\u0081\u00b4\u00a2\u008b\u00bb\u0075\u006f\u0049\u00a1\u0011\u0029\u000b\u0065\u005d\u009f\u006d\u00f5\u007e\u007e\u00a1\u0030\u00dc\u0036\u0047\u001f\u0009\u0001\u0053\u00c1\u0021\u00d1\u00fd\u00e6\u009d\u00c3\u00bd\u00dc\u0060\u0026\u0063\u0051\u009d\u0011\u0047\u003d\u0027\u001c\u000f\u000a\u0038\u00af\u00ed\u0022\u001e\u00ca\u001f\u0012\u00c2\u0045\u0081\u0074\u0005\u0091\u005b\u00d5\u00be\u0062\u00e6\u0058\u00f3\u00f9\u00fd\u008b\u00bc\u0032\u005e\u0030\u0012\u003b\u0004\u002f\u0045\u0014\u00aa\u0048\u0003\u0018\u0081\u008d\u00ec\u00fa\u00ef\u000c\u001b\u00cd\u00c4\u0018\u0025\u0037\u00b3\u006e\u00ab\u0040\u003c\u0015\u0036\u0027\u00e8\u00fc\u00a1\u009f\u001c\u0065\u00a4\u0022\u0048\u000f\u0028\u00e6\u00dc\u0000\u002b\u008a\u00f9\u0052\u00b1\u0096\u007d\u00f3\u00a8\u00a7\u00c9\u00c1\u0026\u00c3\u0023\u00ad\u00bc\u0084\u0083\u00bf\u0082\u0074\u00e4\u008d\u00df\u0078\u008d\u00b1\u001f\u0014\u0015\u00f8\u0029\u0073\u00c5\u0091\u0060\u0094\u00c2\u0073\u0047\u0095\u005d\u006b\u0012\u00f4\u0066\u00dd\u002c\u0024\u0036\u0084\u003b\u0043\u003c\u0006\u00b9\u0020\u00d8\u00fe\u00a6\u0040\u0031\u0015\u00e0\u0037\u00b1\u000a\u00af\u004d\u0074\u005f\u00fe\u00a7\u002b\u0070\u007d\u003a\u00fb\u0014\u00e8\u0004\u0044\u00c1\u00f0\u0010\u0000\u0016\u00c3\u004c\u00a4\u00c2\u00e6\u000b\u0035\u002c\u00a3\u0030\u0094\u003e\u0014\u0049\u001b\u001d\u0091\u00eb\u00ac\u0093\u00d5\u0044\u00ec\u0099\u0064\u00bc\u0040\u00b6\u000f\u00ee\u00fc\u00f4\u008c\u00eb\u008e\u0094\u0062\u00e6\u00ce\u0085\u0079\u00c8\u000e\u0078\u00cd\u0047\u0027\u0006\u00a4\u00f6\u00c2\u00cf\u00b9\u0077\u00eb\u00a5\u005c\u0004\u00b3\u005a\u003b\u0052\u0001\u0054\u0004\u0009\u0021\u00bc\u00d7\u0001\u0054\u0008\u0069\u00a7\u005b\u000d\u0091\u004a\u00bf\u00ec\u0001\u0054\u000a\u0027\u0073\u00b3\u000b\u0091\u00e2\u0047\u0084\u0097\u0008", 63, 17), Triple("\u0075\u0013\u0025\u002c\u007a\u006c\u0060\u0075\u0013\u0025\u002c\u007a\u006c\u0060\u0075\u0013\u0001\u0075\u0004\u00c0\u004e\u0080\u003f\u0012\u0099\u0001\u008e\u0089\u0063\u001c\u0031\u00e2\u00fb\u00b4\u0065\u00e1\u0041\u007f\u00d4\u0099\u0002\u00c5\u000a\u00e5\u0043\u00ee\u0008\u003f\u0087\u0097\u002d\u0088\u0038", 30, 16))) {
      var position = 0
      var chunkLength = firstLength
      while (true) {
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          // The mask is the blob key xor a per-position mask cycling every 7 characters and
          // restarting at each chunk; e.g. with blob key 63, position 0 is xored with 63 xor 70 =
          // 121.
          chars[i] = (chars[i].code xor (blobKey xor CHUNK_KEYS[i % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // Stops exactly at the blob's end; a length prefix reaching past the end makes substring
        // throw and fails object initialization.
        if (position >= blob.length) {
          break
        }
        chunkLength = blob[position].code
        position++
      }
    }
    return strings
  }

  // Decodes an entry of the string table once and caches the result
  private fun decodeString(id: Int, salt: Int, seed: Int): String {
    // Only the low 16 bits choose the slot; e.g. if id xor seed had low bits 0xB947, xoring with
    // 0xB946 leaves index 1. The result must fall in 0..23 or the array access throws.
    val encodedIndex = (id xor seed xor 0xffffb946.toInt()) and 0xffff

    decodedCache[encodedIndex]?.let { return it }

    // The non-null assertion throws if unpackStrings never filled this slot.
    val chars = encoded[encodedIndex]!!.toCharArray()
    val encodedChar = chars[0].code and 0xff
    val key = DECODE_KEYS[encodedChar]
    val encodedKey = salt xor seed
    var evenKey = (encodedKey and 0xff) - key
    // Wraps into 0..255; e.g. a low byte of 10 with a base of 20 gives -10, which becomes 246.
    if (evenKey < 0) evenKey += 256
    var oddKey = ((encodedKey and 0xffff) ushr 8) - key
    if (oddKey < 0) oddKey += 256
    for (i in chars.indices) {
      // Even and odd positions use separate running keys. After each character the key is rotated
      // left 5 bits within a byte and mixed with the decoded character, so each output depends on
      // all earlier ones of the same parity and an entry can only be decoded from its start.
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = ((evenKey shl 5 or (evenKey ushr 3)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = ((oddKey shl 5 or (oddKey ushr 3)) xor chars[i].code) and 0xff
      }
    }
    // The cache is written only after the whole entry is decoded, and the interned instance is
    // what later calls return.
    return String(chars).intern().also { decodedCache[encodedIndex] = it }
  }
}
