/*
 * Immutable record of an id, type and URL, compared by value.
 */
package ec.roaklyn.teletapia

data class Anuncio(val id: Int, val tipo: String, val url: String)
