/*
 * Keeps each drum loop's settings as one row of a single SQLite table keyed by loop number, and
 * keeps the loop's audio as a 16-bit PCM WAV file whose path is stored in that row. getInstance
 * hands out one shared helper that is tied to the database path from the preferences. addLoop
 * packs the samples into a WAV file and then upserts the row, while updateLoop rewrites only the
 * settings columns. loadLoop copies one row into the instance fields and reads its WAV back
 * through readWavFile and readWavHeader, and the getters then report those fields. All of this
 * state sits in shared fields, so a getter reflects whichever loop was last added or loaded.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Creates a Database for Info about the Loops
 * Holds Values for Loop start and ending points, Audio Data, Volume and Fx information
 * all loaded loops get saved and loaded and deleted here
 */

public class LoopDatabase extends SQLiteOpenHelper {

    /**
     * Static, set on each getInstance call from the main activity's application context and passed
     * to the helper constructor.
     */
    static Context context;
    SQLiteDatabase database;
    /**
     * Result of the last loadLoop query, kept open in this field and closed only when the next
     * loadLoop replaces it.
     */
    Cursor cursor;

    private RecordingOptions settings = RecordingOptions.getInstance();
    private static LoopDatabase instance;
    private RandomAccessFile randomAccessFile;
    private FileInputStream fileInputStream;

    private static String tag = LoopDatabase.class.getSimpleName();
    private static String filePath;
    private static String tableName = "MY_TABLE";


    /**
     * Only 16-bit samples are written, and readWavHeader rejects any file whose bits per sample
     * differ from this.
     */
    final private short bitDepth = 16;

    /**
     * These fields hold the current loop's values: addLoop and loadLoop fill them, saveToDatabase
     * writes them out and the getters return them.
     */
    int loopId, audioSize, audioSizeCalc, loopPoint11, loopPoint12, loopPoint21, loopPoint22, playRate,
                cutFirstShorts;
    long microsec;
    /**
     * headerSize begins at the canonical 44 bytes, but findChunk increases it and nothing resets
     * it, so a larger value carries over into later reads and into writeWavHeader's buffer. volume
     * holds the loop volume times 1000, so 1000 means a factor of 1.0.
     */
    private int seqButtonCount, fmtOffset, headerSize = 44, bounceFactor, volume,
                effect1, effect2, effect3, effect4, effect5, effect6, effect7, effect8, effect9, effect10,
                isRecorded, channels = 1, bytesPerSample;
    private short audioFormat;
    private byte[] audioBytes;
    byte[] fileBytes;
    private short[] samples;
    private String audioFileName = null;
    private float tempFloats2[] = new float[2], tempFloats3[] = new float[3], tempFloats4a[]
            = new float[4], tempFloats4b[] = new float[4];

    /**
     * dbName is the full database path. The schema version is fixed at 1, so onUpgrade never has
     * work to do. volume 1000 and bounceFactor 1 are the defaults until a loop is added or loaded.
     */
    private LoopDatabase (Context context, String dbName){
        super(context, dbName, null,1);
        this.volume = 1000;
        this.bounceFactor = 1;

    }

