/*
 * R8's class for stateless () -> Unit lambdas, told apart by id. The backup password routes pass ids
 * 17-19 and 25-27 as the screen's lock, unlock and reset actions: they capture nothing, so there is
 * nothing for them to act on, and they do nothing.
 */
package app.spirit.messenger.calls

class CallsCallback(val id: Int) : () -> Unit {
    override fun invoke() {}
}
