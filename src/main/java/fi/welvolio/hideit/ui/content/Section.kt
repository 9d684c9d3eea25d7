/*
 * Pairs a title with an integer character offset, compared by value.
 */
package fi.welvolio.hideit.ui.content

data class Section(
    val title: String,
    val charOffset: Int,
)
