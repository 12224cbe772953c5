// Stand-in of the maker's ApiStatus annotations: marks an API as internal, nothing more.
package org.jetbrains.annotations

class ApiStatus {
  annotation class Internal
}
