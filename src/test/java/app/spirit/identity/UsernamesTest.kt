package app.spirit.identity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UsernamesTest {
    @Test
    fun checkLowersAValidNameAndRefusesBadFormatsAndReservedNames() {
        assertEquals(Usernames.Check.Valid("bob_1"), Usernames.check("Bob_1"))
        // Too short, too long, a leading digit, a space and a non-ASCII letter are all bad formats.
        for (name in listOf("ab", "a".repeat(21), "1abc", "a b", "jos\u00e9")) {
            assertEquals(name, Usernames.Check.BadFormat.INSTANCE, Usernames.check(name))
        }
        assertEquals(Usernames.Check.Reserved.INSTANCE, Usernames.check("ROOT"))
    }

    @Test
    fun normaliseTellsAReservedNameFromAMalformedOne() {
        assertEquals("alice", Usernames.normalise("Alice"))
        assertEquals("username is reserved", assertThrows(InvalidUsernameException::class.java) { Usernames.normalise("admin") }.message)
        assertEquals("invalid username", assertThrows(InvalidUsernameException::class.java) { Usernames.normalise("-x-") }.message)
    }
}
