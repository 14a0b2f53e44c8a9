/*
 * Runs MutableColorSet through one scenario: duplicate adds, size, membership, counting,
 * iteration, removal by remove and -=, bulk adds from a mutable set and from its read-only view,
 * and toString.
 */
package androidx.compose.ui.graphics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MutableColorSetTest {

    @Test
    fun anadeQuitaCuentaRecorreYListaColores() {
        val colores = MutableColorSet()
        assertTrue(colores.add(Color.Red))
        // Un color que ya está no se añade otra vez.
        assertFalse(colores.add(Color.Red))
        assertEquals(1, colores.size)

        colores += Color.Green
        colores += Color.Blue
        assertTrue(Color.Green in colores)
        // Green and Blue have a red component of 0 and Red does not, so the count is 2.
        assertEquals(2, colores.count { it.red == 0f })
        val vistos = mutableSetOf<Color>()
        colores.forEach { vistos += it }
        assertEquals(setOf(Color.Red, Color.Green, Color.Blue), vistos)

        assertTrue(colores.remove(Color.Red))
        assertFalse(Color.Red in colores)
        colores -= Color.Green
        assertEquals(setOf(Color.Blue), buildSet { colores.forEach { add(it) } })

        val otros = MutableColorSet()
        otros += Color.Red
        assertTrue(colores.addAll(otros))
        // Red is already present from the previous addAll, so adding the same color through the
        // read-only view changes nothing and returns false.
        assertFalse(colores.addAll(otros.asColorSet()))
        assertEquals(2, colores.size)
        assertEquals("[${Color.Red}]", otros.toString())
        assertTrue(colores.toString().contains("${Color.Blue}"))
    }
}