    /**
     * Builds a new helper when none exists yet, or when the preference returns a path object that
     * is not the cached one, since != compares references. The old helper is simply replaced.
     * Returns null when the preference has no path, so callers must handle null.
     */
    public static synchronized LoopDatabase getInstance(){
        Log.i(tag, "getInstance of MySQLiteHelper");
        context = ActivityMain.appContext;

        String newPath = ActivityPreferences.getInstance().getDbPath();
        if (instance == null || filePath != newPath) {
            filePath = newPath;
            if (filePath == null) {
                Log.e(tag, "instance == null and fileNamePath is null");
                return null;
            }
            instance = new LoopDatabase(context, filePath);
            Log.i(tag, "return ---NEW--- instance of MySQLiteHelper");
        }
        Log.i(tag, tag + "return instance of MySQLiteHelper");
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created, so the database
     * field is set only on that first run. The table uses the loop number as ID, so each loop has
     * at most one row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        database = db;
        Log.i(tag, tag + " onCreate() ");

        // ID = LoopNumber
        // AUDIOSIZE = Audio Length in bytes
        // CUTTHEFIRSTSHORTS = Amount of shorts at the beginning of the file that get skipped
        // PLAYRATE = Sample rate in Hz
        // MICROSEC = Audio Length in Microseconds
        // VOLUME = Loop Volume multiplied by 1000
        // STEREO = Mono or Stereo  ( 1 or 2 )
        // AUDIOFILENAME = Path of the audio File
        // ISRECORDED = was this Loop recorded

        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + " (ID INTEGER PRIMARY KEY, AUDIOSIZE INTEGER, AUDIOSIZECALC INTEGER, STARTPOINT INTEGER,"
                + " CUTTHEFIRSTSHORTS INTEGER, loopPoint11 INTEGER, loopPoint12 INTEGER,"
                + " loopPoint21 INTEGER, loopPoint22 INTEGER,"
                + " PLAYRATE INTEGER, MICROSEC INTEGER, AUDIOFILENAME TEXT, "
                + "VOLUME INTEGER, STEREO INTEGER, BOUNCEFAKTOR INTEGER, "
                + "EFFECT1 INTEGER, EFFECT2 INTEGER,"
                + " EFFECT3 INTEGER, EFFECT4 INTEGER, EFFECT5 INTEGER,"
                + " EFFECT6 INTEGER, EFFECT7 INTEGER, EFFECT8 INTEGER,"
                + " EFFECT9 INTEGER, EFFECT10 INTEGER, "
                + "ISRECORDED INTEGER);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Returns only the handle stored by onCreate, which is null for a database that already
     * existed when this helper opened it; getWritableDatabase is the dependable handle.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }
    /**
     * Deletes the database file at the path the preferences give now and caches that path in
     * filePath, which getInstance compares against; the file's result is not checked.
     */
    public void deleteFile (){
        Log.i(tag, " dropTableMakeNew()");
        filePath = ActivityPreferences.getInstance().getDbPath();
        File file = new File (filePath);

        file.delete();
    }

