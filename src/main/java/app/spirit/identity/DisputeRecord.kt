package app.spirit.identity

/**
 * sentAt is nullable, so a record can exist without a send time.
 */
data class DisputeRecord(val itemsSent: Int, val sentAt: Long?) {
    companion object {
        /**
         * Never throws. Null input, text that does not parse, or leftover non-space text all give
         * DisputeRecord(0, null). A missing or non-Long itemsSent becomes 0, and a missing or non-Long
         * sentAt becomes null.
         */
        fun decode(raw: String?): DisputeRecord =
            if (raw != null) runCatching {
                // After the value is parsed, trailing whitespace is skipped. Anything else left in the
                // string is a parse failure, so "{}x" is rejected instead of being read as an empty
                // object.
                val parsed = Json.parse(raw)
                val fields = asObject(parsed)
                DisputeRecord(
                    (fields["itemsSent"] as? Long ?: 0L).toInt(),
                    fields["sentAt"] as? Long,
                )
            }.getOrNull() ?: DisputeRecord(0, null) else DisputeRecord(0, null)
    }
}
