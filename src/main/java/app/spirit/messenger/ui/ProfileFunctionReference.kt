/*
 * Bound references to the ProfileViewModel's no-argument actions; [classId] picks the action run
 * on the bound receiver: 22 dismisses the delete dialog, 23 creates a join invite, 24 an invite,
 * 25 asks to delete the account and 26 confirms the deletion.
 */
package app.spirit.messenger.ui

import kotlin.jvm.internal.FunctionReferenceImpl

class ProfileFunctionReference(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, private val classId: Int) :
    FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {

    override fun invoke(): Any? {
        val model = receiver as ProfileViewModel
        when (classId) {
            22 -> model.onDeleteDismissed()
            23 -> model.onCreateJoinInvite()
            24 -> model.onCreateInvite()
            25 -> model.onDeleteRequested()
            26 -> model.onDeleteConfirmed()
            else -> throw IllegalArgumentException("No profile action $classId")
        }
        return Unit
    }
}
