package io.github.lantevik.cardeck.launcher

import java.util.Comparator

/**
 * Orders Pairs by their second value read as a nullable String, with nulls sorting first.
 */
class VirtualLauncherSortedByComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, *>).second as String?, (b as Pair<*, *>).second as String?)
}
