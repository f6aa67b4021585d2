package com.fensatra.breath

import androidx.annotation.Keep

// Keep标记不要被浑淆优化移除
@Keep
data class ZtInfo
(
    val AuthCode: String? = null,
    val CustCode: String? = null,
    val DBName: String = "",
    val ID: String = "",
    val SMSPL: String? = null,
    val SybCheck: Int = 0,
    val ZTAbst: String? = null,
    val ZTName: String = "",
    val ZTPwd: String? = null,
    val ZTRemark: String = "",
    val flgBak: String = "",
    val flgUse: String = "",
    val flgVer: String = ""
)
