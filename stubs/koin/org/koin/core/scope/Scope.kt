// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.core.scope

/** A named scope; the app only passes it along (always null), so definitions are not scoped. */
class Scope(val id: String)
