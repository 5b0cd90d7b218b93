/*
 * Holds the program's process-wide state as static fields: references to the engine managers,
 * timing values, screen and touch settings, debug and thread-run flags, and the protection
 * objects. Init puts the fields back to their start values when the activity starts, the set
 * methods fill in references as objects are built, and DeInit clears them before halting the
 * process. PauseGame, ResumeGame and ExitGame act only on whichever of Processor, Sound, Net and
 * MainContext are set at the time. initA builds the protection manager from decoded bytes, and
 * initD must follow it, since initD hands the chosen AlertCallback or box listener to that
 * manager's check.
 */
package alrorio.crystallight;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.LinearLayout;

import alrorio.crlengine.DelayedCaller;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.LevelManager;
import alrorio.crlengine.ResourceManager;
import alrorio.crlengine.SoundManager;
import alrorio.crlengine.Utils;
import alrorio.tools.ProtectionSource;
import alrorio.tools.ProtectionManager;
import alrorio.tools.AlertListener;
import alrorio.tools.DeviceKey;

/**
 * Stores common constants and variables: engine object references, shared
 * state flags, timer values and screen settings.
 */
public class Hub {
    // Game objects
    public static MainGame Game = null;
    public static SoundManager Sound = null;
    public static LevelManager Levels = null;
    public static DelayedCaller CallManager = null;
    public static main MainContext = null;
    public static GameProcessor Processor = null;
    public static OnlineRequester Net = null;
    
    /**
     * ResetTimer sets LastTime and CurTime to the same clock reading and zeroes TimeQuantum, so
     * the first interval measured after a reset starts from zero.
     */
    public static float TimeQuantum = 0;
    /**
     * Starts at 0.5, but Init overwrites it with 0.2 and DeInit with 0.9, so the value in effect
     * while running is the one Init sets.
     */
    public static float TimerInertness = 0.5f;
    public static long LastTime = 0;
    public static long CurTime = 0;
    public static int BaseFps = 0;
    public static boolean ShowInfo = false;
    public static boolean FakeNetwork = false;

    public static ResourceManager ResManager = null;

    // Raw configuration flags
    public static boolean DebugGame = false;
    public static boolean DebugCardinalGame = false;
    public static boolean DebugKeysAvailable = true;
    public static boolean ThreadRun = false;
    /**
     * Init sets both run flags true; DeInit clears both, and killNetThread clears NetThreadRun
     * before it joins the network thread.
     */
    public static boolean NetThreadRun = false;
    public static boolean DontSaveData = false;

    public static final int DATA_CODE_SIZE = 525;
    public static final String LOGTAG = "CRYSTALLIGHT";

    public static DataHolder Data = null;

    /**
     * Passed, with the package name and the decoded seed, into the DeviceKey that initA builds, so
     * it has to be set before initA runs.
     */
    public static String Imei = "";

    public static int NetworkErrors = 0;
    /**
     * Init stores the current wall-clock time here as whole seconds since the epoch: milliseconds
     * divided by 1000, then cast to int.
     */
    public static int NetworkTimestamp = 0;

    public static boolean DoNetworkTests = false;
    public static boolean CheckImei = false;

    public static boolean EmergencyStart = false;
    public static boolean DrawStripes = false;
    /**
     * DeInit restores this as the default uncaught-exception handler when it is not null, ignoring
     * any exception from that call, then clears it; Init only clears it.
     */
    public static Thread.UncaughtExceptionHandler original_handler = null;

    /**
     * Stores the four picture views and two layouts in the static fields below, in argument order,
     * so callers can reach them through this class.
     */
    public static void setViews(PicView v1, PicView v2, PicView v3, PicView v4,
            LinearLayout gv1, LinearLayout gv2) {
        PView1 = v1;
        PView2 = v2;
        PView3 = v3;
        PView4 = v4;
        GView1 = gv1;
        GView2 = gv2;
    }

