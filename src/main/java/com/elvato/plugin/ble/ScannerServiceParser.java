package com.elvato.plugin.ble;

import java.nio.charset.StandardCharsets;

/**
 * Reads an advertising record: a sequence of fields, each a length byte (type and data), a type
 * byte and its data.
 */
public class ScannerServiceParser {
    private static final int SHORTENED_LOCAL_NAME = 0x08;
    private static final int COMPLETE_LOCAL_NAME = 0x09;

    /** The device name from the record's local-name field, or null when it has none. */
    public static String decodeDeviceName(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                return null;
            }
            int type = scanRecord[index + 1] & 0xFF;
            if (type == COMPLETE_LOCAL_NAME || type == SHORTENED_LOCAL_NAME) {
                return new String(scanRecord, index + 2, length - 1, StandardCharsets.UTF_8);
            }
            index += length + 1;
        }
        return null;
    }
}
