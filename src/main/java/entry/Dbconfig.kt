/*
 * Immutable holder of nine database settings; none has a default, so each must be passed at
 * construction.
 */
package entry

data class Dbconfig(
    val BackupPath: String,
    val ConnectionString: String,
    val EFConnectionString: String,
    val IsEncrypt: Boolean,
    val ModelDBPath: String,
    val ZTPath: String,
    val account: String,
    val address: String,
    val pwd: String
)