    public static PicView PView1 = null; 
    public static PicView PView2 = null; 
    public static PicView PView3 = null; 
    public static PicView PView4 = null; 
    public static LinearLayout GView1 = null; 
    public static LinearLayout GView2 = null; 


    /**
     * ResX and ResY are written by setRes and ScreenX and ScreenY by setScreenSize; the two pairs
     * are kept separate.
     */
    public static int ResX = 0, ResY = 0;
    public static int ScreenX = 0, ScreenY = 0;

    /**
     * Created in initA, used by initD and destroyed in DeInit; Init resets it to null, so initA
     * has to run again before initD after each Init.
     */
    private static ProtectionManager protectionManager = null;
    /**
     * Picked in initA and passed to the protection manager's check in initD.
     */
    private static AlertListener alertListener = null;

    public static Bitmap Pat = null;

    public static boolean Orientation = false;
    public static boolean DialogShown = false;
    public static boolean FadeShown = false;

    public static float TouchRatioX = 0;
    public static float TouchRatioY = 0;

    /**
     * Starts true, Init sets it false and DeInit sets it back to true.
     */
    public static boolean ScaleOn = true;

    public static int Acount = 0;
    /**
     * Init restores this to 40 on every start.
     */
    public static int TouchSleepInterval = 40; 
    
    // Encoded 20-byte salt for the device key (placeholder values); the last
    // 4 bytes are the decoding key
    private static byte[] encodedSeed = new byte[24];

    // Encoded key string for the protection manager (placeholder values); the
    // last 4 bytes are the decoding key
    private static byte[] encodedKeyA = new byte[220];

