/*
 * Stand-in for the car head unit (stubs/car/), which can't be had on this machine: its Bluetooth
 * side. Driven from the start: `car pair NAME` bonds the car to the phone, with its iAP2 service in
 * its SDP record, for the phone to dial; `car callback` makes it a car that calls back instead: no
 * such service, and it connects to the phone's iAP2 service whenever that listens. `car on` and
 * `car off` bring its Bluetooth link up and down, with the ACL broadcasts the Bluetooth stack
 * sends. Each RFCOMM link runs the accessory's side of iAP2 ([CarBluetoothLink]).
 */
package io.github.lantevik.cardeck.car

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.ParcelUuid
import io.github.lantevik.cardeck.bt.Iap2BluetoothClient
import io.github.lantevik.cardeck.bt.Iap2BluetoothServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object CarBluetooth {
    /** The car as the phone knows it once paired; null before `car pair`. */
    @Volatile var device: BluetoothDevice? = null
        private set

    /** Whether the car's Bluetooth is up, so that it takes and makes RFCOMM links. */
    @Volatile private var up = false

    /** A car that calls the phone back rather than offering its own iAP2 service. */
    @Volatile private var callsBack = false

    /** The phone's listening RFCOMM services by UUID (see [CarBluetoothAdapterShadow]). */
    val services = ConcurrentHashMap<UUID, BluetoothServerSocket>()

    private val links = CopyOnWriteArrayList<CarBluetoothLink>()

    fun command(words: List<String>): Boolean {
        when (words.firstOrNull()) {
            "pair" -> pair(words.drop(1).joinToString(" ").ifBlank { return false })
            "callback" -> callback()
            "on" -> on()
            else -> return false
        }
        return true
    }

    /** As after pairing in the phone's Bluetooth settings: Bluetooth is on, the car bonded, its SDP record read. */
    private fun pair(name: String) {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val h = name.hashCode()
        val car = adapter.getRemoteDevice("00:1A:7D:%02X:%02X:%02X".format(h shr 16 and 0xFF, h shr 8 and 0xFF, h and 0xFF))
        shadowOf(car).apply {
            setName(name)
            setUuids(arrayOf(ParcelUuid(Iap2BluetoothClient.ACCESSORY_IAP2_UUID)))
            setBondState(BluetoothDevice.BOND_BONDED)
        }
        shadowOf(adapter).setBondedDevices(setOf(car))
        device = car
        up = true
        callsBack = false
        println("car bt: paired as \"$name\" ${car.address}, iAP2 service ${Iap2BluetoothClient.ACCESSORY_IAP2_UUID}")
    }

    /** The phone opens an RFCOMM socket to [uuid] on [target]: for the car's iAP2 service, the car answers. */
    fun dialled(target: BluetoothDevice, uuid: UUID): BluetoothSocket? {
        if (target != device || uuid != Iap2BluetoothClient.ACCESSORY_IAP2_UUID) return null
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        // the car doesn't answer: Robolectric's socket then fails connect with this exception
        if (!up || callsBack) socket.apply { shadowOf(this).setConnectException(IOException("read failed, socket might closed or timeout")); close() }
        else CarBluetoothLink(socket, "phone dialled the car", awaitConnect = true).also { links += it }.start()
        return socket
    }

    /** From now on the car calls back: it drops its own iAP2 service and calls the phone's. */
    private fun callback() {
        val car = device ?: return notPaired()
        callsBack = true
        shadowOf(car).setUuids(arrayOf())
        println("car bt: the car calls back, to the phone's iAP2 service ${Iap2BluetoothServer.IPHONE_IAP2_UUID}")
        services[Iap2BluetoothServer.IPHONE_IAP2_UUID]?.let { call(car, it) }
            ?: println("car bt: the phone isn't listening yet; the car calls when it does")
    }

    /** The phone starts an RFCOMM service: a car that calls back calls its iAP2 service. */
    fun listening(uuid: UUID, service: BluetoothServerSocket) {
        services[uuid] = service
        val car = device ?: return
        if (callsBack && uuid == Iap2BluetoothServer.IPHONE_IAP2_UUID) call(car, service)
    }

    private fun call(car: BluetoothDevice, service: BluetoothServerSocket) {
        if (!up) return println("car bt: the car's Bluetooth is off (car on)")
        CarBluetoothLink(shadowOf(service).deviceConnected(car), "car called back", awaitConnect = false)
            .also { links += it }.start()
    }

    /** The car's Bluetooth connects to the phone. */
    private fun on() {
        val car = device ?: return notPaired()
        up = true
        shadowOf(car).setConnected(true)
        acl(car, BluetoothDevice.ACTION_ACL_CONNECTED)
        if (callsBack) services[Iap2BluetoothServer.IPHONE_IAP2_UUID]?.let { call(car, it) }
    }

    /** The car's Bluetooth goes: its links drop and the phone hears the ACL disconnect. */
    fun off() {
        val car = device ?: return
        up = false
        links.forEach { it.drop() }
        links.clear()
        shadowOf(car).setConnected(false)
        acl(car, BluetoothDevice.ACTION_ACL_DISCONNECTED)
    }

    /** As the Bluetooth stack sends it: to apps holding BLUETOOTH_CONNECT. */
    private fun acl(car: BluetoothDevice, action: String) {
        val intent = Intent(action)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, car)
            .putExtra(BluetoothDevice.EXTRA_TRANSPORT, BluetoothDevice.TRANSPORT_BREDR)
        RuntimeEnvironment.getApplication().sendBroadcast(intent, Manifest.permission.BLUETOOTH_CONNECT)
        println("car bt: ${action.substringAfterLast('.')} ${car.address}")
    }

    private fun notPaired() = println("car bt: not paired (car pair NAME)")

    internal fun closed(link: CarBluetoothLink) {
        links.remove(link)
    }
}
