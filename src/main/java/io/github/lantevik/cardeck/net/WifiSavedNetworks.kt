/*
 * Scans the table text that `cmd wifi list-networks` prints and returns the ids of rows whose SSID
 * matches exactly. It skips the first line, splits each remaining row on runs of whitespace, and
 * reads the first column as the id and the inner columns as the name.
 */
package io.github.lantevik.cardeck.net

/** 从 `cmd wifi list-networks` 输出里挑出同 SSID 已存配置的 id。
 *  纯函数可单测；表头行与非法 id 跳过，去重保留首现顺序。 */
object WifiSavedNetworks {

    fun idsOf(listNetworksOutput: String, ssid: String): List<Int> =
        listNetworksOutput.lineSequence()
            .drop(1)
            .mapNotNull { line ->
                val cols = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                // Under three columns there is no room for an id, a name and the last column, so
                // the row is skipped.
                if (cols.size < 3) return@mapNotNull null
                val id = cols.first().toIntOrNull() ?: return@mapNotNull null
                // The last column is dropped. Inner columns are rejoined with single spaces, so
                // the row "3 My Net wpa2" gives id 3 and name "My Net".
                val name = cols.subList(1, cols.size - 1).joinToString(" ")
                if (name == ssid) id else null
            }
            .distinct()
            .toList()
}
