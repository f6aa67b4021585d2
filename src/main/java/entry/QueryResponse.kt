/*
 * A generic envelope holding a payload and a success flag, which is false unless it is given.
 */
package entry

data class QueryResponse<out T>(
        val data: T,
        val success: Boolean = false
)
