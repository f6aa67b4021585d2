/*
 * Immutable pair of an integer status and an optional upgrade message.
 */
package entry

data class Upgrade(val status: Int, val upgradeMsg: String?) {
}
