// Stand-in for Compose's LocaleList (androidx.compose.ui.text.intl): the locales text is shown in.
package androidx.compose.ui.text.intl

import java.util.Locale

class LocaleList(val localeList: List<Locale>) {
    companion object {
        val current: LocaleList get() = LocaleList(listOf(Locale.getDefault()))
    }
}