    // ***************************************************
    // *********  public boolean addLoop()            *********
    // ***************************************************
    public boolean addLoop(String audioName, short[] shortsOfSound, int loopNumber, int audioSizeCalc,
                            int cutFirstShorts, int loopPoint11, int loopPoint12, int loopPoint21,
                            int loopPoint22, int playRate, long microSeconds, int channels, int  bounceFactor,
                            float volume, int effect1, int effect2, int effect3, int isRecorded){

        Log.i(tag, " addLoop()is called " + audioName);
        this.audioFileName = audioName;
        this.loopId = loopNumber;
        this.microsec = microSeconds;
        this.cutFirstShorts = cutFirstShorts;
        this.audioSizeCalc = audioSizeCalc;
        this.loopPoint11 = loopPoint11;
        this.loopPoint12 = loopPoint12;
        this.loopPoint21 = loopPoint21;
        this.loopPoint22 = loopPoint22;
        this.playRate = playRate;
        this.channels = channels;
        this.bounceFactor = bounceFactor;

        this.effect1 = effect1;
        this.effect2 = effect2;
        this.effect3 = effect3;
        this.effect4= 0;
        this.effect5 = 0;
        this.effect6 = 0;
        this.effect7 = 0;
        this.effect8 = 0;
        this.effect9 = 0;
        this.effect10 = 0;

        this.isRecorded = isRecorded;

        // The cast truncates, so a volume of 0.75 is stored as 750 and 0.7505 also becomes 750;
        // getVolume divides by 1000 again.
        this.volume = (int)(volume*1000);

        boolean written = true;
        if (shortsOfSound !=null) {
            Log.i(tag, " addLoop()write shortArrayX into File ");

            // Two bytes per 16-bit sample, so 1000 shorts give an audioSize of 2000. The samples
            // go into audioBytes in little-endian order, as WAV expects, and writeWavFile writes
            // that array after the header.
            this.audioSize = shortsOfSound.length*2;
            this.audioBytes = new byte[audioSize];
            ByteBuffer.wrap(audioBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    .put(shortsOfSound);

            filePath = ActivityPreferences.getInstance().getDbPath();

            Log.i(tag, " Filename Audio Datei = " + this.audioFileName);

            // A loop without a file name gets a temporary name built from its number, so loop 3
            // becomes soundsDirectoryPath + "$temp-3.wav", and that name is what goes into the
            // row.
            if (this.audioFileName == null) {
                this.audioFileName = ActivityMain.soundsDirectoryPath + "$temp-" + loopId + ".wav";

                Log.i(tag, " Filename ---> New Temp File: = " + this.audioFileName);
            }
            written = saveWavFile();

        }else{
            Log.e(tag, " addLoop() shortArrayX was NULL");
            // With no samples the row is stored with AUDIOSIZE 0, and a later loadLoop on such a
            // row returns false without opening any file.
            audioSize = 0;
        }
        return saveToDatabase() && written;
    }
    /**
     * Rewrites the settings columns of an existing row and leaves the audio file, AUDIOSIZE,
     * AUDIOSIZECALC and CUTTHEFIRSTSHORTS as they are. Among the fields it refreshes only the file
     * name, effects and isRecorded, so the loop point, rate and volume getters keep their old
     * values until the next loadLoop.
     */
    public boolean updateLoop(String audioName, int loopNumber,    int loopPoint11, int loopPoint12, int loopPoint21,
                              int loopPoint22, int playRate, long microSeconds, int channels, int  bounceFactor,
                              float volume, int effect1, int effect2, int effect3, int isRecorded){

        this.audioFileName = audioName;
        this.effect1 = effect1;
        this.effect2 = effect2;
        this.effect3 = effect3;
        this.effect4= 0;
        this.effect5 = 0;
        this.effect6 = 0;
        this.effect7 = 0;
        this.effect8 = 0;
        this.effect9 = 0;
        this.effect10 = 0;

        this.isRecorded = isRecorded;
        boolean isWorking = false;


        try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();

                values.put("AUDIOFILENAME", audioFileName);
                values.put("loopPoint11", loopPoint11);
                values.put("loopPoint12", loopPoint12);
                values.put("loopPoint21", loopPoint21);
                values.put("loopPoint22", loopPoint22);
                values.put("PLAYRATE", playRate);
                values.put("MICROSEC", microSeconds);
                // Stores 1000*volume as a float without the int cast that addLoop applies.
                values.put("VOLUME", (1000*volume));
                values.put("STEREO", channels);
                values.put("BOUNCEFAKTOR", bounceFactor);
                values.put("EFFECT1", effect1);
                values.put("EFFECT2", effect2);
                values.put("EFFECT3", effect3);
                values.put("EFFECT4", effect4);
                values.put("EFFECT5", effect5);
                values.put("EFFECT6", effect6);
                values.put("EFFECT7", effect7);
                values.put("EFFECT8", effect8);
                values.put("EFFECT9", effect9);
                values.put("EFFECT10", effect10);
                values.put("ISRECORDED", isRecorded);

                // If no row has this ID, update changes nothing and the method still returns true,
                // since the count of changed rows is not examined.
                db.update(tableName, values, "ID" + "=" + loopNumber, null);
            isWorking = true;
                Log.i(tag, " refreshSavedData()- Data transfer complete");

        } catch (Exception e) {
            Log.e(tag, " ERROR Data transfer SQL refreshSavedData()");

        }

        return isWorking;
    }


