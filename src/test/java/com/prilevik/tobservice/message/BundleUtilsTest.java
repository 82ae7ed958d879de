/*
 * Tests of BundleUtils and a parcelable enum: picking an entity by class out of a bundle packed
 * from several JSON entities, and what the accessors return for null, empty and unsupported
 * bundles. Every PBS_SystemFunctionSwitchEnum constant must also survive a Parcel round trip.
 */
package com.prilevik.tobservice.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.JsonObject;
import com.prilevik.tobservice.enums.PBS_SystemFunctionSwitchEnum;
import com.prilevik.tobservice.model.ServiceVersion;
import com.prilevik.tobservice.model.SystemPermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleUtilsTest {

    @Test
    public void findInMatchesTheEntityNameAndTheLastMatchWins() {
        JsonObject unnamed = new JsonObject();
        unnamed.add(MessageConstant.Data.DATA_CONTENT, new JsonObject());
        // The unnamed object has content but no entity name, and is expected to be skipped; of the
        // two ServiceVersions, the later one is expected.
        Bundle bundle = BundleUtils.zipJson(new ServiceVersion("1", 1).toEntity(), unnamed,
                new SystemPermission("p.A").toEntity(), new ServiceVersion("2", 2).toEntity());
        assertEquals("{\"versionName\":\"2\",\"versionCode\":2}",
                BundleUtils.findIn(bundle, ServiceVersion.class).toContent().toString());
        assertEquals("p.A", BundleUtils.findIn(bundle, SystemPermission.class).getPermission());
        assertNull(BundleUtils.findIn(bundle, String.class));
        assertNull(BundleUtils.findIn(BundleUtils.zipJson(), ServiceVersion.class));
    }

    @Test
    public void missingKeysNullBundleAndDataNotAnArray() {
        Bundle empty = new Bundle();
        // A null bundle gives an empty method string, but a bundle without the key gives null.
        assertEquals("", BundleUtils.method(null));
        assertNull(BundleUtils.method(empty));
        assertNull(BundleUtils.data(empty));
        assertNull(BundleUtils.findIn(empty, ServiceVersion.class));
        // A missing simple value gives the type's default: 0 for int, null for String.
        assertEquals(0, BundleUtils.simpleValue(empty, int.class));
        assertNull(BundleUtils.simpleValue(empty, String.class));
        Bundle unsupported = MessageConstant.unSupportedBundle("m");
        // An unsupported bundle carries an error code but no data array, so data and findIn give
        // null.
        assertNull(BundleUtils.data(unsupported));
        assertNull(BundleUtils.findIn(unsupported, ServiceVersion.class));
        assertEquals(MessageConstant.ERROR_CODE_UNSUPPORTED, unsupported.getInt(MessageConstant.ERROR));
    }

    @Test
    public void systemFunctionSwitchRoundTripsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        for (PBS_SystemFunctionSwitchEnum value : PBS_SystemFunctionSwitchEnum.values()) {
            value.writeToParcel(parcel, 0);
        }
        // Rewinding is needed because reads start where the writes stopped; values come back in
        // the order written.
        parcel.setDataPosition(0);
        for (PBS_SystemFunctionSwitchEnum value : PBS_SystemFunctionSwitchEnum.values()) {
            assertEquals(value, PBS_SystemFunctionSwitchEnum.CREATOR.createFromParcel(parcel));
        }
        parcel.recycle();
    }
}
