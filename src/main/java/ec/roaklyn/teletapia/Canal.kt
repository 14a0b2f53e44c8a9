/*
 * Immutable eight-field record; Serializable lets Java serialization write it out as one object.
 */
package ec.roaklyn.teletapia

import java.io.Serializable

data class Canal(
    val id: Int,
    val nombre: String,
    val numero: Int,
    val url: String,
    val referencia: String,
    val categoria: String,
    val logo: String,
    val activo: String
) : Serializable
