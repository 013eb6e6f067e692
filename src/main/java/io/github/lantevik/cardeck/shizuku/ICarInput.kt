package io.github.lantevik.cardeck.shizuku

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.view.Surface

/**
 * Binder interface of the car_input Shizuku user service ([CarInputServiceImpl]).
 * Hand-written Stub/Proxy (the build has no aidl step); transaction codes follow the declaration
 * order, and [destroy] keeps Shizuku's reserved code (aidl id 16777114).
 */
interface ICarInput : IInterface {
    fun ping(): Boolean
    fun pid(): Int
    fun pointerDown(slot: Int, displayId: Int, x: Int, y: Int): Boolean
    fun pointerMove(slot: Int, displayId: Int, x: Int, y: Int): Boolean
    fun pointerUp(slot: Int, displayId: Int, x: Int, y: Int): Boolean
    fun keyEvent(displayId: Int, keyCode: Int): Boolean
    /** 物理屏电源（系统保持唤醒，仅面板断电/恢复）。 */
    fun setPhysicalScreenPower(on: Boolean): Boolean
    /** REMOTE_SUBMIX 采集（S16LE 立体声）写入管道，返回读端；失败为 null。 */
    fun startSubmixAudio(sampleRate: Int): ParcelFileDescriptor?
    fun stopSubmixAudio()
    /** 建虚拟屏，返回 display id，失败 -1。 */
    fun createDisplay(name: String, width: Int, height: Int, dpi: Int, surface: Surface?, flags: Int): Int
    fun setDisplaySurface(displayId: Int, surface: Surface?)
    fun resizeDisplay(displayId: Int, width: Int, height: Int, dpi: Int)
    fun releaseDisplay(displayId: Int)
    /** Shizuku 停止/替换 UserService 时调用。 */
    fun destroy()

    abstract class Stub : Binder(), ICarInput {
        init { attachInterface(this, DESCRIPTOR) }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == IBinder.INTERFACE_TRANSACTION) { reply?.writeString(DESCRIPTOR); return true }
            if (code != TX_DESTROY && code !in IBinder.FIRST_CALL_TRANSACTION..TX_LAST) {
                return super.onTransact(code, data, reply, flags)
            }
            data.enforceInterface(DESCRIPTOR)
            val r: Any? = when (code - IBinder.FIRST_CALL_TRANSACTION) {
                0 -> ping()
                1 -> pid()
                2 -> pointerDown(data.readInt(), data.readInt(), data.readInt(), data.readInt())
                3 -> pointerMove(data.readInt(), data.readInt(), data.readInt(), data.readInt())
                4 -> pointerUp(data.readInt(), data.readInt(), data.readInt(), data.readInt())
                5 -> keyEvent(data.readInt(), data.readInt())
                6 -> setPhysicalScreenPower(data.readInt() != 0)
                7 -> startSubmixAudio(data.readInt())
                8 -> stopSubmixAudio()
                9 -> createDisplay(data.readString()!!, data.readInt(), data.readInt(), data.readInt(),
                    data.readTypedObject(Surface.CREATOR), data.readInt())
                10 -> setDisplaySurface(data.readInt(), data.readTypedObject(Surface.CREATOR))
                11 -> resizeDisplay(data.readInt(), data.readInt(), data.readInt(), data.readInt())
                12 -> releaseDisplay(data.readInt())
                else -> destroy()
            }
            reply ?: return true
            reply.writeNoException()
            when (r) {
                is Boolean -> reply.writeInt(if (r) 1 else 0)
                is Int -> reply.writeInt(r)
                is Unit -> {}
                else -> reply.writeTypedObject(r as ParcelFileDescriptor?, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            }
            return true
        }

        companion object {
            const val DESCRIPTOR = "io.github.lantevik.cardeck.shizuku.ICarInput"
            private const val TX_LAST = IBinder.FIRST_CALL_TRANSACTION + 12
            private const val TX_DESTROY = IBinder.FIRST_CALL_TRANSACTION + 16777114

            fun asInterface(binder: IBinder?): ICarInput? {
                binder ?: return null
                return binder.queryLocalInterface(DESCRIPTOR) as? ICarInput ?: Proxy(binder)
            }
        }

        private class Proxy(private val remote: IBinder) : ICarInput {
            override fun asBinder(): IBinder = remote

            private fun <T> call(index: Int, write: Parcel.() -> Unit, read: Parcel.() -> T): T {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.write()
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0)
                    reply.readException()
                    return reply.read()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            private fun bool(index: Int, write: Parcel.() -> Unit) = call(index, write) { readInt() != 0 }
            private fun unit(index: Int, write: Parcel.() -> Unit) = call(index, write) {}
            private fun pointer(index: Int, slot: Int, displayId: Int, x: Int, y: Int) =
                bool(index) { writeInt(slot); writeInt(displayId); writeInt(x); writeInt(y) }

            override fun ping() = bool(0) {}
            override fun pid() = call(1, {}) { readInt() }
            override fun pointerDown(slot: Int, displayId: Int, x: Int, y: Int) = pointer(2, slot, displayId, x, y)
            override fun pointerMove(slot: Int, displayId: Int, x: Int, y: Int) = pointer(3, slot, displayId, x, y)
            override fun pointerUp(slot: Int, displayId: Int, x: Int, y: Int) = pointer(4, slot, displayId, x, y)
            override fun keyEvent(displayId: Int, keyCode: Int) = bool(5) { writeInt(displayId); writeInt(keyCode) }
            override fun setPhysicalScreenPower(on: Boolean) = bool(6) { writeInt(if (on) 1 else 0) }
            override fun startSubmixAudio(sampleRate: Int): ParcelFileDescriptor? =
                call(7, { writeInt(sampleRate) }) { readTypedObject(ParcelFileDescriptor.CREATOR) }
            override fun stopSubmixAudio() = unit(8) {}
            override fun createDisplay(name: String, width: Int, height: Int, dpi: Int, surface: Surface?, flags: Int) =
                call(9, {
                    writeString(name); writeInt(width); writeInt(height); writeInt(dpi)
                    writeTypedObject(surface, 0); writeInt(flags)
                }) { readInt() }
            override fun setDisplaySurface(displayId: Int, surface: Surface?) =
                unit(10) { writeInt(displayId); writeTypedObject(surface, 0) }
            override fun resizeDisplay(displayId: Int, width: Int, height: Int, dpi: Int) =
                unit(11) { writeInt(displayId); writeInt(width); writeInt(height); writeInt(dpi) }
            override fun releaseDisplay(displayId: Int) = unit(12) { writeInt(displayId) }
            override fun destroy() = call(16777114, {}) {}
        }
    }
}