    // Encoded reference string checked in initB; the last 4 bytes are the
    // decoding key
    private static byte[] encodedStamp = new byte[] {
            -16, -30, -126, -53, -15, -23, 124, -50, -8, -22, -118, -45, -7, -16, 50, -93,
            -50, -14, -118, -38, 1, -8, -114, -36, 5, -4, -110, -29, 9, 2, -110, -20,
            -34, 6, -106, -28, 9, -40, -101, -19, 21, -36, -94, -17, 25, 21, -92, -60,
            21, 24, -90, 1, -12, -21, -85, 5, 37, 30, -78, 2, 41, 35, -74, 5,
            48, 34, -77, 5, 52, 39, -66, -33, 56, 42, -62, 24, 57, 52, -58, 22,
            58, 55, -54, 21, 65, 62, -51, 30, 69, 60, -51, 30, 69, 63, -45, 36,
            77, 20, -41, 41, 81, 79, -34, 43, 85, 77, -35, 44, 89, 82, -26, 51,
            94, 85, -22, 59, 94, 91, -23, 62, 104, 91, -14, 13, 108, 94, -10, 23,
            109, 104, -6, 74, 110, 107, -2, 73, 117, 113, 1, 82, 121, 114, 2, 39,
            123, 119, 4, 36, -128, 122, 11, 92, -122, -127, 15, 97, -118, -125, 22, 99,
            -115, -123, 21, 100, -111, -118, 30, 60, -106, -115, 34, 60, -106, -111, 32, 65,
            -101, -109, 35, 123, -96, -102, 39, 125, -93, -93, 43, -119, -85, -98, 50, -126,
            -85, -93, 52, 85, -81, -85, 55, -114, -72, -85, 65, -114, -68, -82, 69, -112,
            -67, -72, 74, -102, -66, -69, 78, -103, -59, -116, 81, -94, -55, -109, 81, -90,
            -53, -106, 84, -88, -48, -56, 87, -87, -44, -54, 92, -72, -40, -42, 100, -75,
            -39, -39, 100, -72, -33, -86, 104, -72, -28, -35, 111, -64, -22, -27, 115, -59,
            -18, -25, 122, -57, -15, -23, 121, -56, -11, -18, -126, -46, -6, -15, -122, -96,
            -6, -11, -124, -91, -1, -9, -121, -33, 4, -2, -117, -31, 7, 7, -113, -19,
            15, 2, -106, -26, 15, 7, -104, -71, 19, 15, -101, -14, 28, 14, -91, -64,
            30, 25, -86, -59, 36, 22, -85, 4, 40, 26, -81, 3, 44, 32, -77, 1,
            48, 35, -73, 16, 52, 38, -69, 10, 56, 47, -65, 12, 54, -1, -59, 18,
            61, 6, -57, 26, 68, 60, -53, 29, 72, 65, -49, 32, 76, 64, -45, 36,
            80, 75, -41, 41, 84, 77, -37, 40, 88, 79, -35, 0, 92, 78, -33, 49,
            96, 83, -22, 11, 100, 86, -18, 68, 101, 96, -14, 66, 102, 99, -10, 65,
            109, 106, -7, 74, 113, 104, -7, 74, 113, 107, -1, 80, 121, 64, 3, 85,
            125, 123, 10, 87, -127, 121, 9, 88, -123, 126, 18, 95, -118, -127, 22, 103,
            -118, -121, 21, 106, -108, -121, 30, 57, -104, -118, 34, 67, -103, -108, 38, 118,
            -102, -105, 42, 117, -95, -99, 45, 126, -91, -98, 46, 83, -89, -93, 48, 80,
            -84, -90, 55, -120, -78, -83, 59, -115, -74, -81, 66, -113, -71, -79, 65, -112,
            -67, -74, 74, 104, -62, -71, 78, 104, -62, -67, 76, 109, -57, -65, 79, -89,
            -52, -58, 83, -87, -49, -49, 87, -75, -41, -54, 94, -82, -41, -49, 96, -127,
            -37, -41, 99, -70, -28, -41, 109, -70, -24, -38, 113, -68, -23, -28, 118, -58,
            -22, -25, 122, -59, -15, -72, 125, -50, -11, -65, 125, -46, -9, -62, -128, -44,
            -4, -12, -125, -43, 0, -10, -120, -28, 4, 2, -112, -31, 5, 5, -112, -28,
            11, -42, -108, -28, 16, 9, -101, -20, 22, 17, -97, -15, 26, 19, -90, -13,
            29, 21, -91, -12, 33, 26, -82, -2, 38, 29, -78, -52, 38, 33, -80, -47,
            43, 35, -77, 11, 48, 42, -73, 13, 51, 51, -69, 25, 59, 46, -62, 18,
            59, 51, -60, -27, 63, 59, -57, 30, 72, 58, -38, 35, 73, 63, -124, 34,
            80, 66, -30, 43, 81, 71, -36, -2, 85, 80, -30, 46, 91, 31, -18, 51,
            89, 90, -105, 4, 100, 94, -18, 57, 101, 91, -17, 65, 97, 96, -10, 68,
            110, 56, -6, 75, 105, 103, 6, 76, 117, 106, -84, 29, 120, 68, 1, 86,
            117, 115, 9, 37, -128, 123, 13, 95, -121, -125, 13, 99, 85, 84, 18, 52,
            -122, 85, 24, 52, 94, 89, -55, 105, 98, -111, -52, 111, -102, -113, -44, 114,
            -102, -108, 39, 74, 110, 108, 42, 121, -91, -102, -33, -126, -86, 115, 51, 83,
            -91, -94, -24, -121, -82, -89, 60, -117, -77, -77, 62, -116, -74, -126, 66, -107,
            -65, -76, 69, -104, -113, -120, 73, -92, -56, -114, 90, 109, -58, -58, 0, 116,
            -97, -104, 7, -92, -97, -53, 12, 124, -40, -54, 12, -81, -84, -96, 109, -121,
            -38, -41, 100, -118, -83, -35, 118, -68, -24, -84, 122, -63, -22, -78, 115, -63,
            -21, -72, 36, -53, -17, -20, 120, -51, -57, -15, 124, -93, -14, -9, -127, -43,
            -50, -9, 57, -43, -6, -52, -107, -85, -46, 2, -110, -35, 8, -48, -107, -27,
            15, 4, 71, -21, 13, -36, 76, -65, -26, 19, 78, -18, -25, -29, 84, -14,
            -16, 24, -87, -53, -17, 30, -85, -49, 34, 33, 93, -2, -4, 36, 101, 13,
            -2, 40, -71, 4, 49, -4, -66, 9, 3, -4, -54, 18, 7, 52, 114, 22,
            16, 55, -55, -28, 20, 57, -50, 31, 72, 63, -51, 29, 74, 65, -47, -12,
            78, 72, -31, 40, 84, 72, -120, 43, 84, 79, -116, 50, 42, 35, -28, 7,
            91, 83, -106, 54, 99, 39, -103, 11, 51, 92, -16, 67, 105, 97, -11, 76,
            102, 54, -90, 72, 109, 110, -2, 76, 72, 113, 2, 83, 122, 115, 6, 85,
            118, 121, 4, 89, 126, 118, 22, 43, -122, 127, 16, 98, -119, 80, -61, 54,
            95, -124, 33, 107, 99, -113, 38, 111, 102, -116, -51, 67, -111, -110, 38, 71,
            107, -110, 37, -127, -94, 105, -40, 120, -91, -100, 58, -128, -95, -97, 54, -123,
            123, -87, -27, -120, -126, -90, 70, -120, -127, -80, 73, 99, -68, -126, -14, 96,
            -112, -124, -8, 106, -110, -120, 73, 110, -56, -64, 0, -87, -58, -59, 4, -84,
            -52, -53, 97, -91, -94, -100, 12, 127, -93, -101, 95, -128, -90, -97, 110, -73,
            -85, -37, 101, -74, -35, -87, 110, -113, -24, -82, 114, -66, -31, -32, 112, -62,
            -22, -29, 117, -48, -18, -19, -122, -104, -57, -69, 46, -51, -10, -9, -126, -93,
            -54, -8, -125, -40, 1, -3, -115, -35, -3, -5, -102, -31, -37, 2, -110, -20,
            14, 8, -109, -24, 19, 9, 73, -11, 17, -35, -96, -7, 26, 20, -91, -10,
            -17, 25, 87, -57, 33, 31, -85, -1, 29, -19, 95, 9, -6, 36, 97, 4,
            48, -11, -71, 7, 48, -9, -58, -33, 50, 46, -69, -30, 49, 2, -60, 29,
            10, 50, 121, 26, 18, 11, -51, -24, 71, 12, -128, 34, 26, 68, -49, 32,
            70, 67, -44, -12, 34, 73, -41, -5, 85, 28, -116, 0, 91, 79, -29, 48,
            91, 84, -108, 56, 47, 40, -24, 63, 100, 43, -14, 64, 107, 98, -13, 23,
            64, 53, -87, 69, 63, 103, -84, 24, 70, 114, -3, 80, 114, 110, 14, 92,
            78, 122, 18, 90, 77, 76, -71, 92, -126, 75, -67, 92, -126, 84, 22, 99,
            -122, -124, 34, 59, -113, -116, 25, 56, -115, -118, 27, 67, -106, -109, 36, 112,
            -101, -106, 42, 120, -99, 105, 43, 79, 115, 111, -33, 79, -91, -89, 52, 84,
            -83, -91, 66, -120, -87, -86, 62, -115, -75, -84, 74, -112, -79, -82, 68, -105,
            -74, -121, 72, -107, -70, -120, 74, -98, -110, -67, 79, 111, -102, -62, 81, -95,
            -96, -108, 87, -88, -48, -103, 11, -82, -94, -45, 16, 125, -84, -45, 19, -76,
            -87, -44, 100, -71, -33, -85, 24, -119, -31, -38, 29, -113, -25, -26, 116, -111,
            -64, -72, 115, -47, -17, -20, 126, -55, -14, -65, 49, -48, -11, -12, 53, -95,
            -55, -8, -120, -38, 1, -6, 58, -28, 5, -4, -117, -29, 8, 3, -108, -31,
            -32, 9, -106, -22, -29, 11, -90, -23, -31, 10, -101, -13, 23, 21, -82, -58,
            31, -27, 88, -57, -12, 23, -89, -52, 34, 29, -71, -1, -9, -16, 101, 2,
            46, -8, -74, -44, 42, 43, -58, -36, 1, 46, 112, -35, 6, -1, 117, 20,
            9, 51, 117, 33, 18, 58, -53, -23, 72, 12, 126, 31, 65, 64, -127, -9,
            76, 72, -31, 36, 80, 28, -36, -4, 40, 29, -115, 46, 39, 35, -30, 1,
            47, 91, -25, 65, 94, 44, -102, 68, 49, 91, -7, 66, 54, 96, -92, 67,
            112, 104, -13, 20, 114, 111, -87, 74, 67, 112, -4, 83, 118, 113, -80, 33,
            123, 115, -74, 85, 127, 126, 22, 94, 86, -128, 12, 97, 85, -121, -61, 52,
            -119, -125, 19, 52, 94, -121, 26, 62, -110, -116, -50, 113, -105, 98, 36, 71,
            -97, -108, 50, 119, 109, 107, 39, 122, 115, -102, 43, -126, -88, -97, -27, 80,
            127, -86, -26, -118, -79, -84, 62, -113, -74, -79, 73, -104, -121, -75, 67, -107,
            -67, -124, 74, -105, -63, -67, 76, 108, -67, -64, 78, -87, -100, -109, 83, -83,
            -51, -58, 90, -86, -47, -53, 94, -83, -43, -51, 95, -80, -39, -50, 99, -75,
            -33, -89, 106, -69, -30, -37, 110, -67, -35, -83, 32, -55, -31, -32, 126, -62,
            -23, -72, 122, -101, -22, -23, 120, -49, -13, -69, 125, -100, -15, -17, -125, -46,
            -5, -58, 56, -40, 1, -3, -120, -82, -41, 3, -116, -33, 7, 4, -110, -80,
            13, 4, -103, -28, 17, 6, -90, -21, 17, -33, -98, -14, 18, 20, 85, -10,
            -18, -25, 84, -7, 31, 28, -87, 5, 40, -16, -81, 8, -10, -12, -80, 2,
            -1, 39, 105, -38, -1, -4, -58, -36, 55, -1, 110, 18, 60, 2, -36, -48,
            71, -11 };

