package app.bill

/**
 * Registers a check that a new value for a key must pass before it is written.
 */
interface Binder2 {
    fun <T> before(name: String, before: (T?, T) -> Boolean): FormBinder
}
