package io.github.lantevik.cardeck

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Connection stages, declared in progress order from IDLE to CONNECTED.
     */
    private enum class HeroState { IDLE, CONNECTING, CONNECTED }

    // One row in the target-picker list.
    private data class TargetPickerEntry(
        val address: String,
        val name: String,
        val rssi: Int,
        val bonded: Boolean,
    )
}