    /**
     * initD stores the result of Levels.getA() here before it runs the protection check.
     */
    private static int levelResult = 0;

    /**
     * Each set method from here down only stores its argument in the matching static field; none
     * checks for null, so passing null clears that reference.
     */
    public static void setAudio(SoundManager man) {
        Sound = man;
    }

    public static void setCallMan(DelayedCaller man) {
        CallManager = man;
    }

    public static void setLevMan(LevelManager man) {
        Levels = man;
    }

    public static void setGame(MainGame g) {
        Game = g;
    }

    public static void setProcessor(GameProcessor t) {
        Processor = t;
    }

    public static void setPattern(Bitmap bmp) {
        Pat = bmp;
    }

    public static void setDataHolder(DataHolder holder) {
        Data = holder;
    }

    public static void setRes(int x, int y) {
        ResX = x;
        ResY = y;
    }

    public static void setScreenSize(int x, int y) {
        ScreenX = x;
        ScreenY = y;
    }

    public static void setResMan(ResourceManager man) {
        ResManager = man;
    }

    /**
     * Maps a one-character level to the matching android Log call: 'w', 'i', 'e', 'v' or 'd'. The
     * checks are separate ifs, but a char can equal only one of them, so at most one line is
     * logged, and any other character logs nothing.
     */
    public static void ALog(char level, String tag, String msg) {
        if (level == 'w')
            Log.w(tag, msg);
        if (level == 'i')
            Log.i(tag, msg);
        if (level == 'e')
            Log.e(tag, msg);
        if (level == 'v')
            Log.v(tag, msg);
        if (level == 'd')
            Log.d(tag, msg);
    }

