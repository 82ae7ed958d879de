package com.elvato.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The host's part for the device's own state, as a device would hold it: its video decoders, its
 * internal storage, the permissions the user granted, its screen's toasts, and its files. The start calls
 * these as Device.name lines.
 */
public class Device {

    /** Adds an AVC decoder supporting up to the given AVC level (MediaCodecInfo.CodecProfileLevel). */
    public static void avcDecoder(String name, int avcLevel) {
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        profileLevel.level = avcLevel;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{profileLevel})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }

    /** Gives the internal storage this many free megabytes. */
    public static void freeStorage(int megabytes) {
        int blocks = megabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks);
    }

    /** The text of the toast the screen shows last. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The user grants a permission. */
    public static void grant(String permission) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** The content of the newest file in a folder (names carry the date), once it is written. */
    public static String newestFile(String folder) throws IOException, InterruptedException {
        String[] names = new File(folder).list();
        Arrays.sort(names);
        File newest = new File(folder, names[names.length - 1]);
        for (int i = 0; i < 100 && newest.length() == 0; i++) {
            Thread.sleep(50);
        }
        return new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8);
    }
}
