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
