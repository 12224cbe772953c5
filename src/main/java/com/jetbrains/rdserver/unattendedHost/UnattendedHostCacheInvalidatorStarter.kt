/*
 * Provides a command-line starter that clears IDE caches and then writes a marker for the
 * StartWithCleanConfig migration option, logging each step. Both the launcher entry point and the
 * external command-line entry point run the same sequence. The launcher path then ends the process
 * with its exit code. The command names and log texts are not literals: they are decoded at
 * runtime from packed character tables in the companion object. Those tables must be initialized
 * before any decoded field is read.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.InvalidateCacheService
import com.intellij.openapi.application.CustomConfigMigrationOption
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import org.apache.commons.cli.Options
import kotlin.system.exitProcess

class UnattendedHostCacheInvalidatorStarter : ModernApplicationStarter() {

  companion object {
    // Per-position keys for the first unpacking stage of the string table.
    private val PACK_KEYS = intArrayOf(59, 96, 13, 51, 112, 126, 119)

    // Substitution table selecting the initial key from the first character of an encoded string.
    private val SUBSTITUTION = intArrayOf(
      254, 151, 121, 191, 57, 62, 232, 218, 20, 18, 200, 91, 131, 8, 206, 15,
      73, 5, 104, 66, 110, 30, 224, 109, 132, 120, 228, 11, 160, 72, 205, 171,
      226, 53, 137, 150, 211, 239, 74, 49, 157, 80, 27, 123, 250, 100, 60, 222,
      237, 154, 59, 96, 47, 79, 10, 84, 210, 238, 6, 251, 41, 221, 86, 136,
      1, 174, 192, 37, 51, 119, 245, 13, 233, 12, 165, 82, 134, 244, 124, 139,
      103, 241, 92, 217, 141, 216, 46, 130, 16, 35, 246, 215, 44, 34, 83, 225,
      188, 231, 247, 87, 180, 177, 230, 50, 71, 108, 22, 253, 129, 204, 58, 64,
      198, 168, 186, 43, 2, 48, 101, 236, 155, 181, 240, 199, 208, 69, 39, 229,
      52, 14, 195, 19, 3, 189, 98, 25, 116, 28, 142, 220, 88, 179, 147, 249,
      85, 227, 122, 54, 133, 89, 99, 107, 148, 146, 81, 187, 118, 219, 172, 164,
      23, 156, 75, 67, 185, 176, 248, 126, 33, 29, 117, 149, 175, 90, 255, 128,
      45, 38, 158, 202, 169, 70, 26, 163, 95, 68, 143, 106, 182, 159, 114, 196,
      213, 0, 140, 78, 243, 9, 178, 214, 127, 209, 197, 111, 77, 7, 161, 21,
      76, 152, 207, 194, 235, 223, 31, 203, 113, 105, 112, 153, 97, 125, 167, 173,
      138, 162, 201, 40, 135, 170, 4, 190, 115, 145, 183, 242, 24, 94, 212, 55,
      63, 193, 36, 17, 102, 234, 42, 32, 93, 252, 184, 65, 61, 56, 166, 144
    )

    /**
     * Fills the shared string table from two packed strings that use different seeds. This must
     * run before commandName and cliPrefix below, because companion properties initialize in
     * declaration order.
     */
    private val encrypted: Array<String> = ArrayList<String>(13).also {
      unpack("\u000b\u0089\u00bd\u0048\u0036\u00b1\u00be\u0063\u0041\u00aa\u002a\u00a8\u0091\u00cd\u0028\u00a5\u0001\u0012\u0001\u0012\u0013\u0001\u00d2\u00d8\u0023\u009a\u00dc\u002b\u00ce\u00f3\u0013\u0051\u0014\u0035\u0097\u0093\u0094\u00b9\u0043\u0074\u000d\u0039\u0016\u0083\u005b\u005d\u0060\u00bf\u00cc\u00b8\u007d\u0089\u003a\u00e8\u0016\u00e0\u00ac\u00ba\u000b\u0068\u00eb\u0019\u0071\u007f\u00e8\u0048\u00e8\u00df\u00d2\u0049\u0084\u00e3\u00ae\u000c\u00d5\u0054\u0054\u0010\u00e2\u007e\u00d9\u00d8\u0007\u003a\u008e\u00a3\u00f8\u0019\u004c\u003d\u0074\u00be\u0034\u0010\u000d\u009c\u0086\u0038\u008f\u0098\u00a0\u008a\u009f\u001e\u0017\u005d\u0077\u0072\u001d\u001d\u0032\u009f\u00b5\u0041\u00f0\u0068\u0022\u0098\u00ef\u0002\u00e0\u00b6\u0061\u0001\u004b\u000e\u0099\u00f5\u004b\u0089\u00d4\u005f\u0092\u0015\u00b5\u0018\u0012\u0007", 4, it)
      unpack("\u0074\u002f\u0042\u007c\u003f\u0031\u0038\u0074\u002f\u0042\u007c\u003f\u0031\u0038\u0074\u002f\u0001\u0074\u0010\u006e\u002d\u00bb\u0076\u005c\u00dc\u0059\u0064\u0017\u00e0\u004a\u004b\u0037\u001b\u0056\u00d5\u0020\u000e\u0027\u003f\u0022\u0021\u00ed\u00e7\u00ca\u009a\u0091\u00a6\u004d\u0005\u00e8\u008c\u0080\u0046\u004b\u0005\u009d\u0023\u004d\u0041\u00c8\u00a5\u00ce\u003b\u0026\u00f5\u0041\u0090\u002f", 98, it)
    }.toTypedArray()

    /**
     * Holds each decoded result at the same index as its source in encrypted, filled lazily by
     * decrypt.
     */
    private val decoded = arrayOfNulls<String>(13)

    /**
     * Because this is computed during companion initialization, moving it above encrypted or
     * decoded would make decrypt read uninitialized tables.
     */
    @JvmField
    val commandName = decrypt(-2040392031, 2040388609, 126141149104563L.toInt())

    @JvmField
    val cliPrefix = decrypt(-2040392026, 2040366103, 126141149104563L.toInt())

    private val logger = Logger.getInstance(UnattendedHostCacheInvalidatorStarter::class.java)

    val cliOptions = Options()

    // The first chunk is 16 characters long; each following chunk is prefixed by its length.
    private fun unpack(packed: String, seed: Int, into: MutableList<String>) {
      // The key depends on the index within the current chunk, so it restarts at every chunk. For
      // example, with seed 4, index 0 uses 4 xor 59 = 63.
      var pos = 0
      var length = 16
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        for (idx in chars.indices) {
          chars[idx] = (chars[idx].code xor (seed xor PACK_KEYS[idx % 7])).toChar()
        }
        into.add(String(chars).intern())
        pos += length
        // If a length character claims more characters than remain, the next substring call
        // throws.
        if (pos >= packed.length) break
        length = packed[pos].code
        pos++
      }
    }

    private fun decrypt(id: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits are kept. The result must land in 0..12, or the array reads throw.
      val index = (id xor seed xor 0x5f19) and 0xffff
      decoded[index]?.let { return it }
      val chars = encrypted[index].toCharArray()
      // The low byte of the first character selects a shift from SUBSTITUTION, which both keys
      // subtract.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = salt xor seed
      // The low byte of salt xor seed seeds even positions and the next byte seeds odd positions.
      // The result wraps into 0..255; for example, low byte 10 with shift 20 gives -10, which
      // becomes 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Each key is rotated right by 3 within 8 bits and then mixed with the character just
      // decoded. For example, key 1 rotates to 32. As a result, every character depends on all
      // earlier characters of the same parity.
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        } else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      // Interning and caching mean repeated calls with the same index return one shared instance.
      val result = String(chars).intern()
      decoded[index] = result
      return result
    }
  }

  /**
   * Re-evaluated on every access, but after the first call decrypt returns the cached string.
   */
  override val commandName: String
    get() = decrypt(1757779770 - (-25403).toChar().code, -1757779770 - -(-20710).toChar().code, 114857773147500L.toInt())

  /**
   * exitProcess terminates the JVM, so nothing runs after the result is produced.
   */
  override suspend fun start(args: List<String>) {
    val result = processExternalCommandLine(args, null)
    exitProcess(result.exitCode)
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * Invalidates caches first and writes the config marker second, logging the path before each
   * action. It returns exit code 0 with no message, and exceptions from the library calls
   * propagate to the caller.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    logger.info(decrypt(-756929250 - -7643, -756929250 - -3600, 81766830446051L.toInt()))

    val systemPath = PathManager.getSystemPath()
    logger.info(decrypt(-756929250 - -7648, 756929250 + 5116, 81766830446051L.toInt()) + systemPath)
    // The predicate passed here accepts only entries whose description is null.
    InvalidateCacheService.invalidateCaches { it.description == null }
    logger.info(decrypt(-756929250 - -7649, -756929250 - -5772, 81766830446051L.toInt()))

    logger.info(decrypt(-756929250 - -7646, 756929250 + 5901, 81766830446051L.toInt()))
    val configPath = PathManager.getConfigPath()
    logger.info(decrypt(-756929250 - -7647, 756929250 - 3362, 81766830446051L.toInt()) + configPath)
    CustomConfigMigrationOption.StartWithCleanConfig.writeConfigMarkerFile()
    logger.info(decrypt(-756929250 - -7636, 756929250 - 6853, 81766830446051L.toInt()))
    return CliResult(0, null)
  }
}