    /**
     * Wraps writeWavFile and turns an IOException into false. It sets audioSize to 0 first, so the
     * row saved afterwards records no audio.
     */
    private boolean saveWavFile (){
        Log.i(tag, " - writeFile nr to PATH+Name: "+ this.audioFileName);
        try {
            writeWavFile(this.audioFileName);
        } catch (IOException e) {
            e.printStackTrace();
            audioSize = 0; // the row then holds no audio
            return false;
        }
        return true;

    }
    /**
     * Builds the canonical 44-byte PCM header from audioSize, channels and playRate, which must
     * already be set. The buffer has headerSize bytes, which may be more than 44, but only the
     * first 44 are written. Example: 2000 data bytes give a RIFF size of 2036, stored as F4 07 00
     * 00.
     */
    public boolean writeWavHeader(FileOutputStream os) throws IOException {
        byte[] headerBUF = new byte[headerSize];
        headerBUF[0] = 'R';
        headerBUF[1] = 'I';
        headerBUF[2] = 'F';
        headerBUF[3] = 'F';

        // Sizes and rates in the header are stored little-endian, lowest byte first.
        // The RIFF size counts the 36 header bytes after this field and the data.
        int riffSize = audioSize + 36;
        headerBUF[4] = (byte) (riffSize & 0xff);
        headerBUF[5] = (byte) ((riffSize >> 8) & 0xff);
        headerBUF[6] = (byte) ((riffSize >> 16) & 0xff);
        headerBUF[7] = (byte) ((riffSize >> 24) & 0xff);
        headerBUF[8] = 'W';
        headerBUF[9] = 'A';
        headerBUF[10] = 'V';
        headerBUF[11] = 'E';
        headerBUF[12] = 'f';
        headerBUF[13] = 'm';
        headerBUF[14] = 't';
        headerBUF[15] = ' ';
        headerBUF[16] = 16; // subChunkSize 16 for PCM
        headerBUF[17] = 0;
        headerBUF[18] = 0;
        headerBUF[19] = 0;
        headerBUF[20] = 1; // format = 1 for PCM
        headerBUF[21] = 0;

        Log.i(tag, "     writeHeader() stereo: " + channels+" should be for example: 2");
        // Only the low byte is set, which covers channel counts up to 255.
        headerBUF[22] = (byte)channels;

        headerBUF[23] = 0;

        headerBUF[24] = (byte) (playRate & 0xff);
        headerBUF[25] = (byte) ((playRate >> 8) & 0xff);
        headerBUF[26] = (byte) ((playRate >> 16) & 0xff);
        headerBUF[27] = (byte) ((playRate >> 24) & 0xff);
        // Bytes per second: mono at 44100 Hz gives 44100*16*1/8 = 88200, stereo gives 176400.
        int byteRate = playRate * bitDepth * channels / 8;
        Log.i(tag, "     writeHeader() byteRate: " + byteRate +" should be for example: 176400 for Stereo");

        headerBUF[28] = (byte) (byteRate & 0xff);
        headerBUF[29] = (byte) ((byteRate >> 8) & 0xff);
        headerBUF[30] = (byte) ((byteRate >> 16) & 0xff);
        headerBUF[31] = (byte) ((byteRate >> 24) & 0xff);

        // Bytes per sample frame: 2 for mono, 4 for stereo.
        short blockAlign = (short) (channels * bitDepth / 8); // block align


        Log.i(tag, "     writeHeader() blockAlign: " + blockAlign+" should be: 4");

        headerBUF[32] = (byte) blockAlign; // block align
        headerBUF[33] = 0;

        Log.i(tag, "     writeHeader() BITSPERSAMPLE: " + bitDepth+" should be: 8 or 16");

        headerBUF[34] = bitDepth; // bits per sample
        headerBUF[35] = 0;
        headerBUF[36] = 'd';
        headerBUF[37] = 'a';
        headerBUF[38] = 't';
        headerBUF[39] = 'a';
        headerBUF[40] = (byte) (audioSize & 0xff);
        headerBUF[41] = (byte) ((audioSize >> 8) & 0xff);
        headerBUF[42] = (byte) ((audioSize >> 16) & 0xff);
        headerBUF[43] = (byte) ((audioSize >> 24) & 0xff);
        os.write(headerBUF, 0, 44);
        return true;
    }
    /**
     * Overwrites the file named outFilename with the header followed by audioBytes. The finally
     * closes the stream even when a write throws. setReadable(true) grants read access to the
     * owner only.
     */
    public void writeWavFile(String outFilename) throws IOException {

        FileOutputStream os = new FileOutputStream(outFilename);
        try {
            writeWavHeader(os);
            os.write(audioBytes);
        } finally {
            os.close();
        }

        File file = new File (outFilename);
        file.setReadable(true);
    }

    // ***************************************************
    // *********  private boolean saveToDatabase()   *********
    // ***************************************************

