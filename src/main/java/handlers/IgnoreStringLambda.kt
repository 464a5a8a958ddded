/*
 * Shared no-op callback that accepts a string and discards it.
 */
package handlers

internal object IgnoreStringLambda : (String) -> Unit {
    override fun invoke(value: String) {}
}
