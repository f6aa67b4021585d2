/*
 * Employee record with group and department ids and names, plus three boolean flags.
 */
package com.fensatra.breath

import androidx.annotation.Keep

@Keep
data class User(
    val id: Int,
    val empName: String,
    val empId: Int,
    val groupId: Int,
    val stop: Boolean,
    val groupName: String,
    val multiCoin: Boolean,
    val departId: Int,
    val departName: String,
    val branchSupport: Boolean
)
