/*
 * Holds an okhttp Dispatcher under the name account, with no further behaviour.
 */
package app.spirit.messenger.data

import okhttp3.Dispatcher

class PhoneGalleryKey(val account: Dispatcher)
