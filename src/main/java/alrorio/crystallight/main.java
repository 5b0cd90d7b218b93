/*
 * Hosts the game as its Android activity: onCreate reads the device id, installs a process-wide
 * crash reporter, then fills the static Hub with resource, network, game, data, level, sound and
 * processor objects in a fixed order before starting the network and game threads. initEnd and
 * setViews then build a layout that centres the game surface between four PicView bars and derive
 * the scale and touch ratios from the display size. Lifecycle callbacks and the options menu
 * forward pause, resume, mute and save requests to Hub, and BoxCallbacks turns alert callbacks
 * into box launches.
 */
package alrorio.crystallight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import alrorio.crlengine.DelayedCaller;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.LevelManager;
import alrorio.crlengine.ResourceManager;
import alrorio.crlengine.SoundManager;
import alrorio.crlengine.Utils;
import alrorio.tools.AlertListener;

public class main extends Activity
{
    public static final String BASE67_PUBLIC_KEY = "BASE67_PUBLIC_KEY_PLACEHOLDER";
    public static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /* android menu item ids */
    public static final int MENU_HELP = Menu.FIRST + 6;
    /**
     * Ids run from Menu.FIRST to Menu.FIRST+6, so each of the seven items has its own id for
     * onPrepareOptionsMenu and onOptionsItemSelected to look up.
     */
    private static final int MENU_PAUSE = Menu.FIRST;
    private static final int MENU_RESUME = Menu.FIRST + 1;
    private static final int MENU_PAUSE_SOUND = Menu.FIRST + 2;
    private static final int MENU_RESUME_SOUND = Menu.FIRST + 3;
    private static final int MENU_SCALE_ON  = Menu.FIRST + 4;
    private static final int MENU_SCALE_OFF = Menu.FIRST + 5;

    protected boolean isFullscreenOpaque() {return true;}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before any content view is set, which happens later
        // in setViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Hub is given this activity before any other Hub call below.
        Hub.Init(this);