    /**
     * Writes the text at verbose level under LOGTAG.
     */
    public static void Log(String s) {
        android.util.Log.v(LOGTAG, s);
    }

    /**
     * String.valueOf turns a null message into the text "null" rather than passing null to the
     * logger; the stack trace goes to standard error through printStackTrace, not through LOGTAG.
     */
    public static void Log(Throwable t) {
        Log("Caught an exception:");
        Log(String.valueOf(t.getMessage()));
        t.printStackTrace();
    }

    /**
     * Writes the text at error level under LOGTAG.
     */
    public static void LogError(String s) {
        android.util.Log.e(LOGTAG, s);
    }

    public static void setNetwork(OnlineRequester n) {
        Net = n;
    }

    /**
     * Does nothing unless both the processor and its thread exist; the loop sound is paused only
     * inside that check, so with no thread the sound is left as it is.
     */
    public static void PauseGame() {
        if (Processor != null && Processor.getThread() != null) {
            Processor.getThread().pause();
            if (Sound != null)
                Sound.pauseLoopSound();
        }
    }

    /**
     * Mirrors PauseGame: the thread is unpaused and the loop sound resumed only when the processor
     * and its thread both exist.
     */
    public static void ResumeGame() {
        if (Processor != null && Processor.getThread() != null) {
            Processor.getThread().unpause();
            if (Sound != null)
                Sound.resumeLoopSound();
        }
    }

