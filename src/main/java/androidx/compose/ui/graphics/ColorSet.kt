package androidx.compose.ui.graphics

import androidx.collection.LongSet

/**
 * A read-only set of [Color]s from sRGB color space, a view over the [LongSet] that holds each
 * color's 64-bit value.
 *
 * @see MutableColorSet
 */
@kotlin.jvm.JvmInline
value class ColorSet(@PublishedApi internal val set: LongSet) {

    /**
     * Lists the colors, as in `[Color(1.0, 0.0, 0.0, 1.0, sRGB IEC61966-2.1)]`.
     */
    override fun toString(): String =
        set.joinToString(prefix = "[", postfix = "]") { Color(it.toULong()).toString() }
}
