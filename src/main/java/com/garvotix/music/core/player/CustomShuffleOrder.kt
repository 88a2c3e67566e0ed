/*
 * Implements ExoPlayer's ShuffleOrder with a fixed array of direct-list indices in play order plus
 * its inverse, so next and previous are two array lookups. The public constructor shuffles 0 until
 * length with java.util.Random seeded by the seed. It then moves the first-track number, set
 * beforehand through the companion, to the front when that number is in range. Insertions renumber
 * the existing order and append the new indices; removals drop the removed indices and shift the
 * rest down. The seed carries over to each copy.
 */
package com.garvotix.music.core.player

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.ShuffleOrder
import java.util.Random

/**
 * Shuffle order that starts with the track the user was listening to when shuffle was switched on
 * ([setFirstTrackNumber]), the other tracks follow in a random order given by the seed.
 */
class CustomShuffleOrder private constructor(
    private val shuffled: IntArray,
    private val seed: Long
) : ShuffleOrder {

    /**
     * Inverse of shuffled, which must be a permutation of 0 until size. For [2, 0, 1] it is [1, 2,
     * 0], so item 0 plays at position 1.
     */
    private val indexInShuffled = IntArray(shuffled.size).also {
        for (i in shuffled.indices) it[shuffled[i]] = i
    }

    /**
     * Reads the shared companion value, so setFirstTrackNumber must be called before construction
     * for the wanted track to lead.
     */
    constructor(length: Int, seed: Long) : this(createShuffled(length, seed, firstTrackNumber), seed)

    override fun getLength(): Int = shuffled.size

    override fun getNextIndex(index: Int): Int {
        val shuffledIndex = indexInShuffled[index] + 1
        return if (shuffledIndex < shuffled.size) shuffled[shuffledIndex] else C.INDEX_UNSET
    }

    override fun getPreviousIndex(index: Int): Int {
        val shuffledIndex = indexInShuffled[index] - 1
        return if (shuffledIndex >= 0) shuffled[shuffledIndex] else C.INDEX_UNSET
    }

    override fun getLastIndex(): Int = if (shuffled.isNotEmpty()) shuffled[shuffled.size - 1] else C.INDEX_UNSET

    override fun getFirstIndex(): Int = if (shuffled.isNotEmpty()) shuffled[0] else C.INDEX_UNSET

    /** Inserted items are played after the others; an empty order is shuffled anew. */
    override fun cloneAndInsert(insertionIndex: Int, insertionCount: Int): ShuffleOrder {
        if (shuffled.isEmpty()) return CustomShuffleOrder(insertionCount, seed)
        val result = IntArray(shuffled.size + insertionCount)
        for (i in shuffled.indices) {
            // Indices at or after the insertion point move up by the count. Inserting 2 items at
            // index 1 into [2, 0, 1] gives [4, 0, 3], followed by 1 and 2.
            result[i] = if (shuffled[i] >= insertionIndex) shuffled[i] + insertionCount else shuffled[i]
        }
        for (i in 0 until insertionCount) result[shuffled.size + i] = insertionIndex + i
        return CustomShuffleOrder(result, seed)
    }

    override fun cloneAndRemove(indexFrom: Int, indexToExclusive: Int): ShuffleOrder {
        val count = indexToExclusive - indexFrom
        val result = IntArray(shuffled.size - count)
        var j = 0
        for (value in shuffled) {
            if (value in indexFrom until indexToExclusive) continue
            // Indices past the removed range shift down by its size: removing 1 until 2 from [2,
            // 0, 1] gives [1, 0].
            result[j++] = if (value >= indexToExclusive) value - count else value
        }
        return CustomShuffleOrder(result, seed)
    }

    override fun cloneAndClear(): ShuffleOrder = CustomShuffleOrder(IntArray(0), seed)

    /** The play order as indices of the direct list. */
    fun toList(): List<Int> = shuffled.toList()

    companion object {
        private var firstTrackNumber = 0

        @JvmStatic
        fun setFirstTrackNumber(number: Int?) {
            // A null number resets the leading track to index 0.
            firstTrackNumber = number ?: 0
        }

        private fun createShuffled(length: Int, seed: Long, first: Int): IntArray {
            val random = Random(seed)
            val list = (0 until length).toMutableList()
            list.shuffle(random)
            // A number outside 0 until length leaves the plain shuffle unchanged; with length 0,
            // even the default 0 is out of range.
            if (first in 0 until length) {
                list.remove(first)
                list.add(0, first)
            }
            return list.toIntArray()
        }
    }
}
