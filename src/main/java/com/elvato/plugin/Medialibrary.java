/*
 * Holds the video catalogue parsed from XML in the static list Videos and lets callers find a
 * video by its byte id. initFromXml builds a VideoInfo from the parser at each "video" start tag.
 * Videos is null until a parse succeeds.
 */
package com.elvato.plugin;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;

public class Medialibrary {
    public static ArrayList<VideoInfo> Videos;
    /**
     * Shared set of track authorisation strings.
     */
    static public HashSet<String> TrackAutorizations = new HashSet<String>();
    /**
     * Linear search by id. Returns null when the catalogue is not loaded or when no entry matches.
     */
    static public VideoInfo getMedia(byte id) {
        if(Videos == null)
            return null;
        for(VideoInfo vi : Videos) {
            if(vi.id == id)
                return vi;
        }
        return null;
    }
    /**
     * Null data or a parse exception leaves the previous Videos list unchanged, because the
     * assignment only runs after inflate returns.
     */
    public static void initFromXml(String data) {
        Log.d("VIDEO", "initFromXml");

        if (data != null) {
            try {
                Videos = inflate(data);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public static ArrayList<VideoInfo> inflate(String in) throws Exception {
        Log.d("VIDEO", "inflate");

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(in));

        ArrayList<VideoInfo> list = new ArrayList<VideoInfo>();
        // Walks events until END_DOCUMENT. A document with no "video" tags yields an empty list,
        // not null.
        for(int event =parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if("video".equals(name)) {
                    VideoInfo vi = new VideoInfo(parser);
                    list.add(vi);
                }
            }
            String text = parser.getText();
            if(text != null) {
                Log.d("XML", text);
            }
        }
        return list;
    }

    public static File getActivationInfoFile() {
        // The path is the VideoInfo.VideosLocation folder followed by "/activation_data".
        return new File(VideoInfo.VideosLocation + "/activation_data");
    }

}
