// Stand-in for the vibration plate "HK_Fat_Reducer", a Bluetooth LE device, written for this project
// (not the vendor's firmware), on Robolectric's Bluetooth shadows (test scope). It answers the app's LE
// scan, accepts the GATT connection with the plate's service (write FFF2, notify FFF1), keeps every
// frame the app writes and sends the plate's own frames back as notifications.
package replacement;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zalvavex.powerplate.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Plate {
    private final BluetoothAdapter adapter;
    private final android.bluetooth.BluetoothDevice device;
    private final List<byte[]> frames = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    /** A plate in reach of the phone, whose Bluetooth is switched on. */
    public Plate(Context context) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("C8:FD:19:40:A2:11");
        shadowOf(device).setName("HK_Fat_Reducer");
    }

    /** Whether the phone is running an LE scan now. */
    public boolean scanned() {
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    /** Answers the running LE scans with the plate's advertisement. */
    public void advertise() {
        for (LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Fixed RSSI of -55 and an empty scan record; a real plate's RSSI changes with
            // distance.
            callback.onLeScan(device, -55, new byte[0]);
        }
    }

    /** Whether the app has opened a GATT connection to the plate that it has not accepted yet. */
    public boolean asked() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return !gatts.isEmpty() && gatts.get(gatts.size() - 1) != gatt;
    }

    /** Accepts the app's latest connection: offers the plate's service, then connects. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) { // what the app hands over for writing
                // A frame counts once the app sets it, even if no write follows; a real plate only
                // gets bytes actually written.
                synchronized (frames) {
                    frames.add(value.clone());
                }
                return super.setValue(value);
            }
        });
        notify = new BluetoothGattCharacteristic(BluetoothLeService.UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Every frame the app has written, oldest first. */
    public List<byte[]> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** The frame the app wrote last, or null. */
    public byte[] lastFrame() {
        synchronized (frames) {
            return frames.isEmpty() ? null : frames.get(frames.size() - 1);
        }
    }

    /** Sends a frame as a notification; only once the app has switched notifications on. */
    public boolean send(byte[] frame) {
        BluetoothGattDescriptor config = notify.getDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG);
        if (!Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        notify.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame);
        return true;
    }

    /** The plate goes out of reach. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
