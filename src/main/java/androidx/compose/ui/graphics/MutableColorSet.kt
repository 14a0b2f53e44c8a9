package androidx.compose.ui.graphics

import androidx.collection.MutableLongSet
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * A mutable set of [Color]s from sRGB color space.
 *
 * @see ColorSet
 *
 * @constructor creates a new empty MutableColorSet with the specified [initialCapacity].
 * The max size is unlimited, and it can hold more elements than the [initialCapacity].
 */
@OptIn(ExperimentalContracts::class)
@kotlin.jvm.JvmInline
value class MutableColorSet constructor(
    @PublishedApi internal val set: MutableLongSet
) {

    /**
     * Six slots by default; the set grows past this when more colors are added.
     */
    constructor(initialCapacity: Int = 6) : this(MutableLongSet(initialCapacity))

    /**
     * Returns the total capacity to store elements in the MutableColorSet.
     */
    inline val capacity: Int
        get() = set.capacity

    /**
     * Returns the number of elements in this MutableColorSet.
     */
    inline val size: Int
        get() = set.size

    /**
     * Returns `true` if this MutableColorSet has at least one element.
     */
    inline fun any(): Boolean = set.any()

    /**
     * Returns `true` if this MutableColorSet has no elements.
     */
    inline fun none(): Boolean = set.none()

    /**
     * `true` if the MutableColorSet has no elements.
     */
    inline fun isEmpty(): Boolean = set.isEmpty()

    /**
     * `true` if the MutableColorSet has elements.
     */
    inline fun isNotEmpty(): Boolean = set.isNotEmpty()

    /**
     * Returns the first [Color] in the set or throws a [NoSuchElementException] if it is empty.
     */
    inline fun first(): Color = Color(set.first().toULong())

    /**
     * Return the first [Color] in the set for which `predicate(element)` is `true`.
     *
     * @throws [NoSuchElementException] if no element matching the predicate is found.
     */
    inline fun first(predicate: (Color) -> Boolean): Color {
        // The contract tells the compiler the lambda runs only inside this call and is not kept
        // afterwards.
        contract { callsInPlace(predicate) }
        // The predicate sees each stored Long as a Color, and the matching Long is turned back
        // into a Color, so the bits are returned unchanged.
        return Color(set.first { predicate(Color(it.toULong())) }.toULong())
    }

    /**
     * Invokes [block] for each [Color] in this MutableColorSet in an unspecified order.
     */
    inline fun forEach(block: (Color) -> Unit) {
        contract { callsInPlace(block) }
        // Each Color is stored as its 64-bit value reinterpreted as a Long, so toULong restores
        // exactly the same Color.
        set.forEach { block(Color(it.toULong())) }
    }

    /**
     * Returns `true` if all elements match the given [predicate].
     */
    inline fun all(predicate: (Color) -> Boolean): Boolean {
        contract { callsInPlace(predicate) }
        return set.all { predicate(Color(it.toULong())) }
    }

    /**
     * Returns `true` if any elements match the given [predicate].
     */
    inline fun any(predicate: (Color) -> Boolean): Boolean {
        contract { callsInPlace(predicate) }
        return set.any { predicate(Color(it.toULong())) }
    }

    /**
     * Returns the number of elements in this MutableColorSet.
     */
    inline fun count(): Int = set.count()

    /**
     * Returns the number of elements matching the given [predicate].
     */
    inline fun count(predicate: (Color) -> Boolean): Int {
        contract { callsInPlace(predicate) }
        return set.count { predicate(Color(it.toULong())) }
    }

    /**
     * Returns `true` if [element] is found in the MutableColorSet.
     */
    operator fun contains(element: Color): Boolean = set.contains(element.value.toLong())

    /**
     * Returns a string representation of this MutableColorSet.
     */
    override fun toString(): String = asColorSet().toString()

    /**
     * Returns the sRGB [ColorSet] view of this [MutableColorSet].
     * Note, this is a unmodifiable view.
     *
     * @see ColorSet
     */
    inline fun asColorSet(): ColorSet = ColorSet(set)

    /**
     * Puts the specified [element] into this MutableColorSet.
     *
     * @return `true` if this MutableColorSet did not already contain the specified [element].
     */
    inline fun add(element: Color): Boolean = set.add(element.value.toLong())

    /**
     * Puts the specified [element] into this [MutableColorSet] using a `+=` operator.
     */
    inline operator fun plusAssign(element: Color) {
        // Equality is by the full 64-bit value, so the same shade in two color spaces gives two
        // separate entries.
        set.plusAssign(element.value.toLong())
    }

    /**
     * Puts all elements from the specified [elements] set into this MutableColorSet.
     *
     * @return `true` if this MutableColorSet was changed as a result of this operation
     */
    inline fun addAll(elements: ColorSet): Boolean = set.addAll(elements.set)

    /**
     * Puts all elements from the specified [elements] set into this MutableColorSet.
     *
     * @return `true` if this MutableColorSet was changed as a result of this operation
     */
    inline fun addAll(elements: MutableColorSet): Boolean = set.addAll(elements.set)

    /**
     * Puts all elements from the specified [elements] set into this [MutableColorSet]
     * using a `+=` operator.
     */
    inline operator fun plusAssign(elements: ColorSet) {
        // Both sets use the same Long encoding, so the raw sets merge with no per-element
        // conversion.
        set += elements.set
    }

    /**
     * Puts all elements from the specified [elements] set into this [MutableColorSet]
     * using a `+=` operator.
     */
    inline operator fun plusAssign(elements: MutableColorSet) {
        set += elements.set
    }

    /**
     * Removes the specified [element] from this MutableColorSet.
     *
     * @return `true` if the element has been successfully removed, `false` if it was not present.
     */
    inline fun remove(element: Color): Boolean = set.remove(element.value.toLong())

    /**
     * Removes the specified [element] from this [MutableColorSet]
     * using a `-=` operator.
     */
    inline operator fun minusAssign(element: Color) {
        // Removing a color that is not present leaves the set unchanged.
        set -= element.value.toLong()
    }

    /**
     * Removes all elements represented by the specified [elements]
     * set from this MutableColorSet.
     *
     * @return `true` if any of the specified elements were removed from the collection,
     * `false` if the MutableColorSet was not modified.
     */
    inline fun removeAll(elements: ColorSet): Boolean = set.removeAll(elements.set)

    /**
     * Removes all elements represented by the specified [elements] set
     * from this MutableColorSet.
     *
     * @return `true` if any of the specified elements were removed from the collection,
     * `false` if the MutableColorSet was not modified.
     */
    inline fun removeAll(elements: MutableColorSet): Boolean = set.removeAll(elements.set)

    /**
     * Removes all elements represented by the specified [elements] set
     * from this [MutableColorSet] using a `-=` operator.
     */
    inline operator fun minusAssign(elements: ColorSet) {
        set -= elements.set
    }

    /**
     * Removes all elements represented by the specified [elements] set
     * from this [MutableColorSet] using a `-=` operator.
     */
    inline operator fun minusAssign(elements: MutableColorSet) {
        // Passing this same set removes every element.
        set -= elements.set
    }

    /**
     * Removes all elements from this MutableColorSet.
     */
    inline fun clear() {
        // Clears the elements but may keep the capacity already allocated.
        set.clear()
    }

    /**
     * Scans through the array to see whether there is any empty space that can be
     * reclaimed and then compacts them.
     *
     * Returns the count of reclaimed slots.
     */
    inline fun trim(): Int = set.trim()
}
