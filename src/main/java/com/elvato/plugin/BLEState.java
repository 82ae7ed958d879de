/*
 * Carries one Bluetooth LE event as a state tag plus at most one value. Each constructor fills the
 * value of its own type and sets the other two to the placeholders -1, -1 and "", so a reader must
 * pick the getter that matches the state it received.
 */
package com.elvato.plugin;

public class BLEState {
    /**
     * Kinds of event a BLEState can report. Only the order of declaration fixes each constant's
     * ordinal, so a new constant placed in the middle shifts every ordinal after it.
     */
    enum BLEStates
    {
        Empty,
        NotSupported,
        BikeConnected,
        BikeDisconnected,
        BatteryLevel,
        WheelData,
        CrankData,
        FtmsData,
        HrConnected,
        HrDisconnected,
        HrData,
        Error
    }

    public BLEState(BLEStates state)
    {
        mState = state;
        mValueFloat = -1f;
        mValueLong = -1;
        mValueString = "";
    }

    public BLEState(BLEStates state, float value)
    {
        mState = state;
        mValueFloat = value;
        mValueLong = -1;
        mValueString = "";
    }

    public BLEState(BLEStates state, String value)
    {
        mState = state;
        mValueFloat = -1f;
        mValueLong = -1;
        mValueString = value;
    }

    /**
     * For example, new BLEState(s, 42L) gives GetLongValue 42, GetFloatValue -1 and GetStringValue
     * "".
     */
    public BLEState(BLEStates state, long value)
    {
        mState = state;
        mValueFloat = -1f;
        mValueLong = value;
        mValueString = "";
    }

    public BLEStates GetState()
    {
        return mState;
    }

    public float GetFloatValue()
    {
        return mValueFloat;
    }

    public long GetLongValue()
    {
        return mValueLong;
    }

    public String GetStringValue()
    {
        return mValueString;
    }

    private BLEStates mState;
    private float mValueFloat;
    private long mValueLong;
    private String mValueString;


}
