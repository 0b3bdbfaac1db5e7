/*
 * STAND-IN, not part of the app: a plain BLE peripheral (a device, which is not rebuilt here).
 * Robolectric's Bluetooth shadows play the phone's stack; this class plays the device on them. It
 * answers the app's LE scan with an advertisement that lists its services, accepts the app's GATT
 * connection and serves the services, characteristics and values that its caller gives it, lets
 * the caller push notifications and indications, records what the app writes, and drops the link.
 * Every value it serves comes from its caller.
 */
package com.dalmefen.bletoolbox.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BlePeripheral {
    public static final UUID CCC = uuid(0x2902);

    public final String address;
    private final String name;
    private final int rssi;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private final Map<BluetoothGattCharacteristic, List<byte[]>> writes = new HashMap<BluetoothGattCharacteristic, List<byte[]>>();
    private BluetoothGatt gatt;

    public BlePeripheral(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** A 16-bit SIG number placed in the Bluetooth base UUID. */
    public static UUID uuid(int uuid16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
    }

    /** Adds a primary service; the characteristics added next belong to it. */
    public BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    /**
     * Adds a characteristic to the last service, with a CCC descriptor when it can notify or
     * indicate. value may be null for one that only takes writes.
     */
    public BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic charac = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) {
            charac.setValue(value);
        }
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            ccc.setValue(new byte[] {0, 0});
            charac.addDescriptor(ccc);
        }
        services.get(services.size() - 1).addCharacteristic(charac);
        return charac;
    }

    /** Answers every LE scan the app has running with this device's advertisement. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] record = scanRecord();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** Flags, the complete 16-bit and 128-bit service UUID lists, and the complete local name. */
    private byte[] scanRecord() {
        ByteArrayOutputStream list16 = new ByteArrayOutputStream();
        ByteArrayOutputStream list128 = new ByteArrayOutputStream();
        for (BluetoothGattService service : services) {
            UUID u = service.getUuid();
            if (u.getLeastSignificantBits() == CCC.getLeastSignificantBits() && (u.getMostSignificantBits() & 0xFFFF0000FFFFFFFFL) == 0x1000L) {
                int u16 = (int) (u.getMostSignificantBits() >>> 32);
                list16.write(u16 & 0xFF);
                list16.write(u16 >> 8);
            } else {
                list128.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array());
            }
        }
        // No length check here, unlike a real legacy advertisement, which holds at most 31 bytes.
        // This record takes every service and the full name; flags (3) plus one 128-bit list (18)
        // already use 21.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06});
        adStructure(record, 0x03, list16.toByteArray());
        adStructure(record, 0x07, list128.toByteArray());
        adStructure(record, 0x09, name.getBytes());
        return record.toByteArray();
    }

    private static void adStructure(ByteArrayOutputStream record, int type, byte[] data) {
        if (data.length > 0) {
            record.write(data.length + 1);
            record.write(type);
            record.writeBytes(data);
        }
    }

    /** The app's connectGatt: the link comes up a moment later, as it does over the air. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic charac : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(charac);
            }
        }
        shadowGatt.setRssi(rssi);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
    }

    /**
     * Pushes a notification or indication of the given characteristic to the app. As on a real
     * device, nothing is sent until the app has turned it on in the CCC descriptor.
     */
    public boolean notify(BluetoothGattCharacteristic charac, byte[] value) {
        BluetoothGattDescriptor ccc = charac.getDescriptor(CCC);
        if (ccc == null || (ccc.getValue()[0] & 0x03) == 0) {
            return false;
        }
        charac.setValue(value);
        // The app's callback runs at once on the calling thread, whereas the real stack delivers
        // GATT callbacks on a binder thread unless connectGatt was given a Handler.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, charac, value);
        return true;
    }

    /** Everything the app wrote to the characteristic, oldest first. */
    public List<byte[]> writes(BluetoothGattCharacteristic charac) {
        List<byte[]> list = writes.get(charac);
        return list == null ? new ArrayList<byte[]>() : list;
    }

    /** Whether the app holds a live GATT link to this device. */
    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Whether the app has released (closed) its GATT client for this device. */
    public boolean released() {
        return gatt != null && shadowOf(gatt).isClosed();
    }

    /** The device goes away. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Hands the stack's callbacks on to the app, keeping a log of the writes that reach the device. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.computeIfAbsent(c, k -> new ArrayList<byte[]>()).add(c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
            app.onReadRemoteRssi(g, r, status);
        }
    }
}
