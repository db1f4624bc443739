/*
 * Bound references to one-argument view-model actions; [classId] picks the action: 16 passes the
 * typed delete confirmation to the ProfileViewModel.
 */
package app.spirit.messenger.ui

import kotlin.jvm.internal.FunctionReferenceImpl

class WelcomeFunctionReference(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, private val classId: Int) :
    FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {

    override fun invoke(arg: Any?): Any? {
        when (classId) {
            16 -> (receiver as ProfileViewModel).onDeleteConfirmation(arg as String)
            else -> throw IllegalArgumentException("No action $classId")
        }
        return Unit
    }
}
