/*
 * The licence screens' states built from the packaged notices text (OpenSourceNotices): the list
 * of components, and one component's facts and licence texts split into paragraphs.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.profile.LicenceDetailUi
import app.spirit.ui.screens.profile.LicenceFactUi
import app.spirit.ui.screens.profile.LicenceRowUi
import app.spirit.ui.screens.profile.LicenceTextUi
import app.spirit.ui.screens.profile.OpenSourceLicencesUi

/** One row per component: its name, with its version and licence beneath. */
fun OpenSourceLicencesUi.Companion.from(text: String): OpenSourceLicencesUi {
    val notices = OpenSourceNotices.parse(text)
    return OpenSourceLicencesUi(
        loading = false,
        rows = notices.components.map { LicenceRowUi(it.id, it.name, "${it.version} · ${it.licence}") },
    )
}

/** The component [id]'s facts and licence texts; an unknown id gives an error state. */
fun LicenceDetailUi.Companion.from(text: String, id: String): LicenceDetailUi {
    val notices = OpenSourceNotices.parse(text)
    val component = notices.components.firstOrNull { it.id == id }
        ?: return LicenceDetailUi(loading = false, error = "This component isn't listed.")
    val facts = listOfNotNull(
        LicenceFactUi("Version", component.version),
        LicenceFactUi("Licence", component.licence),
        component.copyright?.let { LicenceFactUi("Copyright", it) },
        LicenceFactUi("Source", component.source),
    )
    val texts = component.texts.map { (title, key) ->
        val paragraphs = OpenSourceNotices.BLANK_LINE.split(notices.texts[key] ?: "")
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .map { paragraph ->
                val lines = paragraph.lines()
                // Hard-wrapped prose is joined into one line; indented or list lines keep their breaks.
                val prose = lines.size > 1 && lines.all { line ->
                    line.isNotBlank() && !line[0].isWhitespace() && !OpenSourceNotices.LIST_ITEM.containsMatchIn(line)
                }
                if (prose) lines.joinToString(" ") { it.trim() } else paragraph.trimStart('\n')
            }
        LicenceTextUi(title, paragraphs)
    }
    return LicenceDetailUi(loading = false, name = component.name, facts = facts, texts = texts)
}
