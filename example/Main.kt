// The start: does the host's part and no more. It links the install where needed, tells where the dist folder
// is, and runs the cache-invalidation starter when the first argument is its command name.
import com.jetbrains.rdserver.unattendedHost.CustomInstallPathHelper
import com.jetbrains.rdserver.unattendedHost.UnattendedHostCacheInvalidatorStarter
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Empty args give null, so no starter runs; the whole list, command name included, goes to start.
 */
fun main(args: Array<String>) {
  CustomInstallPathHelper.checkPath()
  println(CustomInstallPathHelper.getIdeDistDir())
  if (args.firstOrNull() == UnattendedHostCacheInvalidatorStarter.commandName) {
    val starter = UnattendedHostCacheInvalidatorStarter()
    // Runs on this thread until start first suspends; getOrThrow rethrows any failure from start.
    suspend { starter.start(args.toList()) }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
  }
}
