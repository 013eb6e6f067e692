/*
 * Builds the shell command that joins a Wi-Fi network, passing the SSID and any passphrase through
 * quote so each reaches the shell as one literal argument.
 */
package io.github.lantevik.cardeck.net

/** Wi-Fi 入网命令构造（纯函数、可单测）。
 *  - SSID / 口令全部单引号 quote，拒绝把不可控字符串拼进命令；
 *  - security 仅 open|wpa2|wpa3：口令为空即 open，securityType 4=WPA3，其余按 WPA2。 */
object WifiConnectCommand {

    /**
     * Each embedded ' becomes '\'' (close, escaped quote, reopen), so the input it's yields
     * 'it'\''s'.
     */
    fun quote(raw: String): String = "'" + raw.replace("'", "'\\''") + "'"

    fun build(ssid: String, passphrase: String, securityType: Int): String {
        val sec = when {
            passphrase.isEmpty() -> "open"
            securityType == 4 -> "wpa3"
            else -> "wpa2"
        }
        val pass = if (passphrase.isEmpty()) "" else " " + quote(passphrase)
        return "cmd wifi connect-network " + quote(ssid) + " " + sec + pass
    }
}