    public static void ResetTimer() {
        LastTime = System.currentTimeMillis();
        CurTime = LastTime;
        TimeQuantum = 0;
    }

    /**
     * Allocates 3 * 1024 * 1024 ints, which is 12 MiB at four bytes each, and writes every element
     * so the whole array is touched. If the heap cannot hold it, the allocation throws
     * OutOfMemoryError and nothing is logged.
     */
    public static void TestMem() throws InterruptedException {
        int[] candidate = new int[3 * 1024 * 1024];
        for (int i = 0; i < candidate.length; i++) {
            candidate[i] = i;
        }

        // System.gc is only a request, so the two-second sleep gives the collector time before the
        // free and total heap sizes are read; both are cast to int for the format string.
        gc();
        Thread.sleep(2000);
        Log.i("DEFENCE",
                String.format("TestMem ok: free(%d), total(%d)",
                        (int) Runtime.getRuntime().freeMemory(),
                        (int) Runtime.getRuntime().totalMemory()));
    }

    /**
     * Thin wrapper so callers request collection through this class.
     */
    public static void gc() {
        System.gc();
    }

    /**
     * Decodes a 20-byte seed and a key string from the encoded arrays and builds the protection
     * manager from them. MainContext and Imei have to be set first, because the device key uses
     * the context's package name and the IMEI.
     */
    public static void initA() {
        alertListener = new AlertCallback();
        // The listener later given to the protection check is chosen at random with even odds:
        // AlertCallback or main.BoxCallbacks.
        if (Math.random() > 0.5d)
            alertListener = new AlertCallback();
        else
            alertListener = new main.BoxCallbacks();
        // One 255-byte buffer is reused for both decodes. Each encoded array holds its payload
        // followed by a 4-byte key, so the payload is length minus 4: 24 - 4 = 20 bytes for the
        // seed and 220 - 4 = 216 for the key string, both of which fit.
        byte[] data = new byte[255];
        byte[] dcode = new byte[4];

        // The last four bytes are the decoding key; the bytes before them are copied into the
        // buffer and decoded there in place.
        System.arraycopy(encodedSeed, encodedSeed.length - 4, dcode, 0, 4);
        System.arraycopy(encodedSeed, 0, data, 0, encodedSeed.length - 4);
        Utils.decodeByteArray(data, dcode, encodedSeed.length - 4);

        byte[] seed = new byte[20];

        // Takes the 20 decoded bytes out before the buffer is overwritten by the second decode.
        System.arraycopy(data, 0, seed, 0, encodedSeed.length - 4);
        // dcode is overwritten with the key array's own trailing four bytes, so the seed's key is
        // no longer held after this.
        System.arraycopy(encodedKeyA, encodedKeyA.length - 4, dcode, 0, 4);
        System.arraycopy(encodedKeyA, 0, data, 0, encodedKeyA.length - 4);

        Utils.decodeByteArray(data, dcode, encodedKeyA.length - 4);
        // Builds the string from the 216 decoded bytes using the platform's default charset.
        String postKey = new String(data, 0, encodedKeyA.length - 4);

        // The protection source wraps a device key made from the seed, the package name and Imei;
        // the decoded string goes to the manager alongside it.
        protectionManager = new ProtectionManager(MainContext,
                new ProtectionSource(MainContext, new DeviceKey(seed,
                        MainContext.getPackageName(), Imei)), postKey);
        if (Utils.checkA() == 0)
            Utils.saveA();
    }

