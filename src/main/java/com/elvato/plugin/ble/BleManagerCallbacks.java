// SKELETON (to be replaced)
package com.elvato.plugin.ble;

public interface BleManagerCallbacks {
}
