package com.elvato.plugin.ble;

/**
 * Receives CSC measurements, FTMS data and control-grant results. Event times count 1/1024 s
 * ticks, so a difference of 2048 between two lastWheelEventTime values is 2 seconds. Crank
 * revolutions are 16-bit, so a count can roll from 65535 back to 0.
 */
interface CSCManagerCallbacks extends BleManagerCallbacks {

    /**
     * Signals that the wheel measurement notification has been received.
     *
     * @param cumulativeWheelRevolutions flattened cumulative values for Wheel Revolution Data Present
     *                                   Cumulative Wheel Revolutions                      32bit
     * @param lastWheelEventTime         unit has a resolution of 1/1024s
     */
    void onWheelMeasurementReceived(final int cumulativeWheelRevolutions, final int lastWheelEventTime);

    /**
     * Flattened cumulative values for Crank Revolution Data Present
     *
     * @param cumulativeCrankRevolutions Cumulative Crank Revolutions 16bit
     * @param lastCrankEventTime         unit has a resolution of 1/1024s
     * @param power                      instantaneous power in W, -1 from a sensor that measures none
     */
    void onCrankMeasurementReceived(final int cumulativeCrankRevolutions, final int lastCrankEventTime, final int power);

    /**
     *  Custom control point to receive the control permission
     * @param isok whether control was granted
     */
    void onFTMSControlGranted(final boolean isok);

    /**
     *  Custom control point to receive the control permission
     * @param isok whether control was granted
     */
    void onGcControlGranted(final boolean isok);

    /**
     * Indoor bike data receiving notify.
     * @param speed    speed in 0.01 km/h, -1 when absent
     * @param cadence  cadence in 0.5 rpm, -1 when absent
     * @param distance distance in m, -1 when absent
     * @param power    power in W, -1 when absent
     **/
    void onFtmsDataReceived(int speed, int cadence, int distance, int power);
}