    /**
     * Decodes encodedStamp the same way as initA and compares the result with url; on a mismatch
     * it calls Utils.asyncExitGame but still goes on to return a value.
     */
    public static String initB(String url) {
        // The buffer has to hold encodedStamp.length - 4 bytes, the payload without its 4-byte
        // key.
        byte[] data = new byte[2000];
        byte[] dcode = new byte[4];

        System.arraycopy(encodedStamp, encodedStamp.length - 4, dcode, 0, 4);
        System.arraycopy(encodedStamp, 0, data, 0, encodedStamp.length - 4);
        Utils.decodeByteArray(data, dcode, encodedStamp.length - 4);
        String postKey = new String(data, 0, encodedStamp.length - 4);

        if (!postKey.equals(url))
            Utils.asyncExitGame();

        // Returns the decoded string's character at index 10 when the string has more than 10
        // characters; otherwise returns the raw encoded byte at index 10 as signed decimal text,
        // which starts with a minus sign for negative bytes.
        if (postKey.length() > 10)
            return "" + postKey.charAt(10);
        else
            return "" + (int) encodedStamp[10];
    }

    /**
     * Returns the input with one space appended; by Java string concatenation a null argument
     * gives "null ".
     */
    public static String initС(String in) {
        return in + " ";
    }

    /**
     * Requires initA to have run and Levels to be set: it reads Levels.getA() into levelResult,
     * then hands the listener chosen in initA to the protection manager's check.
     */
    public static void initD() {
        levelResult = Levels.getA();
        protectionManager.check(alertListener);
    }

    /**
     * Clears NetThreadRun first, then blocks in join until the network thread ends. An interrupt
     * during the wait only retries the join, while any other exception is logged and ends the
     * wait. Net is set to null afterwards, so a second call does nothing.
     */
    public static void killNetThread() {
        if (Net != null) {
            NetThreadRun = false;

            boolean retry = true;
            while (retry) {
                try {
                    Hub.Net.join();
                    retry = false;
                } catch (InterruptedException e) {
                } catch (Exception ex) {
                    Log(ex);
                    retry = false;
                }
            }
            Net = null;
        }
    }

    /**
     * Destroys the protection manager, restores the saved uncaught-exception handler, clears
     * references and resets flags, then ends the process with Runtime.halt(0). halt skips shutdown
     * hooks, so nothing after this call runs.
     */
    public static void DeInit() {
        if (protectionManager != null)
            protectionManager.onDestroy();
        protectionManager = null;
        if (original_handler != null)
            try {
                Thread.setDefaultUncaughtExceptionHandler(original_handler);
            } catch (Exception e) {
            }
        original_handler = null;
        DrawStripes = false;
        ThreadRun = false;
        NetThreadRun = false;
        Game = null;
        Sound = null;
        Levels = null;
        CallManager = null;

        MainContext = null;
        Processor = null;
        Data = null;

        TimeQuantum = 0;
        // Some values set here differ from Init: TimerInertness 0.9 against 0.2, ScaleOn true
        // against false, FakeNetwork true against false.
        TimerInertness = 0.9f;
        LastTime = 0;
        CurTime = 0;
        BaseFps = 0;
        ShowInfo = false;
        ResManager = null;

        DebugGame = false;
        DebugCardinalGame = false;
        DebugKeysAvailable = false;

        Orientation = false;
        DialogShown = false;
        FadeShown = false;
        DontSaveData = false;
        FakeNetwork = true;
        CheckImei = false;
        Pat = null;

        TouchRatioX = 0;
        TouchRatioY = 0;
        ScaleOn = true;

        Runtime.getRuntime().halt(0);
    }