    private boolean saveToDatabase() {
        boolean isWorking = false;


        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Log.i(tag, " writeDB()- (int)ID = " + loopId);
            Log.i(tag, " writeDB()- (int)AUDIOSIZE = " + audioSize);
            Log.i(tag, " writeDB()- (int)AUDIOSIZECALC = " + audioSizeCalc);
            Log.i(tag, " writeDB()- (int)CUTTHEFIRSTSHORTS = " + cutFirstShorts);
            Log.i(tag, " writeDB()- (int)loopPoint11 = " + loopPoint11);
            Log.i(tag, " writeDB()- (int)loopPoint12 = " + loopPoint12);
            Log.i(tag, " writeDB()- (int)loopPoint21 = " + loopPoint21);
            Log.i(tag, " writeDB()- (int)loopPoint22 = " + loopPoint22);

            Log.i(tag, " writeDB()- (int)PLAYRATE = " + playRate);
            Log.i(tag, " writeDB()- (long)MICROSEC = " + microsec);
            Log.i(tag, " writeDB()- (String)AUDIOFILENAME = " + audioFileName);
            Log.i(tag, " writeDB()- (int)volume = " + volume);
            Log.i(tag, " writeDB()- (int)bounceFaktor = " + bounceFactor);
            Log.i(tag, " writeDB()- (int)STEREO = " + channels);
            Log.i(tag, " writeDB()- (int)ISRECORDED = " + isRecorded);

            ContentValues values = new ContentValues();

            values.put("ID", loopId);
            values.put("AUDIOSIZE", audioSize);
            values.put("AUDIOSIZECALC", audioSizeCalc);
            values.put("CUTTHEFIRSTSHORTS", cutFirstShorts);
            values.put("loopPoint11", loopPoint11);
            values.put("loopPoint12", loopPoint12);
            values.put("loopPoint21", loopPoint21);
            values.put("loopPoint22", loopPoint22);

            values.put("PLAYRATE", playRate);
            values.put("MICROSEC", microsec);
            values.put("AUDIOFILENAME", audioFileName);
            values.put("VOLUME", volume);
            values.put("STEREO", channels);
            values.put("BOUNCEFAKTOR", bounceFactor);

            values.put("EFFECT1", effect1);
            values.put("EFFECT2", effect2);
            values.put("EFFECT3", effect3);
            values.put("EFFECT4", effect4);
            values.put("EFFECT5", effect5);
            values.put("EFFECT6", effect6);
            values.put("EFFECT7", effect7);
            values.put("EFFECT8", effect8);
            values.put("EFFECT9", effect9);
            values.put("EFFECT10", effect10);

            values.put("ISRECORDED", isRecorded);

            int rowsUpdated = db.update(tableName, values,"ID" + "=" + loopId,null);

            isWorking = true;
            if(rowsUpdated <=0)
                db.insert(tableName, null, values);

            Log.i(tag, " - Data transfer complete");

        } catch (Exception e) {
            Log.e(tag, tag+" ERROR Data transfer SQL");
            isWorking = false;
        }
        return isWorking;
    }


    // ***************************************************
    // *********  public boolean loadLoop()   *************
    // ***************************************************

    public boolean loadLoop(int LoopNr) {

        boolean isWorking = false;

        Log.i(tag, "loadLoop() -------------------------------  LoopNr: " + LoopNr + " ------------------");

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String loopLoad = "SELECT AUDIOSIZE, AUDIOSIZECALC, CUTTHEFIRSTSHORTS,"
                 + " AUDIOFILENAME, loopPoint11, loopPoint12, "
                    + " loopPoint21, loopPoint22, "
                    + "PLAYRATE, MICROSEC, VOLUME, STEREO, BOUNCEFAKTOR, "
                    +"EFFECT1, EFFECT2, EFFECT3, EFFECT4, EFFECT5, EFFECT6, EFFECT7, EFFECT8, EFFECT9, EFFECT10" +
                    ", ISRECORDED"
                 + " FROM '" + tableName + "' WHERE ID = '" + LoopNr + "'";

            // Closes the cursor left open by the previous call before this one replaces it.
            if (cursor != null) cursor.close();
            cursor = db.rawQuery(loopLoad, null);

            cursor.moveToFirst();
        } catch (Exception e) {
            Log.e(tag, tag + " ERROR Load - db.rawQuery() throws Exception");
            Log.e(tag, tag + " ERROR Exception: " + e.getMessage());

            return isWorking;
        }

        if ( cursor != null && cursor.getCount() > 0) {

            Log.i(tag, tag + "  result.getCount(): " + cursor.getCount());

            try {
                audioSize = cursor.getInt(0);
                audioSizeCalc = cursor.getInt(1);
                cutFirstShorts = cursor.getInt(2);
                audioFileName = cursor.getString(3);
                loopPoint11 = cursor.getInt(4);
                loopPoint12 = cursor.getInt(5);
                loopPoint21 = cursor.getInt(6);
                loopPoint22 = cursor.getInt(7);

                playRate = cursor.getInt(8);
                // MICROSEC is read with getInt, so a value beyond the int range would not come
                // back intact.
                microsec = cursor.getInt(9);
                volume = cursor.getInt(10);
                channels = cursor.getInt(11);
                bounceFactor = cursor.getInt(12);
                effect1 = cursor.getInt(13);
                effect2 = cursor.getInt(14);
                effect3 = cursor.getInt(15);
                effect4 = cursor.getInt(16);
                effect5 = cursor.getInt(17);
                effect6 = cursor.getInt(18);
                effect7 = cursor.getInt(19);
                effect8 = cursor.getInt(20);
                effect9 = cursor.getInt(21);
                effect10 = cursor.getInt(22);
                isRecorded = cursor.getInt(23);

            } catch (SQLException e) {
                Log.e(tag, " loadLoop() ********************************* result.get...() throws Exception  *********");

            }

            Log.i(tag, " - (int)ID = " + LoopNr);
            Log.i(tag, " - (int)AUDIOSIZE = " + audioSize);
            Log.i(tag, " - (int)AUDIOSIZECALC = " + audioSizeCalc);
            Log.i(tag, " - (int)CUTTHEFIRSTSHORTS = " + cutFirstShorts);
            Log.i(tag, " - (int)loopPoint11 = " + loopPoint11);
            Log.i(tag, " - (int)loopPoint12 = " + loopPoint12);
            Log.i(tag, " - (int)loopPoint21 = " + loopPoint21);
            Log.i(tag, " - (int)loopPoint22 = " + loopPoint22);
            Log.i(tag, " - (int)PLAYRATE = " + playRate);
            Log.i(tag, " - (long)MICROSEC = " + microsec);
            Log.i(tag, " - (int)amoutOfSeqButtons = " + seqButtonCount);

            // A stored size of 0 (a loop saved without audio) or -1 makes this return false
            // without touching the file, and so does a missing or unreadable file.
            if ((audioSize != 0) && (audioSize != -1)) {
                try {
                    // readWavFile overwrites channels, playRate and audioSize from the file header
                    // and adds the header length to cutFirstShorts, so after this call those
                    // fields come from the file, not from the row.
                    readWavFile(audioFileName);
                } catch (Exception e) {
                    Log.e(tag, " loadLoop() ********************************* readFile() throws Exception for: " + audioFileName);
                    return isWorking;
                }
            }else {

                Log.i(tag, " loadLoop() ********************************* 1  LoopNr: " + LoopNr + " RETURN false*********");
                return isWorking;
            }

        }else{
            Log.i(tag, tag + " loadLoop() LoopNr: " + LoopNr + " is empty");
            // -1 marks a loop that has no row; this case falls through to return true.
            audioSize = -1;
        }
        isWorking = true;

        Log.i(tag, " loadLoop() ********************************* 2  LoopNr: " + LoopNr + " RETURN true*********");

        return isWorking;
    }

    public int getAudioSize() {
        return audioSize;
    }
    public int getAudioSizeCalc() {return audioSizeCalc;}
    /**
     * Holds the whole WAV file, header included, as little-endian shorts; getCutFirstShorts gives
     * how many leading shorts to skip.
     */
    public short[] getSamples() {
        return samples;
    }
    public int getLoopPoint11() {
        return loopPoint11;
    }
    public int getLoopPoint12() {
        return loopPoint12;
    }
    public int getLoopPoint21() {
        return loopPoint21;
    }
    public int getLoopPoint22() {
        return loopPoint22;
    }
    public int getPlayRate() {
        return playRate;
    }
    public int getChannels() {
        return channels;
    }
    public int getBounceFactor() {
        return bounceFactor;
    }
    public int getEffect1() {
        return effect1;
    }
    public int getEffect2() {
        return effect2;
    }
    public int getEffect3() {
        return effect3;
    }
    public int getIsRecorded() { return isRecorded; }
    public int getCutFirstShorts() {return cutFirstShorts;}
    public long getMicrosec() {
        return microsec;
    }
    /**
     * Converts the stored thousandths back to a factor, for example 750 becomes 0.75.
     */
    public float getVolume() { return (volume/1000f); }



    // ***************************************************
    // *********  public void readWavFile()    *************
    // ***************************************************

    
    public void readWavFile(String filename) throws IOException {
        Log.i(tag, " readFile() 1 is called for File "+filename);

        File file = new File(filename);
        randomAccessFile = new RandomAccessFile(file, "r");
        int filelength_B =(int)randomAccessFile.length();
        fileBytes = new byte[filelength_B];
        
        randomAccessFile.readFully(fileBytes, 0, filelength_B);
        randomAccessFile.close();

        Log.i(tag, " readFile() 5 filelength_B: "+ filelength_B);

        try {
            fileInputStream = new FileInputStream(filename);
            readWavHeader(fileInputStream);

            } catch (IOException e) {
                Log.e(tag, tag + " readFile() File does not Exist --> DB must have been wrong! ");
                e.printStackTrace();

            }finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }

        // Counting the header bytes too, a 44-byte header with 2000 data bytes gives 2044 bytes
        // and so 1022 shorts, of which the first 22 are header. For an odd length the last byte is
        // dropped.
        samples =  new short [ (int) (fileBytes.length/2f) ];

        Log.i(tag, tag + " readFile() audioSize_B: " + audioSize);

        ByteBuffer.wrap(fileBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                .get(samples);

    }
    
    /**
     * Reads the RIFF, WAVE and fmt tags in a fixed order and throws on a mismatch. It takes
     * channels and playRate from the fmt chunk and checks that they agree with byteRate and
     * blockAlign. It then scans for the data chunk, whose length becomes audioSize. Returns
     * headerSize as it stands after that scan.
     */
    public int readWavHeader(InputStream in) throws IOException {

        readTag(in, "RIFF");
        readIntLE(in); // Size
        readTag(in, "WAVE");
        readTag(in, "fmt ");
        // The fmt chunk size is read but not used; exactly 16 bytes of fmt fields are read next,
        // and any extra bytes are stepped over by findChunk.
        readIntLE(in); // SubchunkSize
        this.audioFormat = readShortLE(in);
        this.channels = (int)readShortLE(in);

        // fmtOffset is 12 for two channels and 4 for one; any other channel count leaves it
        // unchanged.
        if (channels == 2){
            fmtOffset = 12;
        }else if (channels == 1){
            fmtOffset = 4;
        }

        playRate = readIntLE(in);
        int byteRate = readIntLE(in);
        short blockAlign = readShortLE(in);
        int bitsPerSample = readShortLE(in);
        if (bitsPerSample != bitDepth) {
            throw new IOException("BIT_DEPTH not supported");
        }

        bytesPerSample = bitsPerSample / 8;

        // Example: stereo 16-bit at 44100 Hz must give 44100*2*2 = 176400, otherwise the file is
        // rejected.
        if (byteRate != (playRate * bytesPerSample * channels)) {
            throw new IOException("fmt.ByteRate field inconsistent");
        }
        if (blockAlign != (channels * bitsPerSample / 8)) {
            throw new IOException("fmt.BlockAlign field inconsistent");
        }


        boolean foundData = false;
        try {
             foundData = findChunk(in, "data");
            if (!foundData){
                Log.e("ERROR", "readId(in, data)-------------- FAILED TO FIND DATA-TAG IN WAVE FILE !!!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ERROR", "readId(in, data) failed with Exception !");
        }

        // Adds the header length in shorts to the value loaded from the row, for example 22 for a
        // 44-byte header. It adds again on every call, so cutFirstShorts must be reloaded from the
        // row before the next read.
        cutFirstShorts = cutFirstShorts+ (int)(headerSize/2f);

        // When findChunk reached the end of the stream, each read returns -1 and the OR gives -1,
        // so audioSize becomes -1.
        audioSize = readIntLE(in); //DATA size
        Log.i(tag, "     readHeader() audioSize_B (Data): " + audioSize);
        return headerSize;
    }

    /**
     * Compares the next bytes one by one with the characters of t and throws at the first
     * difference, which leaves the stream partly advanced.
     */
    private void readTag(InputStream in, String t) throws IOException {
        for (int i = 0; i < t.length(); i++) {
            if (t.charAt(i) != in.read()) {
                throw new IOException(t + " tag not present");
            }
        }
    }

    // reads until the four-character tag is found; every unmatched step grows headerSize
    private boolean findChunk(InputStream in, String t) throws IOException {

        while(true){
            int check = in.read();
            if (t.charAt(0) == check) {
                if (t.charAt(1) == in.read()) {
                    if (t.charAt(2) == in.read()) {
                        if (t.charAt(3) == in.read()) {
                            return true;
                        }
                    }
                }
            }else if (check == -1){
                return false;
            }
            headerSize ++ ;
        }
    }


    /**
     * Builds the value from four bytes, lowest first; for example 44 AC 00 00 gives 44100.
     */
    private int readIntLE(InputStream in) throws IOException {
        return in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24);
    }
    private short readShortLE(InputStream in) throws IOException {
        return (short)(in.read() | (in.read() << 8));
    }


    // file name without its directory
    public String getFileName() {
        return audioFileName.substring(this.audioFileName.lastIndexOf("/") + 1);
    }

}
