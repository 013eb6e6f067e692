package io.github.lantevik.cardeck.shizuku

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

/**
 * The Shizuku UserService (shell uid, process `<pkg>:car_input`) bound by [CarInputClient]:
 * touch and key injection on a given display, physical panel power, REMOTE_SUBMIX capture, and
 * the virtual displays it creates. The registry lives in this process, so displays outlive the
 * app process (retention) until released here or the process is killed.
 */
class CarInputServiceImpl(private val context: Context) : ICarInput.Stub() {
    private class Touch(val downTime: Long) {
        // pointer id (= slot) → x, y; ordered, so a pointer's index is its position
        val pointers = TreeMap<Int, FloatArray>()
    }

    private val touches = HashMap<Int, Touch>()
    private val displays = ConcurrentHashMap<Int, VirtualDisplay>()
    @Volatile private var submix: AudioRecord? = null

    override fun ping() = true

    override fun pid() = Process.myPid()

    // === 触摸：每屏一份多指状态，slot 即 pointer id ===

    @Synchronized
    override fun pointerDown(slot: Int, displayId: Int, x: Int, y: Int): Boolean {
        val t = touches.getOrPut(displayId) { Touch(SystemClock.uptimeMillis()) }
        if (t.pointers.containsKey(slot)) return pointerMove(slot, displayId, x, y)
        t.pointers[slot] = floatArrayOf(x.toFloat(), y.toFloat())
        val action = if (t.pointers.size == 1) MotionEvent.ACTION_DOWN
            else pointerAction(MotionEvent.ACTION_POINTER_DOWN, t, slot)
        return injectMotion(displayId, t, action)
    }

    @Synchronized
    override fun pointerMove(slot: Int, displayId: Int, x: Int, y: Int): Boolean {
        val t = touches[displayId] ?: return false
        val p = t.pointers[slot] ?: return false
        p[0] = x.toFloat(); p[1] = y.toFloat()
        return injectMotion(displayId, t, MotionEvent.ACTION_MOVE)
    }

    /** 抬起位置取该指针最后的坐标（换屏时调用方传 0,0）。 */
    @Synchronized
    override fun pointerUp(slot: Int, displayId: Int, x: Int, y: Int): Boolean {
        val t = touches[displayId] ?: return false
        if (!t.pointers.containsKey(slot)) return false
        val last = t.pointers.size == 1
        val ok = injectMotion(displayId, t,
            if (last) MotionEvent.ACTION_UP else pointerAction(MotionEvent.ACTION_POINTER_UP, t, slot))
        t.pointers.remove(slot)
        if (last) touches.remove(displayId)
        return ok
    }

