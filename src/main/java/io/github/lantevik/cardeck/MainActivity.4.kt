package io.github.lantevik.cardeck

import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import io.github.lantevik.cardeck.audio.AudioPref
import io.github.lantevik.cardeck.ui.SignalWavesView
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private enum class HeroState { IDLE, CONNECTING, CONNECTED }

    // ---- Hero-card / state machine ----
    private var heroState: HeroState? = null
    private lateinit var heroProgress: View
    private var connectedAt = 0L // elapsedRealtime base for the connected timer
    private lateinit var signalWaves: SignalWavesView
    private lateinit var heroStateText: TextView
    private lateinit var heroSubline: TextView
    private lateinit var heroStats: TextView
    private lateinit var audioTag: TextView
    private lateinit var hubPlate: FrameLayout
    private lateinit var hubCar: ImageView
    private lateinit var hubCaption: TextView
    private lateinit var ssidValue: TextView
    private lateinit var ctaButton: LinearLayout
    private lateinit var ctaIcon: ImageView
    private lateinit var ctaLabel: TextView
    private lateinit var rowAudio: View
    private lateinit var switchAudio: SwitchCompat
    private var hubBlink: ObjectAnimator? = null

    // Residual virtual displays left over from an abnormally ended prior session.
    private var pendingResidualDisplays: List<Pair<Int, String>>? = null

    private var lastSentFrames = 0L // frame count at the previous stats update

    private fun updateHeroStats() {
        if (heroState != HeroState.CONNECTED) return
        val total = SessionController.videoSender?.framesSentTotal ?: 0L
        // A lower total means the counter restarted, so the baseline resets and delta is 0 instead
        // of negative (last 900, total 30 → shows 0, not -870).
        if (total < lastSentFrames) lastSentFrames = total // counter went backwards
        // Delta counts frames since the previous call, so it reads as fps only when this runs
        // about once per second.
        val delta = total - lastSentFrames
        lastSentFrames = total
        heroStats.text = "分辨率 ${SessionController.activeScalePercent}% · " +
            "$delta/${SessionController.activeTargetFps} fps"
    }

    private fun refreshAudioSwitch() {
        switchAudio.isChecked = AudioPref.enabled(this)
    }

    private fun applyHeroState(s: HeroState) {
        rowAudio.visibility = if (s == HeroState.IDLE) View.VISIBLE else View.GONE
        signalWaves.state = when (s) {
            HeroState.CONNECTED -> SignalWavesView.State.CONNECTED
            HeroState.IDLE -> SignalWavesView.State.IDLE
            HeroState.CONNECTING -> SignalWavesView.State.CONNECTING
        }

        // Hub plate tint and car icon color per state.
        val plate: Int
        val car: Int
        when (s) {
            HeroState.CONNECTED -> {
                plate = getColor(R.color.m3_primary)
                car = getColor(R.color.m3_on_primary)
            }
            HeroState.IDLE -> {
                plate = getColor(R.color.m3_surface_high)
                car = getColor(R.color.m3_on_var)
            }
            HeroState.CONNECTING -> {
                plate = getColor(R.color.m3_pri_container)
                car = getColor(R.color.m3_on_pri_container)
            }
        }
        // mutate() gives this view its own drawable state, so the tint does not reach other users
        // of the same background resource.
        hubPlate.background.mutate().setTint(plate)
        hubCar.setColorFilter(car)
        hubCaption.setTextColor(if (s == HeroState.IDLE) getColor(R.color.m3_mono_dim) else -10712170)
        // Any earlier blink is stopped and alpha restored first, so leaving CONNECTING never
        // leaves the icon half-faded or the animator running.
        hubBlink?.cancel()
        hubBlink = null
        hubCar.alpha = 1f
        if (s == HeroState.CONNECTING) {
            // Fades between full and 45% alpha over 1.2 s each way, reversing until cancelled on
            // the next state change.
            hubBlink = ObjectAnimator.ofFloat(hubCar, View.ALPHA, 1f, 0.45f).apply {
                duration = 1200
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                start()
            }
        }

        heroStateText.text = when (s) {
            HeroState.CONNECTED -> "已连接"
            HeroState.IDLE -> "未连接"
            HeroState.CONNECTING -> "正在连接"
        }
        heroProgress.visibility = if (s == HeroState.CONNECTING) View.VISIBLE else View.GONE
        heroStats.visibility = if (s == HeroState.CONNECTED) View.VISIBLE else View.GONE

        when (s) {
            HeroState.CONNECTED -> {
                styleCta(R.drawable.bg_cta_outline_err, R.color.m3_error,
                    R.drawable.ic_power, "断开连接")
                audioTag.visibility = View.VISIBLE
            }
            HeroState.IDLE -> {
                val residual = pendingResidualDisplays
                heroSubline.text = if (residual != null)
                    "上次会话异常退出，遗留 ${residual.size} 个虚拟屏待清理"
                else "与车机蓝牙完成配对后，点击下方按钮发起无线连接"
                styleCta(R.drawable.bg_cta_fill, R.color.m3_on_primary,
                    R.drawable.ic_play, "启动连接")
                audioTag.visibility = View.GONE
            }
            HeroState.CONNECTING -> {
                // Falls back to the generic steps text when no phase hint is set.
                heroSubline.text = SessionController.phaseHint
                    ?: "蓝牙 iAP2 握手 → 加入车机热点 → 建立 CarPlay 会话"
                styleCta(R.drawable.bg_cta_fill, R.color.m3_on_primary,
                    R.drawable.ic_close, "取消连接")
                audioTag.visibility = View.GONE
            }
        }
        ctaIcon.rotation = 0f
    }

    private fun styleCta(bgRes: Int, colorRes: Int, iconRes: Int, label: String) {
        ctaButton.setBackgroundResource(bgRes)
        val c = getColor(colorRes)
        ctaLabel.setTextColor(c)
        ctaIcon.imageTintList = ColorStateList.valueOf(c)
        ctaIcon.setImageResource(iconRes)
        ctaLabel.text = label
        // Every state change leaves the button enabled.
        ctaButton.isEnabled = true
    }

    private fun renderSsid(ssid: String?) {
        // A null, empty or whitespace-only SSID all show the waiting prompt.
        val s = ssid?.trim().orEmpty()
        if (s.isEmpty()) {
            ssidValue.text = "等待车机下发（蓝牙连上后自动获取）"
            ssidValue.setTextColor(-10851462)
        } else {
            ssidValue.text = s
            ssidValue.setTextColor(-3878191)
        }
    }

    private fun currentSsid(): String = SessionController.lastCarWifiSsid?.trim().orEmpty()

    private fun updateConnectedSubline() {
        if (heroState != HeroState.CONNECTED) return
        // Elapsed whole seconds since connectedAt; minutes do not wrap at 60, e.g. 3725 s shows
        // "62:05".
        val sec = (SystemClock.elapsedRealtime() - connectedAt) / 1000
        val wifi = currentSsid().ifEmpty { "车机热点" }
        // Locale.US keeps the digits ASCII whatever the device locale is.
        heroSubline.text = String.format(
            Locale.US, "已连接 · %s · %02d:%02d · 视频推流中",
            wifi, sec / 60, sec % 60
        )
    }

    private fun updateAudioTag() {
        if (heroState != HeroState.CONNECTED) return
        // The tag reads "on" only when audio is enabled for the session and the sender exists and
        // is running.
        val on = SessionController.audioEnabledForSession &&
            SessionController.audioSender?.isRunning() == true
        val icon = ContextCompat.getDrawable(
            this, if (on) R.drawable.ic_music_small else R.drawable.ic_volume_off_small
        )!!.mutate()
        DrawableCompat.setTint(icon, getColor(if (on) R.color.m3_ok else R.color.m3_outline))
        audioTag.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        audioTag.text = if (on) "车机侧声音 · 开启" else "车机侧声音 · 关闭"
    }

}
