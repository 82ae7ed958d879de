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
     * @param cadence                    calculated cadence for widget
     */
    void onCrankMeasurementReceived(final int cumulativeCrankRevolutions, final int lastCrankEventTime, final int cadence);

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
     * @param flag           flag identifying if which uint
     * @param cumulativeWork cumulative work value
     * @param cumulativeE    cumulative energy value
     * @param cadence        cadence value
     **/
    void onFtmsDataReceived(int flag, int cumulativeWork, int cumulativeE, int cadence);
}
