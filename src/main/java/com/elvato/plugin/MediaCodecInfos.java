package com.elvato.plugin;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's codecs, as MediaCodecList gives them.
 */
public class MediaCodecInfos {

    /** The decoders that take the given MIME type. */
    public MediaCodecInfo[] getDecoders(String mime) {
        List<MediaCodecInfo> decoders = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(mime)) {
                decoders.add(info);
            }
        }
        return decoders.toArray(new MediaCodecInfo[0]);
    }

    /** One line for the log: the codec's name and the types it takes. */
    public String getCodecInfoString(MediaCodecInfo info) {
        return info.getName() + (info.isEncoder() ? " encoder " : " decoder ") + Arrays.toString(info.getSupportedTypes());
    }
}