    /**
     * Flags the user exit in the main data when a game exists, stops the processor thread, waits
     * for the network thread through killNetThread and finishes the activity. The join inside
     * killNetThread blocks the caller until the network thread returns.
     */
    public static void ExitGame() {
        if (Game != null)
            Data.getMainData().userExit = true;

        if (Processor != null)
            Processor.killThread();

        killNetThread();
        
        if (MainContext != null) {
            MainContext.finish();
        }
    }

    /**
     * Stores the activity and returns the shared fields to their start values; Game, Sound,
     * Levels, Processor and the other references stay null until the set methods fill them.
     */
    public static void Init(main m) {
        MainContext = m;
        protectionManager = null;
        Acount = 0;
        original_handler = null;
        DrawStripes = false;
        // Both run flags start true here and stay so until killNetThread or DeInit clears them.
        ThreadRun = true;
        NetThreadRun = true;
        Game = null;
        Sound = null;
        Levels = null;
        CallManager = null;
        Processor = null;

        TimeQuantum = 0;
        TimerInertness = 0.2f;
        LastTime = 0;
        CurTime = 0;
        BaseFps = 0;
        ResManager = null;
        Data = null;

        Orientation = false;
        DialogShown = false;
        FadeShown = false;
        DontSaveData = false;
        TouchSleepInterval = 40;
        EmergencyStart = false;
        Pat = null;
        TouchRatioX = 0;
        TouchRatioY = 0;
        ScaleOn = false;

        // Taken at every Init, so the timestamp marks the latest start.
        NetworkTimestamp = (int) (System.currentTimeMillis() / 1000);
        ShowInfo = false;

        DebugGame = false;
        DebugCardinalGame = false;
        DebugKeysAvailable = false;
        FakeNetwork = false;
        DoNetworkTests = false;

        CheckImei = false;
    }
    
    /**
     * Listener for the protection check. Each handler stores a number through Levels.setA and
     * opens a box with string 1 and a mode number: network error 70 and mode 10, timeout 70 and
     * mode 1, connect error 65 and mode 0, server response 66 and mode 2 or 3.
     */
    public static class AlertCallback implements AlertListener {
        @Override
        public void onNetworkError(int code) {
            // Returns early when there is no activity or it is finishing, so no box is opened for
            // a screen that is closing.
            if (MainContext == null || MainContext.isFinishing())
                return;
            Levels.setA(70);
            Utils.launchABox(StringHolder.getString(1), 10);
        }

        @Override
        public void onTimeout(int code) {
            if (MainContext == null || MainContext.isFinishing())
                return;
            Levels.setA(70);
            Utils.launchABox(StringHolder.getString(1), 1);
        }

        @Override
        public void onConnectError(int code) {
            if (MainContext == null || MainContext.isFinishing())
                return;
            Levels.setA(65);
            Utils.launchABox(StringHolder.getString(1), 0);
        }

        @Override
        public void onServerResponse(int code) {
            if (MainContext == null || MainContext.isFinishing())
                return;
            Levels.setA(66);
            // Server code 5553 selects mode 3 and any other code mode 2; in both cases the code
            // itself is passed to the box as well.
            if (code != 5553)
                Utils.launchABox(StringHolder.getString(1), 2, code);
            else
                Utils.launchABox(StringHolder.getString(1), 3, code);
        }
    }
}
