/*
 * Exercises AndroidPasswordRepository under Robolectric and runs its calls inside runBlocking. It
 * checks that a PIN can be set and verified, that passwords are kept per document path string, and
 * that clearing keeps or drops the PIN as asked.
 */
package fi.welvolio.hideit.shared.storage

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidPasswordRepositoryTest {
    private val repository = AndroidPasswordRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun pinIsSetAndChecked() = runBlocking {
        // The test starts with no PIN, so checking any PIN fails.
        repository.clearAllPasswords(keepPin = false)
        assertFalse(repository.checkPin("1234"))
        repository.setPin("1234")
        assertTrue(repository.hasPin())
        assertTrue(repository.checkPin("1234"))
        assertFalse(repository.checkPin("4321"))
    }

    @Test
    fun passwordsAreKeptPerDocument() = runBlocking {
        repository.setPassword("content://a/1.sal2", "eka")
        repository.setPassword("content://a/2.sal2", "toka")
        assertEquals("eka", repository.getPassword("content://a/1.sal2"))
        // Removing one document's password leaves the other document's password in place.
        repository.removePassword("content://a/1.sal2")
        assertFalse(repository.hasPassword("content://a/1.sal2"))
        assertEquals("toka", repository.getPassword("content://a/2.sal2"))
    }

    @Test
    fun clearingKeepsThePinOnlyWhenAsked() = runBlocking {
        repository.setPin("1234")
        repository.setPassword("content://a/1.sal2", "eka")
        // keepPin = true drops the saved passwords but still accepts the PIN, while keepPin =
        // false also removes the PIN.
        repository.clearAllPasswords(keepPin = true)
        assertNull(repository.getPassword("content://a/1.sal2"))
        assertTrue(repository.checkPin("1234"))
        repository.clearAllPasswords(keepPin = false)
        assertFalse(repository.hasPin())
    }
}
