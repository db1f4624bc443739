package app.spirit.identity

/**
 * sentAt is nullable, so a record can exist without a send time.
 */
data class DisputeRecord(val itemsSent: Int, val sentAt: Long?)
