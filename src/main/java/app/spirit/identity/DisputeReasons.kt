/*
 * The reasons an order dispute may give, each code with the label the problem form shows. The
 * services accept only these codes.
 */
package app.spirit.identity

object DisputeReasons {
    val all: List<Pair<String, String>> = listOf(
        "not_received" to "I didn't receive it",
        "not_as_described" to "It isn't as described",
        "seller_unresponsive" to "The seller stopped answering",
        "buyer_unresponsive" to "The buyer stopped answering",
    )

    val ids: Set<String> = all.map { it.first }.toSet()
}