        String ime;
        // Any exception from the telephony lookup falls back to the all-zeros sentinel that the
        // checks below test for.
        try { ime = ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE)).getDeviceId(); } catch (Exception E) { ime = "000000000000000";}
        if (ime == null || ime.length() == 0) ime = "000000000000000";
        // Longer ids keep only their last 16 characters, so an 18-character id loses its first
        // two.
        if (ime.length() > 16) ime = ime.substring(ime.length()-16);

        Hub.Imei = ime;

        // With CheckImei set and no usable id, the user is asked to restart and the activity
        // finishes on OK; the return skips all engine setup, so this instance gets neither Hub
        // subsystems nor the crash handler.
        if (Hub.CheckImei && ime.equals("000000000000000"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.alert_dialog_icon);
            builder.setTitle("水晶塔防");
            builder.setMessage("该设备返回空串号，尝试重新启动您的手机");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {main.this.finish(); }});
            builder.show();
            return;
        }

        // Otherwise the zero sentinel is swapped for a fixed non-zero id; every other id reaches
        // Hub.Imei unchanged.
        if (ime.equals("000000000000000"))
            Hub.Imei = "666666666666666";

        /* install Error Handler */
        try
        {
        // The previous default handler is kept in Hub so the new one can chain to it.
        Hub.original_handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Reporting has its own catch-all so a failure while printing or sending cannot
                // keep the exception from the previous handler.
                try
                {
                    ex.printStackTrace();
                    Utils.sendExceptionMessageSync("Uncaught exception:\n" + Utils.getFullStackTraceString(ex));
                }
                catch(Throwable e)
                {
                }

                // With no previous handler, Hub.DeInit tears down the static state instead.
                if (Hub.original_handler != null)
                    Hub.original_handler.uncaughtException(thread, ex); // pass on to the previous handler

                else Hub.DeInit();
            }
        }); }
        catch (Exception e)
        {
            // If installing throws, the failure is reported and startup continues without the
            // handler.
            Utils.sendExceptionMessageSync("Handler was not installed:\n" + Utils.getFullStackTraceString(e));
        }

        /* do all init in Hub static methods */
        Hub.initA();

        Hub.setResMan(ResourceManager.Init());

        // Hub.Net must exist here because the news request below goes through it; its thread is
        // only started after the other managers are set.
        Hub.setNetwork(new OnlineRequester());

        // The logical screen is 320 by 480; setViews replaces this size unless the display is
        // exactly 320 wide and at least 480 tall.
        Hub.setScreenSize(320, 480);
        int ncode = Utils.getNewsCode("news_code.dat");
        Hub.Net.newsRequest(ncode, (byte)0, (byte)2);

        Hub.setGame(new MainGame());

        Hub.setDataHolder(new DataHolder());
        Hub.setCallMan(new DelayedCaller());
        Hub.setLevMan(LevelManager.Init());
        Hub.setAudio(SoundManager.Init());

        Hub.Net.start();

        // Main data is loaded before the processor is built and started.
        Hub.Data.loadMain();

        Hub.setProcessor(new GameProcessor(Hub.MainContext));

        Hub.Processor.go();

        // initEnd must follow processor creation, since setViews does nothing while Hub.Processor
        // is null.
        initEnd();
        return;
    }

    public void initEnd()
    {
        /* fill patterns */
        Hub.setPattern(Utils.loadImage("img/common/pattern.png", true));
        // Four PicView bars numbered 1 to 4 and two LinearLayout containers, which setViews
        // arranges around the game surface.
        Hub.setViews(
                new PicView(Hub.MainContext, 1),
                new PicView(Hub.MainContext, 2),
                new PicView(Hub.MainContext, 3),
                new PicView(Hub.MainContext, 4),
                new LinearLayout(Hub.MainContext),
                new LinearLayout(Hub.MainContext));
        setViews();
    }

    public void setViews()
    {
        // Without a processor there is no surface to lay out, so the whole layout is skipped.
        if (Hub.Processor != null)
        {
            //------------------------------- SCREEN PARAMETERS -----------------------------------
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Hub.ScreenX = 320;
            Hub.ScreenY = 480;
            Hub.ResX = metrics.widthPixels;
            Hub.ResY = metrics.heightPixels;

            // A 320x533 display keeps the 320x480 logical screen unscaled; a 480x800 display turns
            // scaling on and uses the full 480x800 as the screen.
            if (Hub.ResX == 320 && Hub.ResY >= 480) Hub.ScaleOn = false;
            else
            {
                Hub.ScaleOn = true;
                Hub.ScreenX = Hub.ResX;
                Hub.ScreenY = Hub.ResY;
            }

            // The back buffer is rebuilt after ScreenX and ScreenY are settled so it matches the
            // chosen size.
            Hub.Processor.getThread().initBackBuffer();
            Hub.Processor.setMinimumHeight(Hub.ScreenY);
            Hub.Processor.setMinimumWidth(Hub.ScreenX);

            // Touch ratios map screen pixels back to the 320x480 logical grid: 480x800 gives 1.5
            // and about 1.667, an unscaled screen gives 1 and 1.
            Hub.TouchRatioX = (float)(Hub.ScreenX)/320;
            Hub.TouchRatioY = (float)(Hub.ScreenY)/480;

            // Bars take half the leftover space on each side: on 320x533 the top and bottom bars
            // are (int)(0.5*53) = 26 pixels tall and the side bars 0 wide; when scaling is on, all
            // bars are 0.
            Hub.PView1.setDimentions(Hub.ResX, (int)(0.5*(Hub.ResY-Hub.ScreenY)));
            Hub.PView2.setDimentions(Hub.ResX, (int)(0.5*(Hub.ResY-Hub.ScreenY)));
            Hub.PView3.setDimentions((int)(0.5*(Hub.ResX-Hub.ScreenX)), Hub.ScreenY);
            Hub.PView4.setDimentions((int)(0.5*(Hub.ResX-Hub.ScreenX)), Hub.ScreenY);

            Hub.GView1.setOrientation(LinearLayout.HORIZONTAL);
            // Clearing first lets setViews run again without adding a view that still has a
            // parent, which Android rejects with an exception.
            Hub.GView1.removeAllViews();

            // Horizontal row: left bar, game surface, right bar.
            Hub.GView1.addView(Hub.PView3, (int)(0.5*(Hub.ResX-Hub.ScreenX)), Hub.ScreenY);
            Hub.GView1.addView(Hub.Processor, Hub.ScreenX, Hub.ScreenY);

            Hub.GView1.addView(Hub.PView4, (int)(0.5*(Hub.ResX-Hub.ScreenX)), Hub.ScreenY);

            Hub.GView2.setOrientation(LinearLayout.VERTICAL);
            Hub.GView2.removeAllViews();

            // Vertical column: top bar, the row above, bottom bar, filling the whole display.
            Hub.GView2.addView(Hub.PView1, Hub.ResX, (int)(0.5*(Hub.ResY-Hub.ScreenY)));
            Hub.GView2.addView(Hub.GView1, Hub.ResX, Hub.ScreenY);
            Hub.GView2.addView(Hub.PView2, Hub.ResX, (int)(0.5*(Hub.ResY-Hub.ScreenY)));
            setContentView(Hub.GView2, new ViewGroup.LayoutParams(Hub.ResX, Hub.ResY));

            Hub.GView2.requestFocus();

            Hub.GView1.invalidate();
            Hub.PView1.invalidate();
            Hub.PView2.invalidate();
            Hub.PView3.invalidate();
            Hub.PView4.invalidate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The game is paused before saving and is left paused afterwards.
        Hub.PauseGame();

        // Saving is skipped when there is no data holder or Hub.DontSaveData is set; the elapsed
        // time is logged.
        if (Hub.Data != null && !Hub.DontSaveData)
        {
            long tx = System.currentTimeMillis();

            Hub.Data.saveAll();

            Hub.Log("During save elapsed "+(System.currentTimeMillis() - tx)+"ms");
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Sound stops and the processor thread is killed before the network thread and Hub state
        // are torn down.
        if(Hub.Sound != null) Hub.Sound.stopLoopSound();
        if (Hub.Processor != null) Hub.Processor.killThread();

        Hub.killNetThread();
        Hub.DeInit();
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean val = super.onPrepareOptionsMenu(menu);
        // A missing processor or thread counts as not running, so Resume is shown and Pause
        // hidden.
        boolean running = (Hub.Processor != null) && (Hub.Processor.getThread() != null) && !Hub.Processor.getThread().isPaused();

        if (running)
        {
            // Each pair of items is toggled so exactly one of the two is visible; findItem relies
            // on onCreateOptionsMenu having added all seven ids.
            menu.findItem(MENU_PAUSE).setVisible(true);
            menu.findItem(MENU_RESUME).setVisible(false);
        }
        else
        {
            menu.findItem(MENU_RESUME).setVisible(true);
            menu.findItem(MENU_PAUSE).setVisible(false);
        }

        // With no sound manager, the sound-on item is shown.
        if(Hub.Sound != null && !Hub.Sound.isMuted())
        {
            menu.findItem(MENU_RESUME_SOUND).setVisible(false);
            menu.findItem(MENU_PAUSE_SOUND).setVisible(true);
        }
        else
        {
            menu.findItem(MENU_RESUME_SOUND).setVisible(true);
            menu.findItem(MENU_PAUSE_SOUND).setVisible(false);
        }

        // Both scale items are always hidden.
        menu.findItem(MENU_SCALE_OFF).setVisible(false);
        menu.findItem(MENU_SCALE_ON).setVisible(false);

        // Help appears only while the active game is "defgame" or "map".
        if (Hub.Levels != null && (Hub.Levels.getActiveGameName().equals("defgame") || Hub.Levels.getActiveGameName().equals("map")))
            menu.findItem(MENU_HELP).setVisible(true);
        else
            menu.findItem(MENU_HELP).setVisible(false);

        return val;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_PAUSE, 0, "暂停").setIcon(R.drawable.pause);
        menu.add(0, MENU_RESUME, 0, "恢复").setIcon(R.drawable.resume);
        menu.add(0, MENU_PAUSE_SOUND, 0, "声音 关").setIcon(R.drawable.soundoff);
        menu.add(0, MENU_RESUME_SOUND, 0, "声音 开").setIcon(R.drawable.soundon);
        menu.add(0, MENU_SCALE_ON, 0, "音阶 开").setIcon(R.drawable.scale_on);
        menu.add(0, MENU_SCALE_OFF, 0, "音阶 关").setIcon(R.drawable.scale_off);
        menu.add(0, MENU_HELP, 0, "信息").setIcon(R.drawable.help);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Sound toggles save the main data at once so the mute choice persists, then reset Hub's
        // timer.
        switch (item.getItemId())
        {
            case MENU_PAUSE:
                Hub.PauseGame();

                if (Hub.Sound != null) Hub.Sound.pauseLoopSound();
                break;
            case MENU_RESUME:
                Hub.ResumeGame();

                if (Hub.Sound != null) Hub.Sound.resumeLoopSound();
                break;
            case MENU_PAUSE_SOUND:
                if (Hub.Sound != null) Hub.Sound.mute(true);

                if(Hub.Data != null) Hub.Data.saveMain(); //save the option
                Hub.ResetTimer();
                break;
            case MENU_RESUME_SOUND:
                if (Hub.Sound != null) Hub.Sound.mute(false);

                if(Hub.Data != null) Hub.Data.saveMain(); //save the option
                Hub.ResetTimer();
                break;
            case MENU_HELP:
                // The same game check as in onPrepareOptionsMenu guards the help press, which is
                // forwarded to the processor thread.
                if (Hub.Levels != null && (Hub.Levels.getActiveGameName().equals("defgame") || Hub.Levels.getActiveGameName().equals("map")))
                    Hub.Processor.getThread().doMenuPressed(MENU_HELP);
                break;

            default:
                // Unknown ids return false so the framework can handle them.
                result =  false;
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only the sound loop pauses here; the game itself is paused in onStop.
        if(Hub.Sound != null) Hub.Sound.pauseLoopSound(); //pause sound loop
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clearing FadeShown makes the fade show again after returning.
        Hub.FadeShown = false; //show fade on return
        if(Hub.Sound != null) Hub.Sound.resumeLoopSound(); //play loop when user returns
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if(Hub.Sound != null) Hub.Sound.pauseLoopSound(); //pause sound loop - it will resume in onResume
        // Unlike onPause, stopping also pauses the game; onResume restarts only the sound loop.
        Hub.PauseGame();
    }



    /**
     * Each callback first checks that the activity exists and is not finishing, then sets a value
     * through Hub.Levels.setA and launches a box with string 1 and a callback-specific mode.
     */
    public static class BoxCallbacks implements AlertListener
    {
        @Override
        public void onFirstAlert(int alert_class)
        {
            if (Hub.MainContext != null && !Hub.MainContext.isFinishing())
            {
                Hub.Levels.setA(70);
                Utils.launchABox(StringHolder.getString(1), 10);
            }
        }

        @Override
        public void onSecondAlert(int alert_class)
        {
            if (Hub.MainContext != null && !Hub.MainContext.isFinishing())
            {
                Hub.Levels.setA(70);
                Utils.launchABox(StringHolder.getString(1), 1);
            }
        }

        @Override
        public void onThirdAlert(int alert_class)
        {
            if (Hub.MainContext != null && !Hub.MainContext.isFinishing())
            {
                Hub.Levels.setA(65);
                Utils.launchABox(StringHolder.getString(1), 0);
            }
        }

        @Override
        public void onFourthAlert(int alert_class)
        {
            if (Hub.MainContext != null && !Hub.MainContext.isFinishing())
            {
                Hub.Levels.setA(66);
                // Alert class 5553 selects mode 3, any other class mode 2; both pass the class
                // along.
                if (alert_class == 5553)
                    Utils.launchABox(StringHolder.getString(1), 3, alert_class);
                else
                    Utils.launchABox(StringHolder.getString(1), 2, alert_class);
            }
        }
    }

}
