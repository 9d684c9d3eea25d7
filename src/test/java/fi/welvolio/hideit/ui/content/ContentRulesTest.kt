/*
 * Checks ContentViewModel's text search, its section list and the sectionMatches filter. The main
 * dispatcher is replaced by an UnconfinedTestDispatcher around each test, so view model coroutines
 * run at once.
 */
package fi.welvolio.hideit.ui.content

import androidx.test.core.app.ApplicationProvider
import fi.welvolio.hideit.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {
    private fun viewModel(text: String) = ContentViewModel(AppPreferences(ApplicationProvider.getApplicationContext()), text)

    @Before fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun resetDispatcher() = Dispatchers.resetMain()

    @Test
    fun searchIgnoresCaseKeepsOverlapsAndWraps() = runTest {
        val vm = viewModel("Aaa aA")
        // matchRanges is collected in the background for the whole test while its value is read.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { vm.matchRanges.collect {} }
        vm.onSearchQueryChanged("aa")
        // Case is ignored and overlapping matches are kept: in "Aaa aA", "aa" is found at 0..1,
        // 1..2 and 4..5.
        assertEquals(listOf(0..1, 1..2, 4..5), vm.matchRanges.value)
        vm.previousMatch()
        // From the first match, previousMatch wraps to the last one (index 2), and nextMatch wraps
        // back to 0.
        assertEquals(2, vm.currentMatchIndex.value)
        vm.nextMatch()
        assertEquals(0, vm.currentMatchIndex.value)
        vm.onSearchQueryChanged("")
        assertEquals(emptyList<IntRange>(), vm.matchRanges.value)
        // An empty query clears the matches, but lastSearchQuery still keeps "aa".
        assertEquals("aa", vm.lastSearchQuery.value)
    }

    @Test
    fun sectionsTakeTitleLinesAndSortAfterTheDocumentTitle() {
        val text = "Muistio\n# otsikko\n==\n\n- lista\nZeta\n==\nalfa\n==\n==\nBeta\n"
        val sections = viewModel(text).sections.value
        // The first line is the title at offset 0, and the other titles follow in case-ignoring
        // order, even though Zeta comes first in the text. Zeta's offset is the first "==", whose
        // blank and "- lista" lines are passed over. A "==" directly followed by another "=="
        // yields no section.
        assertEquals(listOf("Muistio", "alfa", "Beta", "Zeta"), sections.map { it.title })
        assertEquals(listOf(0, text.indexOf("==\nalfa"), text.lastIndexOf("=="), text.indexOf("==")), sections.map { it.charOffset })
        assertEquals(emptyList<Section>(), parseSections("no headers\nhere"))
    }

    @Test
    fun sectionFilterTakesStarAndPercent() {
        assertTrue(sectionMatches("Alfa beta", "ALFA"))
        // "*" stands for any run of characters and "%" for exactly one; every other character,
        // including "." and parentheses, is taken literally.
        assertTrue(sectionMatches("Alfa beta", "a*B"))
        assertTrue(sectionMatches("Alfa beta", "al%a"))
        assertFalse(sectionMatches("Alfa beta", "al%%a"))
        assertFalse(sectionMatches("Alfa beta", "a.*b"))
        assertTrue(sectionMatches("v1.0 (x)", "v1.0*(x)"))
    }
}
