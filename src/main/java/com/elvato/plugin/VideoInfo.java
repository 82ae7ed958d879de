/*
 * Describes one video track: it reads metadata from an XML element, finds the track's local video
 * files, probes the first file for frame rate and duration, and passes a subset of fields through
 * a Parcel. It also builds a download chunk by chunk with MD5 checks, then finalizes or deletes
 * the files. The static VideosLocation and TrackFolderDoc are shared by every instance and pick
 * the storage mode: when TrackFolderDoc is set, the document-tree branches run; otherwise plain
 * File paths are used. Both should be set before tracks are built. appendChunk reads
 * chunksProcessed but never advances it, so the caller moves it on after each chunk.
 */
package com.elvato.plugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoInfo implements Parcelable
{
    private static final String       TAG = VideoInfo.class.getSimpleName();

    public static final String        appFolderName      = "ElvaTo";
    public static final String        contentFolderName  = "ElvaTo/Tracks";

    /**
     * Base path for plain-file mode. getFolder appends the id, so id 7 gives
     * "/storage/emulated/0/ElvaTo/Tracks/7". SetVideoFolder(String) replaces it.
     */
    public static String              VideosLocation     = "/storage/emulated/0/" + contentFolderName;
    public static String              TEASER_REMOTE_FOLDER = "https://cdn.example/teasers";
    /**
     * Set true only by SetVideoFolder(String); the document-tree setter leaves it unchanged.
     */
    public static boolean inited = false;

    /**
     * When non-null, this document tree is used instead of VideosLocation by the XML constructor,
     * appendChunk, removeFiles, removeChunks and removeChunkFiles.
     */
    public static DocumentFile TrackFolderDoc;

    private static final float SLOW_TO_NORMAL_FPS = 40f;
    private static final float NORMAL_TO_SLOW_FPS = 18f;

    public byte       id;
    public byte       version;
    public HashMap<String,String>   title = new HashMap<>();
    private float     distance        = 0;
    public String     thumbnail       = null;
    /**
     * One entry per video file. Only index 0 is ever filled, and only when there is exactly one
     * file.
     */
    public long[]     lengths;  // millisecs
    /**
     * Stays -1 until a duration is read from the media file or the Parcel.
     */
    private long      length          = -1;// millisecs
    private int       fps             = 30;
    public int        currFileIdx     = 0;
    private float     avgSpeed        = 20;
    public float      size            = 10;//GB
    public boolean    isLoop          = false;
    /**
     * Index into checksums and multiplier for the expected download offset in appendChunk. A value
     * of 0 means the first chunk, which resets the download file.
     */
    public int        chunksProcessed = 0;
    public boolean    onSlowTrack     = false;
    /**
     * Runs at most once: setDownloadInProgress clears it after the first call with true.
     */
    public Runnable   onStartDownload;
    public float      progressRatio   = 0;

    public boolean    downloadInProgress = false;
    public String     downloadLinks[] = null;
    public String     checksums[]     = null;
    public Uri videoFiles[];

    private String   teaserFile4K;
    private String   teaserFile2K;

    /**
     * Reports plugin-wide progress only while this track is flagged as downloading; otherwise 0.
     */
    public int       getDownloadingProgress() {
        if(this.downloadInProgress) {
            return (int) ElvaToPlugin.getDownloadProgress();
        }
        return 0;
    }

    public String    getFolder() {
        return VideosLocation + "/" + getFolderName();
    }

    /**
     * Requires TrackFolderDoc to be set. Returns null when no child has the folder name.
     */
    public DocumentFile    getFolderDoc() {
        return this.TrackFolderDoc.findFile(getFolderName());
    }

    /**
     * id is a signed byte, so folder names range from "-128" to "127".
     */
    public String    getFolderName() {
        return this.id + "";
    }

    public void      setDownloadInProgress( boolean pDownloadInProgress) {
        downloadInProgress = pDownloadInProgress;
        // Only a change to true fires the callback; setting false just updates the flag.
        if( pDownloadInProgress) {
            if( onStartDownload != null) {
                onStartDownload.run();
                onStartDownload = null;
            }
        }
    }

    /**
     * Size in GB converted to bytes, e.g. 10 gives 10,000,000,000. The product is a float, so only
     * about seven significant digits survive.
     */
    public long getSize() { return (long)(size * 1e+9f); }

    /**
     * Builds a track from already known files. The default title is the first file's path, and the
     * thumbnail is the bare name of some png in the folder whose name does not start with "_".
     */
    public VideoInfo( File folder, Uri files[]) {
        videoFiles = files;
        lengths = new long[videoFiles.length];
        if ( videoFiles.length > 0) {
            title.put( "default", videoFiles[0].getPath());
        }

        File[] fileList =
                folder.listFiles((dir, name) -> !name.startsWith("_") && name.endsWith("png"));

        // listFiles has no defined order, so with several png files the chosen one is arbitrary.
        if( fileList.length > 0) thumbnail = fileList[0].getName();
    }

    public static void SetVideoFolder( DocumentFile doc) {
        TrackFolderDoc = doc;
    }

    /**
     * Parses the XML element, then looks for the track's files. Any exception is only printed, so
     * a failure leaves a partly filled object, possibly with no files.
     */
    public VideoInfo(XmlPullParser parser)
    {
        try
        {
            extractXml(parser);
            File folder = new File(getFolder());
            DocumentFile doc = null;
            if( this.TrackFolderDoc != null) {
                doc = this.TrackFolderDoc.findFile(this.id + "");
            }

            // When the tree folder exists it wins, even if the plain folder also exists.
            if( folder.exists() || doc != null) {
                if( doc != null) {
                    List<DocumentFile> list = new ArrayList<>();
                    for( DocumentFile fDoc : doc.listFiles()) {
                        String path = fDoc.getName();
                        // Skips names starting with "_" or "slow". Keeps names ending in "mp4" in
                        // any case (no dot needed) or in ".track".
                        if (!path.startsWith("_") && !path.startsWith("slow") && (path.toLowerCase().endsWith("mp4") || path.toLowerCase().endsWith(".track"))) {
                            list.add(fDoc);
                        }
                    }
                    videoFiles = new Uri[ list.size()];
                    for( int i = 0; i < list.size(); i++) {
                        videoFiles[i] = list.get(i).getUri();
                    }
                } else {
                    File[] fileList =
                            folder.listFiles((dir, name) -> !name.startsWith("_") && !name.startsWith("slow") && (name.toLowerCase().endsWith("mp4") || name.toLowerCase().endsWith(".track")));
                    videoFiles = new Uri[fileList.length];
                    for( int i = 0; i < fileList.length; i++) {
                        videoFiles[i] = Uri.fromFile( fileList[i]);
                    }
                }

                // Rebuilt so its size matches the files just found.
                lengths = new long[videoFiles.length];

                if (videoFiles.length > 0) {
                    MediaExtractor mex = new MediaExtractor();
                    try {
                        // Only the first file is probed; fps and duration are assumed to hold for
                        // the whole track.
                        mex.setDataSource(ElvaToPlugin.mActivity.getApplicationContext(), getUri(0), null);
                        // the source of video file
                        int numTracks = mex.getTrackCount();

                        for (int i = 0; i < numTracks; ++i) {
                            MediaFormat format = mex.getTrackFormat(i);
                            String mime = format.getString(MediaFormat.KEY_MIME);
                            if (mime.startsWith("video/")) {
                                if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
                                    fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);

                                if (videoFiles.length == 1 && format.containsKey(MediaFormat.KEY_DURATION)) {
                                    // The duration is in microseconds, so 90,000,000 becomes
                                    // 90,000 ms.
                                    length = format.getLong(MediaFormat.KEY_DURATION) / 1000;
                                    lengths[0] = length;
                                }
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "error extracting video " + id);
                        e.printStackTrace();
                    } finally {
                        // Released on success and on failure alike, so the native extractor does
                        // not leak.
                        mex.release();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void SetVideoFolder( String folder)
    {
        VideosLocation = folder;
        Log.e(TAG, "storage " + VideosLocation);
        inited = true;
    }

    /**
     * Reads children until the closing video tag. Any end tag clears path, so language entries are
     * taken only while directly inside title, and text inside title before them is the default.
     * Tags named id, teaser4K or teaser2K are matched by their own branches first, even inside
     * title; any other tag inside title becomes a language.
     * A failed number parse throws and stops extraction.
     */
    private void extractXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // depth records the title element's depth, so only its direct children become languages:
        // with title at depth 3, only tags at depth 4 are taken.
        String  path  = "";
        int     depth = 0;
        // The parser must sit inside the video element. The loop stops only at an end tag named
        // "video".
        while( parser.next() != XmlPullParser.END_TAG || !"video".equals(parser.getName()))
        {
            if( parser.getEventType() != XmlPullParser.START_TAG)
            {
                if( parser.getEventType() == XmlPullParser.END_TAG)
                {
                    path = "";
                }
                else if( path.equals("title") && parser.getText() != null && parser.getText().trim().length() > 0)
                {
                    // Every non-blank text event under title replaces the default again, so the
                    // last one wins.
                    title.put("default", parser.getText());
                }
                continue;
            }

            if("id".equals(parser.getName())) {
                // The value must fit a signed byte: "200" throws NumberFormatException, which the
                // constructor catches.
                id = Byte.parseByte(parser.nextText());
            } else if("teaser4K".equals(parser.getName())) {
                teaserFile4K = parser.nextText().trim();
            } else if("teaser2K".equals(parser.getName())) {
                teaserFile2K = parser.nextText().trim();
            }
            else if("title".equals(parser.getName()))
            {
                depth = parser.getDepth();
                path = "title";
            }
            else if (path.equals("title") && parser.getName() != null && parser.getDepth() == depth + 1) {
                String lang = parser.getName();
                // nextText leaves the parser on this element's end tag, and the next loop step
                // moves past it. So path is not cleared here, and several language children in a
                // row are all read.
                String txt = parser.nextText();
                title.put(lang, txt);
            }
            else if("distance".equals(parser.getName()))
            {
                distance = Float.parseFloat(parser.nextText());
            }
            else if("fps".equals(parser.getName()))
            {
                fps = Integer.parseInt(parser.nextText());
            }
            else if("loop".equals(parser.getName()))
            {
                // Never throws: any text other than "true" (in any case) gives false.
                isLoop = Boolean.parseBoolean(parser.nextText());
            }
            else if("avgspeed".equals(parser.getName()))
            {
                avgSpeed = Float.parseFloat(parser.nextText());
            }
            else if("size".equals(parser.getName()))
            {
                size = Float.parseFloat(parser.nextText());
            }
            else if( "difficulty".equals(parser.getName()))
            {
                // values are only checked to be numbers, nothing is kept
                if( parser.getAttributeCount() > 0 && parser.getAttributeName(0).equals("time_adj"))
                    Float.parseFloat( parser.getAttributeValue(0));
                String[] items = parser.nextText().split( ";");
                for( int i = 0; i < items.length; i++)
                {
                    // Items look like "h:m:s/value" or just "value". For "1:02:03/5;30", the first
                    // item checks 5, then 1, 02 and 03; the second checks 30 twice. Spaces around
                    // numbers make parseInt throw.
                    String[] lineTime = items[i].split( "/");
                    Integer.parseInt( lineTime.length == 1 ? lineTime[0] : lineTime[1]);
                    String[] arr = lineTime[0].split( ":");
                    if( arr.length > 2)
                        Integer.parseInt( arr[0]);
                    if( arr.length > 1)
                        Integer.parseInt( arr[arr.length-2]);
                    if( arr.length > 0)
                        Integer.parseInt( arr[arr.length-1]);
                }
            }
            else if( "messages".equals(parser.getName()))
            {
                // entries are only checked, nothing is kept
                String[] items = parser.nextText().split( ";");
                for( int i = 0; i < items.length; i++)
                {
                    String[] lineText = items[i].split( "/");
                    // Each item must contain "/". Without it, indexing throws
                    // ArrayIndexOutOfBoundsException, which is caught only in the constructor.
                    String msg = lineText[1];
                    String[] arr = lineText[0].trim().split( ":");
                    if( arr.length > 2)
                        Integer.parseInt( arr[0]);
                    if( arr.length > 1)
                        Integer.parseInt( arr[arr.length-2]);
                    if( arr.length > 0)
                        Integer.parseInt( arr[arr.length-1]);
                }
            }
         }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Fields outside the Parcel keep
     * their defaults, so a copy has no videoFiles and isLocal is false.
     */
    protected VideoInfo(Parcel in)
    {
        id = in.readByte();
        version = in.readByte();

        distance = in.readFloat();
        thumbnail = in.readString();
        length = in.readLong();
        fps     = in.readInt();
        teaserFile4K = in.readString();
        teaserFile2K = in.readString();
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte(id);
        dest.writeByte(version);
        dest.writeFloat(distance);
        dest.writeString(thumbnail);
        dest.writeLong(length);
        dest.writeInt(fps);
        dest.writeString(teaserFile4K);
        dest.writeString(teaserFile2K);
    }

    /**
     * Returns null when there are no files or the index is past the end. A negative index throws.
     */
    public Uri getUri(int track)
    {
        if( !isLocal() || track >= videoFiles.length)
            return null;

        return videoFiles[track];
    }

    public boolean isLocal()
    {
        return videoFiles != null && videoFiles.length > 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Appends one chunk to the file "download" in the track folder. Returns true when it was
     * copied and its MD5 matches. Returns false on a mismatch (after cutting the file back) or on
     * an IOException.
     */
    public boolean appendChunk(File chunk, SharedPreferences pref, Activity main) {
        OutputStream out = null;
        FileInputStream in = null;
        try {
            DocumentFile downloadDoc = null;
            if( TrackFolderDoc != null) {
                DocumentFile trackFolderDoc = getFolderDoc();
                if( trackFolderDoc == null || !trackFolderDoc.exists()) {
                    trackFolderDoc = TrackFolderDoc.createDirectory(getFolderName());
                }
                downloadDoc = trackFolderDoc.findFile("download");
                if (chunksProcessed == 0){ // first chunk, delete download file if exists
                    // The first chunk's size is stored so that later chunks can compute where
                    // their data should start.
                    pref.edit().putLong("firstChunkSize", chunk.length()).apply();
                    if (downloadDoc != null && downloadDoc.exists())
                        downloadDoc.delete();

                    if( downloadDoc == null || !downloadDoc.exists()) {
                        // Creates the document with MIME type "temp" and display name "download".
                        downloadDoc = trackFolderDoc.createFile("temp", "download");
                    }
                }
            }

            // This path is used even in document mode. length() of a missing file is 0, so the
            // skip step below only acts when the plain file exists.
            File fileToAppend = new File(getFolder() + "/download");
            if (!fileToAppend.getParentFile().exists()) fileToAppend.getParentFile().mkdirs();

            Log.d("COPY", "copy start " + chunk.getName());

            if (chunksProcessed == 0 && fileToAppend.exists()) fileToAppend.delete();

            // Plain-file first chunk: moved by rename instead of copied, with no MD5 check. The
            // rename result is returned.
            if( downloadDoc == null && !fileToAppend.exists() && chunksProcessed == 0)
            {
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong("firstChunkSize", chunk.length());
                edit.apply();
                return chunk.renameTo(fileToAppend);
            }

            if( downloadDoc == null)
                out = new FileOutputStream(fileToAppend.getAbsolutePath(), true);
            else {
                // "wa" opens the document for appending.
                out = main.getApplicationContext().getContentResolver().openOutputStream(downloadDoc.getUri(), "wa");
            }

            in = new FileInputStream(chunk);

            // Bytes expected before this chunk, assuming equal chunk sizes: first size 100 MB and
            // chunk 3 give 300 MB. From chunk 20 on it is 19 first sizes plus this chunk, e.g.
            // 1,900 MB plus 40 MB gives 1,940 MB.
            long expectedSize = 0;
            if( chunksProcessed < 20) {
                expectedSize = pref.getLong("firstChunkSize", chunk.length()) * chunksProcessed;
            } else {
                expectedSize = pref.getLong("firstChunkSize", chunk.length()) * 19 + chunk.length();
            }

            Log.d("COPY", " full file size : " + fileToAppend.length() + ",\t expected size : " + expectedSize);

            // If the file already holds more than expected, the overlap is skipped: 350 MB on disk
            // against 300 MB expected skips 50 MB of the chunk. Clearing the checksums field turns
            // off MD5 checks for every later chunk of this object too.
            if( fileToAppend.length() > expectedSize) {
                long skipped = in.skip(fileToAppend.length() - expectedSize);
                Log.d("COPY", skipped + " bytes are skipped !");
                Log.d("COPY", in.available() - skipped + " bytes will be copied.");
                if( skipped + in.available() == chunk.length())
                    Log.d("COPY", chunk.getName() + " will be totally copied.");
                checksums = null; // skip checksum check for this piece
            }

            BufferedInputStream  bufIn  = new BufferedInputStream( in);
            BufferedOutputStream bufOut = new BufferedOutputStream(out);

            MessageDigest md = null;

            try {
                md = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }

            // Reads about 1 MB (1,024,024 bytes) per pass.
            int bufSize = 1024024, count = 0;
            byte[] buffer = new byte[bufSize];
            while (true)
            {
                try {
                    count = bufIn.read(buffer, 0, bufSize);
                }
                catch( IOException ex)
                {
                    ex.printStackTrace();
                    throw ex;
                }

                if( count > 0) {
                    bufOut.write(buffer, 0, count);
                    // The digest is fed only while checksums exist. Otherwise it digests nothing
                    // and the comparison below is skipped.
                    if( checksums != null) md.update( buffer, 0, count);
                }
                else break;
            }
            bufOut.flush();
            Log.d("COPY", fileToAppend.length() + " complete " + chunk.getName());

            String MD5 = Gen.toHex( md.digest());
            boolean comparable = true;
            // Needs one checksum per chunk, indexed by chunksProcessed.
            if( checksums != null) comparable = checksums[ chunksProcessed].equals( MD5);

            if( !comparable)
            {
                Log.e( TAG, "checksum not valid, downloaded MD5=" +MD5);
                // Cuts the file back to where this chunk began, so a retry appends at the same
                // offset. Os.ftruncate needs API 21 or later.
                if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (downloadDoc == null) {
                        try {
                            // The cast holds because without a document the stream was opened as a
                            // FileOutputStream.
                            Os.ftruncate(((FileOutputStream)out).getFD(), expectedSize);
                        } catch (ErrnoException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A separate write descriptor is opened, since the append stream exposes
                        // no descriptor.
                        ParcelFileDescriptor pfd = main.getApplication().getContentResolver().openFileDescriptor(downloadDoc.getUri(), "w");
                        try {
                            Os.ftruncate(pfd.getFileDescriptor(), expectedSize);
                        } catch (ErrnoException e) {
                            e.printStackTrace();
                        }
                        pfd.close();
                    }
                }
                return false;
            }

            return true;

        } catch (IOException ex) {
            Log.e("COPY", "error at append chunk : " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException.
        return false;
    }

    /**
     * In document mode, deletes every child of the track folder but keeps the folder. In plain
     * mode, acts only when checkWriteOnSD(null) is true. Chunks are cleared in either mode when a
     * download is running.
     */
    public void removeFiles()
    {
        if( TrackFolderDoc != null) {
            DocumentFile[] trackFiles = getFolderDoc() != null ? getFolderDoc().listFiles() : new DocumentFile[0];
            for (DocumentFile doc : trackFiles) {
                doc.delete();
            }
        } else if( ElvaToPlugin.checkWriteOnSD( null)) {
            if (videoFiles != null)
                for (Uri uri : videoFiles)
                    new File(uri.getPath()
                    ).delete();

            videoFiles = null;
            File fileToAppend = new File(getFolder() + "/download");
            if (fileToAppend.exists())
                fileToAppend.delete();
        }

        if( downloadInProgress) removeChunks();
    }

    private void removeChunks() {
        if( TrackFolderDoc != null) {
            // The download folder is found in the tree by the last name in the plugin's download
            // path.
            DocumentFile downloadFolder = TrackFolderDoc.findFile(new File(ElvaToPlugin.getDownloadFoler()).getName());
            for( DocumentFile chunk : downloadFolder.listFiles())
            {
                // Deletes only names starting with "temp." or "temp-", in any case.
                if( chunk.getName().toLowerCase().startsWith("temp.") || chunk.getName().toLowerCase().startsWith("temp-") ) {
                    chunk.delete();
                }
            }
        } else {
            File folder = new File(ElvaToPlugin.getDownloadFoler());
            File[] chunks = folder.listFiles((dir, name) -> name.toLowerCase().startsWith("temp.") || name.toLowerCase().startsWith("temp-"));
            if( chunks == null) return;
            for (File f : chunks)
                f.delete();
        }
    }

    /**
     * Deletes chunks whose names end with the decimal chunkNo, so chunk 1 also matches names
     * ending in "11" or "21". Document mode also deletes any name starting with "temp-", looked up
     * in the tree's "download" child.
     */
    public void removeChunkFiles(int chunkNo) {
        if( TrackFolderDoc != null) {
            DocumentFile downloadFolder = TrackFolderDoc.findFile("download");
            for( DocumentFile chunk : downloadFolder.listFiles())
            {
                if( chunk.getName().endsWith(String.valueOf(chunkNo)) || chunk.getName().toLowerCase().startsWith("temp-")) {
                    chunk.delete();
                }
            }
        } else {
            File folder = new File(ElvaToPlugin.getDownloadFoler());
            File[] chunks = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(String.valueOf(chunkNo)));
            if (chunks == null) return;
            for (File f : chunks)
                f.delete();
        }
    }

    /**
     * Renames "download" to "<id>.mp4". Only a plain-file rename updates videoFiles; the document
     * rename leaves it as it was. Leftover chunks are removed in every case.
     */
    public void finalizeDowloadedTrack() {
        File downloadFile = new File( getFolder() + "/download");
        File newFile = new File( getFolder() + "/" + id + ".mp4");
        boolean renamed = downloadFile.renameTo( newFile);
        if( renamed)
        videoFiles = new Uri[] { Uri.fromFile(newFile)};
        else if( TrackFolderDoc != null && getFolderDoc() != null){
            DocumentFile tmpDownloadedFile = getFolderDoc().findFile(downloadFile.getName());
            if( tmpDownloadedFile != null) tmpDownloadedFile.renameTo(newFile.getName());
        }
        Log.d("COPY", "track " + newFile.getPath() + " ready");
        removeChunks();

    }

    public void initLinks(String links) {
        // Only the whole string is trimmed: "a, b" yields "a" and " b".
        downloadLinks = links.trim().split(",");
    }

    /**
     * Picks the first two letters of the device language when a title exists for them, e.g. "en".
     * Otherwise it uses "default", which returns null when the XML gave only language entries.
     */
    public String getTitle() {
        String lang = "default";
        if (ElvaToPlugin.mActivity != null) {
            Resources res = ElvaToPlugin.mActivity.getResources();
            android.content.res.Configuration conf = res.getConfiguration();
            if (conf.locale.getLanguage().length() < 2) {
                Log.d(TAG, "Error : getLanguage returned " + conf.locale.getLanguage());
                lang = "default";
            }
            else if (title.containsKey(conf.locale.getLanguage().substring(0, 2)))
                lang = conf.locale.getLanguage().substring(0, 2);
        }
        return title.get(lang);
    }
}
