package com.zalvefen.keystrokesender

/**
 * Kies de Bluetooth-variant om aan de InputStick te koppelen.
 *
 * [CLASSIC_SPP] gebruikt klassieke Bluetooth (SPP/RFCOMM). [BLE] gebruikt
 * Bluetooth Low Energy.
 */
enum class ConnectionMode {
    /**
     * Selects ClassicSppTransport in InputStickConnection.connect; BLE selects BleTransport.
     */
    CLASSIC_SPP,
    BLE
}
