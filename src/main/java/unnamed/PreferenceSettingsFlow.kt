/*
 * Maps each upstream value by a fixed mode: modes 0 to 3 read one setting from a UserSettings
 * value, with a default when it is missing, mode 4 turns a string into parsed lines, and any other
 * mode unwraps a ResultValue.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** Collector that maps each upstream value according to [mode] and passes the result downstream. */
class PreferenceSettingsFlow(
    val downstream: FlowCollector<Any?>,
    val mode: Int,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                // A missing flag counts as false, and the cast fails if the stored value is not a
                // Boolean.
                val v = (value as UserSettings)[Settings.primaryFlag] ?: false
                downstream.emit(v as Boolean)
            }

            1 -> {
                val v = (value as UserSettings)[Settings.fontFamily] as String?
                downstream.emit(v ?: "monospace")
            }

            2 -> {
                val v = (value as UserSettings)[Settings.fontSize] as Int?
                downstream.emit(v ?: 14)
            }

            3 -> {
                val v = (value as UserSettings)[Settings.secondaryFlag] ?: false
                downstream.emit(v as Boolean)
            }

            // This mode expects a String rather than UserSettings, and it normalizes the string
            // before splitting it into lines.
            4 -> {
                val lines = Coroutines.parseLines(Coroutines.normalize(value as String))
                downstream.emit(lines)
            }

            else -> when (val r = value as ResultValue) {
                is Failure -> throw r.exception
                is Holder -> downstream.emit(r.value)
                is Empty, is Initial -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
            }
        }
    }
}