    private fun pointerAction(action: Int, t: Touch, slot: Int) =
        action or (t.pointers.headMap(slot).size shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    private fun injectMotion(displayId: Int, t: Touch, action: Int): Boolean {
        val props = t.pointers.keys.map { id ->
            MotionEvent.PointerProperties().apply { this.id = id; toolType = MotionEvent.TOOL_TYPE_FINGER }
        }.toTypedArray()
        val coords = t.pointers.values.map { p ->
            MotionEvent.PointerCoords().apply { x = p[0]; y = p[1]; pressure = 1f; size = 1f }
        }.toTypedArray()
        val ev = MotionEvent.obtain(t.downTime, SystemClock.uptimeMillis(), action, props.size, props, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        return inject(ev, displayId)
    }

    override fun keyEvent(displayId: Int, keyCode: Int): Boolean {
        val now = SystemClock.uptimeMillis()
        fun key(action: Int) = KeyEvent(now, now, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
            InputDevice.SOURCE_KEYBOARD)
        return inject(key(KeyEvent.ACTION_DOWN), displayId) and inject(key(KeyEvent.ACTION_UP), displayId)
    }

    /** InputManager.injectInputEvent（隐藏 API，shell 权限）注入到 [displayId]。 */
    private fun inject(ev: InputEvent, displayId: Int): Boolean = try {
        InputEvent::class.java.getMethod("setDisplayId", Int::class.javaPrimitiveType).invoke(ev, displayId)
        val im = context.getSystemService(InputManager::class.java)
        InputManager::class.java.getMethod("injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType)
            .invoke(im, ev, 0 /* INJECT_INPUT_EVENT_MODE_ASYNC */) as Boolean
    } catch (t: Throwable) {
        Log.w(TAG, "inject failed on display $displayId", t)
        false
    } finally {
        if (ev is MotionEvent) ev.recycle()
    }

    // === 物理屏电源 ===

    override fun setPhysicalScreenPower(on: Boolean): Boolean = try {
        val tokens = physicalDisplayTokens()
        val set = Class.forName("android.view.SurfaceControl")
            .getMethod("setDisplayPowerMode", IBinder::class.java, Int::class.javaPrimitiveType)
        // POWER_MODE_OFF = 0, POWER_MODE_NORMAL = 2
        tokens.forEach { set.invoke(null, it, if (on) 2 else 0) }
        tokens.isNotEmpty()
    } catch (t: Throwable) {
        Log.w(TAG, "setPhysicalScreenPower($on) failed", t)
        false
    }

    private fun physicalDisplayTokens(): List<IBinder> {
        val sc = Class.forName("android.view.SurfaceControl")
        runCatching { sc.getMethod("getInternalDisplayToken").invoke(null) as IBinder? }
            .getOrNull()?.let { return listOf(it) }
        // Android 14+：物理屏 token 只在 services.jar 的 DisplayControl 里
        val dc = runCatching { Class.forName("com.android.server.display.DisplayControl") }.getOrElse {
            val loader = Class.forName("com.android.internal.os.ClassLoaderFactory").getDeclaredMethod(
                "createClassLoader", String::class.java, String::class.java, String::class.java,
                ClassLoader::class.java, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                String::class.java,
            ).invoke(null, "/system/framework/services.jar", null, null, ClassLoader.getSystemClassLoader(),
                0, true, null) as ClassLoader
            loader.loadClass("com.android.server.display.DisplayControl").also { c ->
                Runtime::class.java.getDeclaredMethod("loadLibrary0", Class::class.java, String::class.java)
                    .apply { isAccessible = true }.invoke(Runtime.getRuntime(), c, "android_servers")
            }
        }
        val ids = dc.getMethod("getPhysicalDisplayIds").invoke(null) as LongArray
        val token = dc.getMethod("getPhysicalDisplayToken", Long::class.javaPrimitiveType)
        return ids.map { token.invoke(null, it) as IBinder? }.filterNotNull()
    }

    // === REMOTE_SUBMIX 采集 → 管道 ===

    @Synchronized
    override fun startSubmixAudio(sampleRate: Int): ParcelFileDescriptor? {
        stopSubmixAudio()
        val channel = AudioFormat.CHANNEL_IN_STEREO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val buf = maxOf(AudioRecord.getMinBufferSize(sampleRate, channel, encoding), sampleRate / 10 * 4)
        val rec = AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, sampleRate, channel, encoding, buf)
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return null
        }
        val (readEnd, writeEnd) = ParcelFileDescriptor.createPipe()
        rec.startRecording()
        submix = rec
        Thread({
            val chunk = ByteArray(buf)
            ParcelFileDescriptor.AutoCloseOutputStream(writeEnd).use { out ->
                try {
                    while (submix === rec) {
                        val n = rec.read(chunk, 0, chunk.size)
                        if (n < 0) break
                        out.write(chunk, 0, n)
                    }
                } catch (_: Exception) {
                    // 读端关闭（对端停止）即结束
                }
            }
            if (submix === rec) submix = null
            runCatching { rec.stop() }
            rec.release()
        }, "car-input-submix").start()
        return readEnd
    }

    override fun stopSubmixAudio() {
        // 采集线程发现不再是当前录音后自行 stop/release 并关闭写端
        submix = null
    }

    // === 虚拟屏登记表 ===

    override fun createDisplay(name: String, width: Int, height: Int, dpi: Int, surface: Surface?, flags: Int): Int =
        try {
            val vd = context.getSystemService(DisplayManager::class.java)
                .createVirtualDisplay(name, width, height, dpi, surface, flags)
            val id = vd.display.displayId
            displays[id] = vd
            id
        } catch (t: Throwable) {
            Log.w(TAG, "createDisplay($name, flags=$flags) failed", t)
            -1
        }

    override fun setDisplaySurface(displayId: Int, surface: Surface?) {
        displays[displayId]?.surface = surface
    }

    override fun resizeDisplay(displayId: Int, width: Int, height: Int, dpi: Int) {
        displays[displayId]?.resize(width, height, dpi)
    }

    override fun releaseDisplay(displayId: Int) {
        displays.remove(displayId)?.release()
    }

    override fun destroy() {
        stopSubmixAudio()
        displays.keys.forEach { releaseDisplay(it) }
        exitProcess(0)
    }

    private companion object {
        const val TAG = "CarInputService"
    }
}
