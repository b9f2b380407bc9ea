package unnamed

fun IntArray.sortedIndexOf(element: Int, fromIndex: Int, toIndex: Int): Int {
    var low = fromIndex
    var high = toIndex - 1
    while (low <= high) {
        // ushr keeps the midpoint right even if low + high overflows.
        val mid = (low + high) ushr 1
        val midVal = this[mid]
        when {
            midVal < element -> low = mid + 1
            midVal > element -> high = mid - 1
            else -> return mid // key found
        }
    }

    return -(low + 1)  // key not found, the insertion point is encoded as a negative number
}

internal fun s81.segmentIndexOf(pos: Int) : Int {
    // Searching pos + 1 maps pos to the first boundary above it: with A() = [3, 7], pos 0..2 gives
    // 0 and pos 3..6 gives 1.
    val tentative = A().sortedIndexOf(pos + 1, 0, B().size)

    // if not found, sortedIndexOf returns the insertion point encoded as a negative number
    return if(tentative < 0) tentative.inv() else tentative
}
