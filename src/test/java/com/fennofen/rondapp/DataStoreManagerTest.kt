/*
 * Checks that tokens saved through one DataStoreManager are read back by fresh instances and that
 * clearTokens removes both. The base class's @Before has already emptied the store, so the test
 * starts with no tokens.
 */
package com.fennofen.rondapp

import com.fennofen.rondapp.data.DataStoreManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DataStoreManagerTest : AppTestBase() {
    @Test
    fun guardaLeeYBorraLosTokens() = runBlocking {
        val tokens = DataStoreManager(context)
        tokens.saveTokens("acceso", "refresco")
        // Another instance reads the same store, as the interceptors do
        assertEquals("acceso", DataStoreManager(context).getAccessToken())
        assertEquals("refresco", DataStoreManager(context).getRefreshToken())
        // The tokens are cleared through the first instance and then checked through new ones.
        tokens.clearTokens()
        assertNull(DataStoreManager(context).getAccessToken())
        assertNull(DataStoreManager(context).getRefreshToken())
    }
}
