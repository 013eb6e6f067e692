/*
 * Stand-in for the car head unit (stubs/car/), which can't be had on this machine: where the
 * phone's Bluetooth stack meets the car. Robolectric's own Bluetooth shadows, with the two places
 * an RFCOMM link to or from the car is made handed to [CarBluetooth]; the start registers them.
 */
package io.github.lantevik.cardeck.car

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothServerSocket
import java.util.UUID

/** A device's RFCOMM socket to the car's service reaches the car. */
@Implements(BluetoothDevice::class)
class CarBluetoothDeviceShadow : ShadowBluetoothDevice() {
    @RealObject private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        CarBluetooth.dialled(device, uuid) ?: super.createRfcommSocketToServiceRecord(uuid)
}

/** The phone's RFCOMM services, by UUID, for the car to call. */
@Implements(BluetoothAdapter::class)
class CarBluetoothAdapterShadow : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { CarBluetooth.listening(uuid, it) }
}

/** A closed service can no longer be called. */
@Implements(BluetoothServerSocket::class)
class CarBluetoothServerSocketShadow : ShadowBluetoothServerSocket() {
    @RealObject private lateinit var socket: BluetoothServerSocket

    @Implementation
    override fun close() {
        CarBluetooth.services.values.remove(socket)
        super.close()
    }
}
