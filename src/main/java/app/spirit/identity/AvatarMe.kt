package app.spirit.identity

import kotlinx.serialization.Serializable

/** Remaining avatar allowances for the account. */
@Serializable
data class AvatarMe(
    val account: String,
    val welcomeLeft: Int,
    val monthlyLeft: Int,
    val monthlyResetsAt: Long?,
    val promoLeft: Int,
    val dailyLeft: Int,
    val cooldownUntil: Long?,
    val activeJob: String?,
)
