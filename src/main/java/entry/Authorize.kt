package entry

/**
 * 授权信息
 */
data class Authorize(
    val BSVersion: String,
    val CSVersion: String,
    val Day: Int,
    val LastTime: String,
    val NowTime: String,
    val Version: String,
) : BaseResponse()
