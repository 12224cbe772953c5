// Stand-in of the host IDE's answer to a command line.
package com.intellij.ide

class CliResult(val exitCode: Int, val message: String?)
