/*
 * The own profile page's retry: the bound route action that marks the gallery loading, clears the
 * error and loads again.
 */
package app.spirit.messenger.variant

import app.spirit.messenger.ui.ProfilePageViewModel

fun ProfilePageViewModel.retry() {
    VariantRoutesAction(0, this, ProfilePageViewModel::class.java, "retry", "retry()V", 0, 29).invoke()
}
