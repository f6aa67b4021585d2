package entry

/**
 * Reply of GETKEYBYTEL.API: the account key that stands for the given code.
 */
data class Token(
    val Key: String = "",
) : BaseResponse()
