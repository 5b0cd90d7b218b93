/*
 * Hosts the game's drawing surface and its main loop. The view turns Android key and touch
 * callbacks into fixed-size ControlMessage records queued in the nested GameThread. Each frame,
 * that thread swaps the queue under a lock, hands the messages to Hub.Levels, advances the game by
 * a smoothed time step and draws the scene, optionally into a 320x480 back buffer stretched to the
 * screen. Dialog and exit requests arrive at DlgMsgHandler as Handler messages; for dialogs it
 * pauses the thread, builds an AlertDialog and, on a button press, unpauses and queues the chosen
 * code as QUERY_RESULT. State is shared through static Hub fields such as DialogShown, TimeQuantum
 * and ThreadRun, and the thread processes frames only after surfaceCreated starts it and go()
 * enables it.
 */
package alrorio.crlengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import alrorio.crystallight.Gb;
import alrorio.crystallight.Hub;
import alrorio.crystallight.MenuLevel;
import alrorio.crystallight.R;
import alrorio.crystallight.StringHolder;

/**
 * SurfaceView that owns one GameThread for its lifetime, forwards input to it while it is not
 * paused, and raises the modal dialogs that pause and resume it.
 */
public class GameProcessor extends SurfaceView implements SurfaceHolder.Callback 
{
	
	/**
	 * Values for DialogMsgStruct.dialog_type, switched on in DlgMsgHandler; a value not listed
	 * there leaves the builder null, so no dialog is shown.
	 */
	public static final int QUERY_BOX		= 0;
	public static final int MESSAGE_BOX		= 1;
	public static final int QUERY_TEXT_BOX	= 2;
	public static final int QUERY_SYS_BOX	= 3;
	public static final int TERMINATE_BOX	= 4;
	public static final int A_BOX			= 6;
	
	/**
	 * Values of ControlMessage.message. NONE marks a slot that clearNonDlgMessagesSafe has
	 * blanked, and flipMessages drops such slots before the levels see them.
	 */
	public static final int NONE			= 0;
	public static final int KEY_UP			= 1;
	public static final int KEY_DOWN		= 2;
	public static final int TOUCH_UP		= 3;
	public static final int TOUCH_DOWN		= 4;
	public static final int TOUCH_MOVE		= 5;
	public static final int TOUCH_CANCEL	= 6;
	public static final int QUERY_RESULT	= 7;
	public static final int	BUTTON_UP		= 8;
	public static final int	BUTTON_DOWN		= 9;
	public static final int	ACCEL			= 10;
	public static final int	AXIS			= 11;
	public static final int	MENU_PRESSED	= 12;

	
	
	/**
	 * Command codes carried in Message.arg1 and tested one by one in DlgMsgHandler; a message
	 * whose arg1 matches none of them is ignored.
	 */
	public static final int LAUNCH_DIALOG_FROM_DRAW_THREAD = 1000;
	public static final int EXIT_GAME_FROM_DRAW_THREAD = 2000;
	public static final int UPDATE_STRIPES = 2002;
	public static final int A_STATUS = 5000;
	
    /**
     * Sets Hub.ThreadRun before building the thread so its loop can run once started. mAllow is
     * cleared so the loop only idles until go() is called, even after surfaceCreated starts it.
     */
    public GameProcessor(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);

        mHolder = getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
        mHolder.addCallback(this);
        
        Hub.ThreadRun = true;
        mThread = new GameThread(mHolder, Hub.MainContext);
        mThread.mAllow = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    

    /**
     * A Thread can be started once, so on a later surfaceCreated the start call throws
     * IllegalThreadStateException, which is caught here; in that case only mVisible is restored
     * and the running loop resumes drawing.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (mThread!=null) {
        	mThread.mVisible = true;
            try{
                mThread.start();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing mVisible makes the loop skip frames and poll every 100 ms instead of locking a
     * canvas on a destroyed surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mThread!=null) mThread.mVisible = false;
    }
    
    public GameThread getThread()
    {
    	return mThread;
    }

	/**
	 * Lets the loop process frames; until this runs, run() only starts the game and sleeps in 100
	 * ms steps.
	 */
	public void go()
	{
	 	mThread.mAllow = true;
	}
	
	/**
	 * Stops the loop by clearing Hub.ThreadRun, which run() checks once per iteration, then blocks
	 * the caller until the thread ends. An interrupt retries the join; any other exception is
	 * logged and ends the wait. Afterwards mThread is null, so the input callbacks return false
	 * and dialog buttons skip unpause.
	 */
	public void killThread() {
    	if (mThread != null) {
    		Hub.ThreadRun = false;
    	    boolean retry = true;
    	    while (retry) {
    	        try {
    	            mThread.join();
    	            retry = false;
    	        } catch (InterruptedException e) {
    	            // we will try it again and again...
    	        }catch (Exception e) {
    	        	Hub.Log(e);
    	        	retry = false;
    	        }
    	    }
    	    mThread = null;
    	}
    }
	
	/**
	 * Handler created with the no-argument constructor, so it runs on the Looper of the thread
	 * that built this view. That is where the AlertDialogs and view invalidations below take
	 * place, whichever thread posted the Message.
	 */
	public Handler DlgMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == A_STATUS)
			{	
				Hub.initD();
				
			}
			
			// Same save-then-exit order as the Back dialog on the menu level: userExit is marked
			// before saveAll so the saved data records it.
			if (msg.arg1 == EXIT_GAME_FROM_DRAW_THREAD)
			{
				Hub.Data.getMainData().userExit = true;
				Hub.PauseGame();
				Hub.Data.saveAll();
	    		Hub.DialogShown = false;
	    		Hub.ExitGame();
			}
			// Invalidates whichever of the five Hub views exist, so they redraw on the handler's
			// thread; null views are skipped.
			if (msg.arg1 == UPDATE_STRIPES)
			{
				if (Hub.GView1!=null) Hub.GView1.invalidate();
				if (Hub.PView1!=null) Hub.PView1.invalidate();
				if (Hub.PView2!=null) Hub.PView2.invalidate();
				if (Hub.PView3!=null) Hub.PView3.invalidate();
				if (Hub.PView4!=null) Hub.PView4.invalidate();
			}
			if (msg.arg1 == LAUNCH_DIALOG_FROM_DRAW_THREAD)
			{
	    		
				// Only a DialogMsgStruct in msg.obj leads to a dialog; anything else is ignored
				// without pausing the game.
				if (msg.obj!=null)
				{
					if (msg.obj instanceof DialogMsgStruct)
					{
						// The game thread is paused before the dialog is built. Each button
						// handler below unpauses it, so while the dialog is up the loop only draws
						// the dimmed pause frame.
						if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
						{
							Hub.Processor.getThread().pause();
						}
						
						DialogMsgStruct dialogMsgStruct = (DialogMsgStruct) msg.obj;
						AlertDialog.Builder builder = null;
						{
					    	switch (dialogMsgStruct.dialog_type) {
					    	
							// Yes/no query. The positive button queues val1 and the negative
							// button queues val2 as QUERY_RESULT messages with no text (val0 = 0),
							// after unpausing the thread.
							case QUERY_BOX:{
								builder = new AlertDialog.Builder(Hub.MainContext);
								builder.setIcon(R.drawable.alert_dialog_icon);
								builder.setTitle("水晶塔防");
								builder.setMessage(dialogMsgStruct.str1);
				                // Copied into final locals so the anonymous listeners can use them
				                // after dialogMsgStruct goes out of scope.
				                final int yes_code = dialogMsgStruct.val1;
				    			final int no_code = dialogMsgStruct.val2;
				    			builder.setCancelable(false);
				    			builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
				    			
				                    public void onClick(DialogInterface dialog, int i) {

	    								if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
	    								{
	    									Hub.Processor.getThread().unpause();
	    								}

				 						if (Hub.Processor.getThread()!=null) Hub.Processor.getThread().doQueryVal(yes_code, null);
				    					Hub.DialogShown = false;
			    					}
			    				});
			    				builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
			    				
				                    public void onClick(DialogInterface dialog, int i) {
	    								if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
	    								{
	    									Hub.Processor.getThread().unpause();
	    								}
				 						if (Hub.Processor.getThread()!=null) Hub.Processor.getThread().doQueryVal(no_code, null);
				    					Hub.DialogShown = false;
					    				
				    				}
			    				});
			                	}
					    		break;
					    		
					    	// Single-button message box; its button queues val1 as a QUERY_RESULT
					    	// without text.
					    	case MESSAGE_BOX:{
								builder = new AlertDialog.Builder(Hub.MainContext);
								builder.setIcon(R.drawable.alert_dialog_icon);
								builder.setTitle("水晶塔防");
								builder.setMessage(dialogMsgStruct.str1);
				    			builder.setCancelable(false);
				    			final int ok_code = dialogMsgStruct.val1;
				    			builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				    			
				                    public void onClick(DialogInterface dialog, int i) {
	    								if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
	    								{
	    									Hub.Processor.getThread().unpause();
	    								}
				 						if (Hub.Processor.getThread()!=null) Hub.Processor.getThread().doQueryVal(ok_code, null);
				    					Hub.DialogShown = false;
				    				}
			    				});
			    		}
					    		break;
					    		
					    	// Text entry dialog built from the alert_dialog_text_entry layout:
					    	// str1 labels the field, str2 is its starting text, and the positive
					    	// button returns val1 together with the entered text.
					    	case QUERY_TEXT_BOX:{
					    		builder = new AlertDialog.Builder(Hub.MainContext);
					    		LayoutInflater inflater = LayoutInflater.from(Hub.MainContext);
					    		View textEntryView = null;
					    		try {
					    			textEntryView = inflater.inflate(R.layout.alert_dialog_text_entry, null);
					    		}catch (Exception e)
					    		{
					    			e.printStackTrace();
					    		}
					    		TextView tv1 = (TextView)textEntryView.findViewById(R.id.profilename_view);
					    		final EditText e1 = (EditText)textEntryView.findViewById(R.id.profilename_edit);
					    		
					    		// profile names: letters, digits and '_' only, at most 10 characters
					    		e1.setFilters(new InputFilter[] { new InputFilter() {
					    			// Keeps only A-Z, a-z, 0-9 and '_' from the inserted text.
					    			// While the field already holds 10 or more characters, any
					    			// insertion is rejected with "".
					    			public CharSequence filter(CharSequence source, int start, int end, 
					    					Spanned dest, int dstart, int dend) {
					    				if ((dest.toString().length() < 10))
					    				{																														
						    				String str="";
						    				int i=0;
						    				char ch;
						    				while (i<source.length()) {
						    					ch = source.charAt(i);
						    					if (((ch>='A')&&(ch<='Z')) || (ch=='_' ) || ((ch>='a')&&(ch<='z')) || ((ch>='0')&&(ch<='9'))) {
						    						str += ch;
						    					}
						    					i++;
						    				}
						    				// no more than the room left up to 10
						    				int room = 10 - dest.length() + dend - dstart;
						    				// For example, with dest "player12" (8 chars) and a
						    				// plain insert (dstart = dend = 8) of "abc!", str is
						    				// "abc", room is 10 - 8 + 0 = 2, and "ab" is returned.
						    				// Replacing a selection adds its length (dend -
						    				// dstart) back to room.
						    				return (str.length() > room) ? str.substring(0, room) : str;																							
					    				}else {
					    					return "";
					    				}
					    			}
					    		} });

					    		tv1.setText(dialogMsgStruct.str1);
					    		e1.setText(dialogMsgStruct.str2);
					    		builder.setView(textEntryView);


					    		builder.setIcon(R.drawable.alert_dialog_icon);
					    		builder.setTitle("水晶塔防");
					    		builder.setCancelable(false);
					    		final int yes_code = dialogMsgStruct.val1;
				    			final int no_code = dialogMsgStruct.val2;
				    			
					    		// Passing a non-null string makes doQueryVal store it in
					    		// lastQueryVal and queue QUERY_RESULT with val0 = 1, which tells
					    		// the receiver to read getLastQueryValue().
					    		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int i) {
	    								if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
	    								{
	    									Hub.Processor.getThread().unpause();
	    								}
				    					
				 						if (Hub.Processor.getThread()!=null) {
				 							
				 							Hub.Processor.getThread().doQueryVal(yes_code, e1.getText().toString());
				 						}
				    					Hub.DialogShown = false;
			    					}
			    				});
					    		// A cancel button, queuing val2 with no text, is added only when
					    		// but_num is above 1; otherwise the dialog can only be confirmed,
					    		// since it is not cancelable.
					    		if (dialogMsgStruct.but_num>1)
					    		{
				    				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				                    public void onClick(DialogInterface dialog, int i) {
	    								if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
	    								{
	    									Hub.Processor.getThread().unpause();
	    								}
				    					
				 						if (Hub.Processor.getThread()!=null) Hub.Processor.getThread().doQueryVal(no_code, null);
				    					Hub.DialogShown = false;
				    				
				    				}
			    				});
					    		} 
					    	
					    	} break;
					    		
					    	// Same text-entry layout as above, but the single OK button does not
					    	// queue a QUERY_RESULT; the entered text goes straight to
					    	// Hub.Net.sysRequest.
					    	case QUERY_SYS_BOX:{

					    		builder = new AlertDialog.Builder(Hub.MainContext);
					    		LayoutInflater inflater = LayoutInflater.from(Hub.MainContext);
					    		View textEntryView = null;
					    		try {
					    			textEntryView = inflater.inflate(R.layout.alert_dialog_text_entry, null);
					    		}catch (Exception e)
					    		{
					    			e.printStackTrace();
					    		}
					    		TextView tv1 = (TextView)textEntryView.findViewById(R.id.profilename_view);
					    		final EditText e1 = (EditText)textEntryView.findViewById(R.id.profilename_edit);
					    		
					    		// upper-case letters and digits only, at most 16 characters
					    		e1.setFilters(new InputFilter[] { new InputFilter() {
					    			public CharSequence filter(CharSequence source, int start, int end, 
					    					Spanned dest, int dstart, int dend) {
					    				// Lower-case letters are turned to upper case, and A-Z and
					    				// 0-9 are kept while all else is dropped, so "a-b9" is
					    				// inserted as "AB9". Input is accepted while the field
					    				// holds fewer than 16 characters, or when the replaced
					    				// range is exactly 0..16.
					    				if (((dstart==0)&&(dend==16)) || (dest.toString().length() < 16))
					    				
					    				{																														
						    				String str="";
						    				int i=0;
						    				char ch;
						    				while (i<source.length()) {
						    					ch = source.charAt(i);
						    					if ((ch>='a')&&(ch<='z'))
						    					{
						    						str += Character.toUpperCase(ch);
						    					}else
						    					{
						    						if (((ch>='A')&&(ch<='Z')) || ((ch>='0')&&(ch<='9'))) {
						    							str += ch;
						    						}
						    					}
						    					i++;
						    				}
						    				return str;																							
					    				}else {
					    					return "";
					    				}
					    			}
					    		} });

					    		tv1.setText(dialogMsgStruct.str1);
					    		e1.setText(dialogMsgStruct.str2);
					    		builder.setView(textEntryView);


					    		builder.setIcon(R.drawable.alert_dialog_icon);
					    		builder.setTitle("Crystallight Defense");
				    			builder.setCancelable(false);

				    			// Hub.DialogShown is cleared before the network call, so the touch
				    			// and Back handlers treat the dialog as gone even if sysRequest
				    			// takes time.
				    			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				                    public void onClick(DialogInterface dialog, int i) {
	    								if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
	    								{
	    									Hub.Processor.getThread().unpause();
	    								}
				    					Hub.DialogShown = false;
	    								Hub.Net.sysRequest(e1.getText().toString());
					    				
				    				}
			    				});
		    				}
					    	break;
					    	
					    	// Termination notice. With val1 == 0 the data is saved and both the
					    	// game and network threads are stopped while the dialog is being
					    	// built, so its button can only finish the activity. Any other val1
					    	// offers Exit or Retry.
					    	case TERMINATE_BOX:{
							    builder = new AlertDialog.Builder(Hub.MainContext);
							    builder.setIcon(R.drawable.alert_dialog_icon);
							    builder.setTitle("Crystallight Defense");
							    builder.setMessage(dialogMsgStruct.str1);
							    
				    			builder.setCancelable(false);
				    			if (dialogMsgStruct.val1==0)
				    			{
				    				if (Hub.Game!=null) Hub.Data.getMainData().userExit = true;
									Hub.Data.saveAll();

									if ((Hub.Processor!=null))
									{
										Hub.Processor.killThread();
									}
									Hub.killNetThread();

				    				builder.setNeutralButton("Ok",
			    					new DialogInterface.OnClickListener() {
	    		    			
		    		                    public void onClick(DialogInterface dialog, int i) {
											if (Hub.MainContext!=null) Hub.MainContext.finish();
							    			Hub.DialogShown = false;
						    			}
						    		});
				    			}else
				    			{
									// Exit repeats the save and thread shutdown from the val1 == 0
									// case, but only when pressed, then finishes the activity.
									builder.setPositiveButton("Exit",
									new DialogInterface.OnClickListener() {
	    		    			
		    		                    public void onClick(DialogInterface dialog, int i) {
											if (Hub.Game!=null) Hub.Data.getMainData().userExit = true;
			        		                Hub.Data.saveAll();
											if ((Hub.Processor!=null))
											{
												Hub.Processor.killThread();
											}
											Hub.killNetThread();
			    			 

											if (Hub.MainContext!=null) Hub.MainContext.finish();
							    			Hub.DialogShown = false;
						    			}
						    		});
									// Retry resumes the game and sets Hub.Net.SendRequest and
									// Hub.Net.Period, leaving the next attempt to the network
									// code.
									builder.setNegativeButton("Retry",
									new DialogInterface.OnClickListener() {
	    		    			
		    		                    public void onClick(DialogInterface dialog, int i) {
	    								if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
	    								{
	    									Hub.Processor.getThread().unpause();
	    								}
	    								
						    			Hub.Net.SendRequest = true;
	    								Hub.Net.Period = 31.0f;
						    			Hub.DialogShown = false;

						    			}
						    		});
				    			}
					    		
					    	}
					    	break;
					    	
					    	// Outcome dialog selected by val1, with str1 kept for building a link.
					    	// val1 == 10 shows nothing and resumes the game at once, while 0 and 2
					    	// end the session as soon as the dialog is built. Values 1 and 3 offer
					    	// to quit or to go on, and other values reach builder.show() with no
					    	// message or buttons set.
					    	case A_BOX:{
					    		if (dialogMsgStruct.val1==10)
					    		{
				    				if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
				    				{
				    					Hub.Processor.getThread().unpause();
				    				}
									Hub.DialogShown = false;
									msg.obj = null;
									// Returning here skips builder.show(); msg.obj is cleared
									// first because the shared reset at the end is bypassed.
									return;
					    		}
					    		else
					    		{
							    	builder = new AlertDialog.Builder(Hub.MainContext);
							    	
					    			builder.setIcon(R.drawable.alert_dialog_icon);
					    			builder.setTitle("水晶塔防");
				    				builder.setCancelable(false);
			
					    			
					    			final String p = dialogMsgStruct.str1;
				    			
				    				// The session is saved and both threads stopped here, before
				    				// the dialog appears. The only button then opens a link and
				    				// finishes the activity.
				    				if (dialogMsgStruct.val1==0)
				    				{
				    					builder.setMessage(StringHolder.getString(9));
						    			if (Hub.Game!=null) Hub.Data.getMainData().userExit = true;
				        		        Hub.Data.saveAll();
				    					if ((Hub.Processor!=null))
				    					{
				    						Hub.Processor.killThread();
				    					}
				    					Hub.killNetThread();
			
					    				builder.setNeutralButton(StringHolder.getString(10),
				    					new DialogInterface.OnClickListener() {
			    		    			
				    		                    // The VIEW intent uses StringHolder.getString(11)
				    		                    // followed by str1 as its URI. Any exception from
				    		                    // parsing or starting it is swallowed, so the
				    		                    // activity is finished either way.
				    		                    public void onClick(DialogInterface dialog, int i) {
				    					    		Hub.DialogShown = false;
										    			try{
											    				String fmsg = "";
											    				fmsg = StringHolder.getString(11) + p ;
			
								    						Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(fmsg));				    					
						    			                    Hub.MainContext.startActivity(myIntent);
						    			                } catch(Exception e){
			
						    			                }
			
				    		    						if (Hub.MainContext!=null) Hub.MainContext.finish();
							    					}
							    				});
				    				}
				    				// The positive button saves, stops both threads and finishes.
				    				// The negative button resumes play instead.
				    				if (dialogMsgStruct.val1==1)
					    			{
				    					builder.setMessage(StringHolder.getString(12));
				    					builder.setPositiveButton(StringHolder.getString(13),
				    					new DialogInterface.OnClickListener() {
			    		    			
				    		                    public void onClick(DialogInterface dialog, int i) {
				    					if (Hub.Game!=null) Hub.Data.getMainData().userExit = true;
				        		               Hub.Data.saveAll();
				    							if ((Hub.Processor!=null))
				    							{
				    								Hub.Processor.killThread();
				    							}
				    							Hub.killNetThread();
			
				    							if (Hub.MainContext!=null) Hub.MainContext.finish();
								    			Hub.DialogShown = false;
													}
												});
					    			    		
					    		    			builder.setNegativeButton(StringHolder.getString(14),
					    						new DialogInterface.OnClickListener() {
					    		    			
					    		                    // Continuing resets Hub.Acount to 0 and passes the
					    		                    // constant below to Hub.Levels.turn, if the level
					    		                    // set exists.
					    		                    public void onClick(DialogInterface dialog, int i) {
				    								if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
				    								{
				    									Hub.Processor.getThread().unpause();
				    								}
											    	Hub.Acount = 0;
											    	if (Hub.Levels!=null) Hub.Levels.turn(-4.5f);
							    			Hub.DialogShown = false;
									    			}
									    		});
							    			}
				    				// Same flow as val1 == 0 with a different message string: shut
				    				// down at once, then open the link.
				    				if (dialogMsgStruct.val1==2)
				    				{
				    					builder.setMessage(StringHolder.getString(15));
				    					if (Hub.Game!=null) Hub.Data.getMainData().userExit = true;
				        		        Hub.Data.saveAll();
				    					if ((Hub.Processor!=null))
				    					{
				    						Hub.Processor.killThread();
				    					}
				    					Hub.killNetThread();
			
					    				builder.setNeutralButton(StringHolder.getString(10),
				    					new DialogInterface.OnClickListener() {
			    		    			
				    		                    public void onClick(DialogInterface dialog, int i) {
				    					    		Hub.DialogShown = false;
										    			try{
											    				String fmsg = "";
											    				fmsg = StringHolder.getString(11) + p ;
			
								    						Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(fmsg));				    					
						    			                    Hub.MainContext.startActivity(myIntent);
						    			                } catch(Exception e){
			
						    			                }
			
				    		    						if (Hub.MainContext!=null) Hub.MainContext.finish();
							    					}
							    				});
				    			}
				    				// Same flow as val1 == 1 with a different message string and a
				    				// different value passed to Hub.Levels.turn on continue.
				    				if (dialogMsgStruct.val1==3)
					    			{
				    					builder.setMessage(StringHolder.getString(16));
				    					builder.setPositiveButton(StringHolder.getString(13),
				    					new DialogInterface.OnClickListener() {
			    		    			
				    		                    public void onClick(DialogInterface dialog, int i) {
				    					if (Hub.Game!=null) Hub.Data.getMainData().userExit = true;
				        		               Hub.Data.saveAll();
				    							if ((Hub.Processor!=null))
				    							{
				    								Hub.Processor.killThread();
				    							}
				    							Hub.killNetThread();
			
				    							if (Hub.MainContext!=null) Hub.MainContext.finish();
								    			Hub.DialogShown = false;
													}
												});
					    			    		
					    		    			builder.setNegativeButton(StringHolder.getString(14),
					    						new DialogInterface.OnClickListener() {
					    		    			
					    		                    public void onClick(DialogInterface dialog, int i) {
				    								if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
				    								{
				    									Hub.Processor.getThread().unpause();
				    								}

											    	Hub.Acount = 0;
											    	if (Hub.Levels!=null) Hub.Levels.turn(-3.9f);
							    			Hub.DialogShown = false;
									    			}
									    		});
							    			}
					    		}
				    		}
				    		break;
				    		
				    		default:
				    			break;
					    	}
					    	// DialogShown is set just before showing. It stays true until a button
					    	// handler clears it, or Back clears it in onKeyUp, and while it is set
					    	// touch input is dropped.
					    	if (builder!=null) 
						    {
					    		Hub.DialogShown = true;
					    		builder.show();
						    }
						}
						// Clearing obj drops this handler's reference to the request once its
						// dialog has been built.
						msg.obj = null;
					}
				}
			}
		}
	};

	private GameThread mThread = null;
	
    private SurfaceHolder mHolder = null;
    
    /**
     * One queued input event. message holds a kind constant. For keys, val1 is the key code and
     * val2 the modifier bits; for touches, val1 and val2 are the scaled x and y. For QUERY_RESULT,
     * val1 is the button code and val0 is 1 when text is waiting in getLastQueryValue().
     */
    public static class ControlMessage 
    {
    	public int message = 0;
    	public int val0 = 0;
    	public int val1 = 0;
    	public int val2 = 0;
    }
    
    /**
     * Request for a dialog, sent as msg.obj with arg1 = LAUNCH_DIALOG_FROM_DRAW_THREAD. str1 is
     * the message or field label and str2 the starting text of a text field. val1 and val2 are
     * button result codes, or a case selector for TERMINATE_BOX and A_BOX, and but_num is read
     * only by QUERY_TEXT_BOX.
     */
    public static class DialogMsgStruct 
    {
    	public String str1 = "";
    	public String str2 = "";
    	public int val1 = 0;
    	public int val2 = 0;
    	public int but_num = 0;
    	public int dialog_type = QUERY_BOX;
    }
    
  	/**
  	 * Each key-down sleeps 10 ms on the calling thread before it is handled, which spaces out
  	 * repeated events.
  	 */
  	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
  		
	    	try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			};
	    	// Only the very first key-down of this view's life is checked: if it is D-pad center,
	    	// Hub.EmergencyStart is raised until that key comes up.
	    	if (firstPress) {
	    		firstPress = false;
	    		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
	    			Hub.EmergencyStart = true;
	    		}
	    	}
  		
  		// CALL is left to the system. MENU and BACK are consumed here because they act on key-up
  		// in onKeyUp.
  		if (keyCode == KeyEvent.KEYCODE_CALL) return false;
  		if (keyCode == KeyEvent.KEYCODE_MENU) return true;
  		if (keyCode == KeyEvent.KEYCODE_BACK) return true;
  		
  		// Volume keys are consumed in every case so the system volume does not change. The game
  		// thread gets them only while running, and adjusts its own volume in run().
  		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode==KeyEvent.KEYCODE_VOLUME_UP))
  		{
  			if ((mThread!=null)&&(!mThread.isPaused()))
  			{
  				mThread.doKeyDown(keyCode, msg);
  			}
  			return true;
  		}
  		if (mThread == null) return false;
  		// While paused, other keys are reported as unhandled so the system can process them.
  		if ((mThread!=null)&&(mThread.isPaused())) return false;
  		if ((mThread!=null)&&(!mThread.isPaused()))
  			return mThread.doKeyDown(keyCode, msg);
		return true;
		
	}
  	
  	private boolean firstPress = true;
  	
  	/**
  	 * Mirrors onKeyDown: the same 10 ms sleep, then MENU, BACK and the volume keys are handled
  	 * before the rest is forwarded to doKeyUp.
  	 */
  	@Override
  	public boolean onKeyUp(int keyCode, KeyEvent msg) {
  		
	    	try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}; 
	    	
	    	
	    	if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
	    		Hub.EmergencyStart = false;
	    	}
  		
  		// Menu acts on key-up, matching the key-down handler, which only consumes it.
  		if (keyCode == KeyEvent.KEYCODE_MENU) {
  			
  			Hub.MainContext.openOptionsMenu();
  			return true;
  		}
  		
  		if (keyCode == KeyEvent.KEYCODE_CALL) return false;
  		
  		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode==KeyEvent.KEYCODE_VOLUME_UP))
  		{
  			if ((mThread!=null)&&(!mThread.isPaused()))
  			{
  				mThread.doKeyUp(keyCode, msg);
  			}
  			return true;
  		}
  		if (mThread == null) return false;
  		// Back resolves in order: first an open dialog or fade, then the pause state, and only
  		// then the exit dialogs.
  		if (keyCode == KeyEvent.KEYCODE_BACK)
  		{
  			{
  				// This only clears the DialogShown flag and does not dismiss any dialog on screen.
  				if ((Hub.DialogShown)||(Hub.FadeShown)) 
  				{
  					Hub.DialogShown = false;
  					return true;
  				}
  				// Back while paused resumes play and the looping sound instead of asking about
  				// exit.
  				if ((mThread!=null)&&(mThread.isPaused())) 
  				{
  					Hub.ResumeGame();
  					if (Hub.Sound!=null) Hub.Sound.resumeLoopSound();
  					return true;
  				}
  				if ((!Hub.DialogShown)&&(!Hub.FadeShown)&&(mThread!=null)&&(!mThread.isPaused())) 
  				{
  					if (Hub.MainContext==null) return true;

  		    		// On the menu level, Back asks whether to quit. In another level, it offers
  		    		// back to menu, save and exit, or cancel. That needs the menu level to exist
  		    		// and the active name to be neither "loading" nor empty.
  		    		if (Hub.Levels.getActiveGameName().equals("menu"))
  		    		{
			    		// Pausing first keeps the game frozen behind the dialog; each button
			    		// either exits or unpauses.
			    		if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
			    		{
			    			Hub.Processor.getThread().pause();
			    		}
			    		
	  		    		AlertDialog.Builder builder = new AlertDialog.Builder(Hub.MainContext);
	  		    		builder.setIcon(R.drawable.saveandexit);
	  		    		builder.setTitle("退出应用程序");
	  		    		builder.setMessage("退出应用程序?");
	  		    		builder.setCancelable(false);
	  		    		// userExit is set before PauseGame and saveAll so the saved state records
	  		    		// a user exit.
	  		    		builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
	  		    			public void onClick(DialogInterface dialog, int which) {
	  		    				Hub.Data.getMainData().userExit = true;
	  		    				Hub.PauseGame();
	  		    				Hub.Data.saveAll();
	  		    				Hub.DialogShown = false;
	  		    				Hub.ExitGame();
	  		    			}
	  		    		});

	  		    		builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
	  		    			public void onClick(DialogInterface dialog, int which) {
	  		    				if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
	  		    				{
	  		    					Hub.Processor.getThread().unpause();
	  		    				}
	  		    				Hub.DialogShown = false;
	  		    			}
	  		    		});

	  		    		Hub.DialogShown = true;
	  		    		builder.show();
  		    		}else if ((Hub.Levels.get("menu")!=null)&&(!Hub.Levels.getActiveGameName().equals("loading"))&&(Hub.Levels.getActiveGameName().length()!=0))
  		    		{
			    		// Offered only when the menu level exists and the active level name is
			    		// neither "loading" nor empty; otherwise Back does nothing beyond being
			    		// consumed.
			    		if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
			    		{
			    			Hub.Processor.getThread().pause();
			    		}

	  					AlertDialog.Builder builder = new AlertDialog.Builder(Hub.MainContext);
	  			    		builder.setIcon(R.drawable.saveandexit);
		  			    	builder.setTitle("退出应用程序");

		  			    	builder.setCancelable(false);
		  			    	// Positive button: resumes the thread, saves with userExit true, stops
		  			    	// the loop sound, resets the menu page and starts the "menu" level.
		  			    	builder.setPositiveButton("返回主菜单", new DialogInterface.OnClickListener() {
		  			      		public void onClick(DialogInterface dialog, int which) {
			  			      		if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
			  			      		{
			  			      			Hub.Processor.getThread().unpause();
			  			      		}
			  			      		Hub.DialogShown = false;
			  			      		Hub.Data.getMainData().userExit = true;
			  			      		Hub.Data.saveAll();
				  			      	Hub.Sound.stopLoopSound();
				  					if (Hub.Levels.get("menu")!=null)
				  					{
				  						((MenuLevel)Hub.Levels.get("menu")).resetPageNo();
					  		    			Hub.Game.startGameLevel("menu");
				  					}
			  			      	}
			  			      });
		  					
		  			    	// Neutral button: saves with userExit false, unlike the other exits
		  			    	// here, then pauses and exits the game.
		  			    	builder.setNeutralButton("保存并退出", new DialogInterface.OnClickListener() {
		  			      		public void onClick(DialogInterface dialog, int which) {
			  			      		Hub.DialogShown = false;
		    						if (Hub.Data!=null)
		    						{
		    							Hub.Data.getMainData().userExit = false;
			        		        	Hub.PauseGame();
				    		        	Hub.Data.saveAll();
				    					
				    		        	Hub.ExitGame();
		    						}
					    			
			  			      	}
			  			      });
			     
		  		            // Negative button: closes the dialog and resumes the game.
		  		            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		  	  			      		public void onClick(DialogInterface dialog, int which) {
		  	  			      			if ((Hub.Processor!=null)&&(Hub.Processor.getThread()!=null))
		  	  			      			{
		  	  			      				Hub.Processor.getThread().unpause();
		  	  			      			}
		  	  			      			Hub.DialogShown = false;
		  	  			      		}
  					});
  			 
  			    	Hub.DialogShown = true;
  			    	builder.show();
		    		}
  		    		    			    		
  		        }
  				return true;
  			}
  		}
  		return mThread.doKeyUp(keyCode, msg);
    }
  	
  	/**
  	 * The sleep of Hub.TouchSleepInterval on the calling thread throttles the stream of move
  	 * events reaching the queue.
  	 */
  	@Override
  	public boolean onTouchEvent(MotionEvent event) {
  		try {
			Thread.sleep(Hub.TouchSleepInterval);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
  		// Touches are dropped while the orientation screen, a fade or a dialog is showing, or
  		// while the thread is paused, so taps meant for those never reach the levels.
  		if ((Hub.Orientation)||(Hub.FadeShown)||(Hub.DialogShown)||((mThread!=null)&&(mThread.isPaused()))) return false;
		if (mThread==null) return false;

		return mThread.doTouchEvent(event);
    }

    /**
     * The loop renders only while mVisible is true, so it idles while the window lacks focus, for
     * example behind a dialog or another activity.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    	
    	super.onWindowFocusChanged(hasWindowFocus);
    	if (mThread != null) {
    		if (!hasWindowFocus)
    			mThread.mVisible = false;
    		else
    			mThread.mVisible = true;
    	}
    }
    
    /**
     * Game loop thread. The UI thread writes input into mMessages under msgLock, and each frame
     * the loop copies them into mTmpMessages, clears the queue, and processes the copy outside the
     * lock. pause() and unpause() switch mMode between STATE_RUNNING and STATE_PAUSE, and in
     * STATE_PAUSE only a dimmed frame is drawn.
     */
    public static class GameThread extends Thread 
    {
        /**
         * Zero until run() sets STATE_RUNNING. pause() changes the mode only from STATE_RUNNING,
         * so pausing before run() starts has no effect on the mode.
         */
        private int mMode = 0;
        /**
         * Set by surfaceCreated and onWindowFocusChanged, cleared by surfaceDestroyed and focus
         * loss. Frames run only while both this and mAllow are true.
         */
        private boolean mVisible = false;
        private boolean mAllow = false;
        public boolean bRot = false;

        private SurfaceHolder mSurfaceHolder = null;
        /**
         * msgLock guards the message queue, its counter, m_keys writes and lastQueryVal. pauseLock
         * serialises mode changes, while isPaused reads mMode without a lock.
         */
        private Lock msgLock = new ReentrantLock();
        private Lock pauseLock = new ReentrantLock();

        /**
         * Double buffer, each holding 100 preallocated ControlMessages that are reused rather than
         * allocated per event. Only the first mMessageIterator (or mTmpMessageIterator) entries
         * are valid.
         */
        private ControlMessage[] mMessages = null;
        private ControlMessage[] mTmpMessages = null;
    	
        private int mMessageIterator = 0;
        private int mTmpMessageIterator = 0;
        
        private Sprite mPauseSprite = null;
        private Sprite mOrientSprite = null;
        private Sprite mSndBgSprite = null;
        private Sprite mSndOn = null;
        private Sprite mSndOff = null;
        private Sprite mSndProgress = null;
        /**
         * Back buffer used when Hub.ScaleOn is set. The scene is drawn at 320x480 (rtsrc) into
         * canvasBitmap and then stretched to rtdst, which is reset to the screen size each frame.
         */
        public Bitmap canvasBitmap = null;
        public android.graphics.Canvas bmpCanvas = null;
        public android.graphics.Paint bmpPaint = null;
        public Rect rtsrc = new Rect(0, 0, 320, 480);
        public Rect rtdst = null;
        
        /**
         * Seconds during which doKeyDown, doKeyUp, doMenuPressed and doTouchEvent refuse input.
         * run() reduces it by each time step down to 0.
         */
        private float mNoMsgDelay = 0.0F;
        /**
         * Countdown in seconds to the next network test request, used only when Hub.DoNetworkTests
         * is set.
         */
        private float mTestDelay = 0.0F;
        // timing thing
        private long _prev = 0;

        private int framesDrawed = 0;
        private float _quants   = 0.0f;

        /**
         * Fixed-capacity buffers for the debug line. Arrays.copyOf pads the prefixes ("fps: ",
         * "|L", "|mem: ", " from ") with '\0' to their lengths, and digits are written after the
         * prefix each second.
         */
        private char[] fps_str = Arrays.copyOf(new char[] {'f','p','s',':',' '}, 17);
        private char[] lev_str = Arrays.copyOf(new char[] {'|','L'}, 26);
        private char[] mem_str = Arrays.copyOf(new char[] {'|','m','e','m', ':',' '}, 18);
        private char[] tot_mem_str = Arrays.copyOf(new char[] {' ','f','r','o','m',' '}, 18);
        private char[] str_tmp = new char[20];
        private char[] str_tmp2 = new char[20];
        /**
         * Assembled debug text; str_out_len says how many chars are valid and is kept between the
         * once-per-second rebuilds.
         */
        private char[] str_out = new char[200];
        private int str_out_len = 0;
        
        /**
         * Pressed state for key codes 0..0x80, set and cleared in doKeyDown and doKeyUp.
         */
        private boolean[] m_keys;
        
        private Rect mSoundVolumeClipRect = new Rect();
        
        /**
         * Text from the last text-entry dialog confirm, read through getLastQueryValue when a
         * QUERY_RESULT has val0 == 1.
         */
        private String lastQueryVal = "";
        /**
         * Must run while Hub.ScaleOn is set before frames are drawn, since the scaled paths in
         * run() draw into bmpCanvas and rtdst. The bitmap uses RGB_565 with bitmap filtering for
         * the stretch.
         */
        public void initBackBuffer()
        {
        	if (Hub.ScaleOn)
        	{
        		canvasBitmap = android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.RGB_565);
        		bmpCanvas = new android.graphics.Canvas(canvasBitmap);
        		rtdst = new Rect(0, 0, 0, 0);
    			bmpPaint = new android.graphics.Paint();
    			bmpPaint.setFilterBitmap(true);
        	}
        }
        
        /**
         * Caller must hold msgLock. Once 100 messages are waiting, further ones are silently
         * dropped until the loop flips the queue.
         */
        private void addMessage(int pMessage, int pVal1, int pVal2, int pVal0)
        {
         	if (mMessageIterator<=mMessages.length-1)
        	{
         		mMessages[mMessageIterator].message = pMessage;
         		mMessages[mMessageIterator].val1 = pVal1;
         		mMessages[mMessageIterator].val2 = pVal2;
         		mMessages[mMessageIterator].val0 = pVal0;
         		mMessageIterator++;
        	}
        }

        /**
         * Resets only the counter; the slot objects stay and are overwritten by later addMessage
         * calls.
         */
        private void clearMessages()
        {
         	mMessageIterator = 0;
        }

        private void clearTmpMessages()
        {
         	mTmpMessageIterator = 0;
        }
        
        /**
         * Bit flags packed into val2 of key messages; for example Alt with Shift gives 1 | 2 = 3.
         */
        public static final int ALT_PRESSED    = 1,
        						 SHIFT_PRESSED  = 2,
        						 SYM_PRESSED    = 4;
        
        /**
         * Records the key as held and queues KEY_DOWN with the modifier bits. Codes outside
         * 0..0x80 and all keys during mNoMsgDelay return false, so the caller reports them
         * unhandled.
         */
        public boolean doKeyDown(int keyCode, KeyEvent event)
        {        	
            if (mNoMsgDelay > 0.0f) return false;
        	if ((keyCode>=0)&&(keyCode<=0x80))
        	{
            	msgLock.lock();
            	try
            	{
            		m_keys[keyCode] = true;

            		int x = 0;
        			if (event.isAltPressed())
        				x |= ALT_PRESSED;
        			if (event.isShiftPressed())
        				x |= SHIFT_PRESSED;
        			if (event.isSymPressed())
        				x |= SYM_PRESSED;
            		addMessage(KEY_DOWN, keyCode, x, 0);
            	}
            	finally
            	{
            		msgLock.unlock();
            	}
            	return true;
        	}
        	else
        		return false;
        }
        
        /**
         * Queues MENU_PRESSED with val in val1, under the same range and delay rules as doKeyDown.
         */
        public boolean doMenuPressed(int val)
        {
            if (mNoMsgDelay > 0.0f) return false;
        	if ((val>=0)&&(val<=0x80))
        	{
            	msgLock.lock();
            	try
            	{
            		addMessage(MENU_PRESSED, val, 0, 0);
            	}
            	finally
            	{
            		msgLock.unlock();
            	}
            	return true;
        	}
        	else
        		return false;
        }
        
        /**
         * Called from dialog buttons on the handler's thread. Unlike the input methods, it ignores
         * mNoMsgDelay, so dialog results are queued even right after clearNonDlgMessagesSafe.
         */
        public void doQueryVal(int val, String querystring)
        {
        	
        	msgLock.lock();
        	try
        	{
        		
        		if (querystring != null) {
        			lastQueryVal = querystring;
        			
        			addMessage(QUERY_RESULT, val, 0, 1);
        		}
        		else
        		{
        			addMessage(QUERY_RESULT, val, 0, 0);
        		}
        	}
        	finally
        	{
        		msgLock.unlock();
        	}
        }
        
        /**
         * Reads under msgLock so it never overlaps a doQueryVal write from the dialog thread.
         */
        public String getLastQueryValue() {
        	msgLock.lock();
        	try
        	{
            	return lastQueryVal;
        	}
        	finally
        	{
        		msgLock.unlock();
        	}
        }
        
        /**
         * Same as doKeyDown, but it clears the key's held state and queues KEY_UP.
         */
        public boolean doKeyUp(int keyCode, KeyEvent event)
        {
            if (mNoMsgDelay > 0.0f) return false;
        	if ((keyCode>=0)&&(keyCode<=0x80))
        	{
            	msgLock.lock();
            	try
            	{
            		m_keys[keyCode] = false;
            		int x = 0;
        			if (event.isAltPressed())
        				x |= ALT_PRESSED;
        			if (event.isShiftPressed())
        				x |= SHIFT_PRESSED;
        			if (event.isSymPressed())
        				x |= SYM_PRESSED;
        			addMessage(KEY_UP, keyCode, x, 0);
            	}
            	finally
            	{
            		msgLock.unlock();
            	}
            	return true;
        	}
        	else
        		return false;
        }
        
        /**
         * Queues one message per MotionEvent. Returns false only during mNoMsgDelay; otherwise it
         * returns true even for actions it does not map.
         */
        public boolean doTouchEvent(MotionEvent event)
        {
            if (mNoMsgDelay > 0.0f) return false;
	    	
        	msgLock.lock();
        	try
        	{
	    		int action = event.getAction();

	    		int mtype = 0;
	    		switch (action) {
	    			case MotionEvent.ACTION_DOWN:
	    				mtype = TOUCH_DOWN;
	    		    break; 
	    		             
	    		case MotionEvent.ACTION_UP:
	    			mtype = TOUCH_UP;
	    		             break; 

	    		case MotionEvent.ACTION_MOVE:
	    			mtype = TOUCH_MOVE;
	    		             break; 

	    		case MotionEvent.ACTION_CANCEL:
	    			mtype = TOUCH_CANCEL;
	    		             break; 
	    		// Actions not listed, such as multi-touch pointer events, leave mtype at 0 (NONE).
	    		// The message is still stored but flipMessages discards it.
	    		default:
	    		 }
	    		
	    		// Screen coordinates are divided by Hub.TouchRatioX and Hub.TouchRatioY to reach
	    		// the levels' coordinate space; for example x = 480 with a ratio of 1.5 gives 320.
	    		// The cast truncates toward zero.
	    		addMessage(mtype, (int)(event.getX() / Hub.TouchRatioX), (int)(event.getY() / Hub.TouchRatioY), 0);
        	}
        	finally{
        		msgLock.unlock();
        	}
	    	
			return true;
        }

        /**
         * Timers and callbacks in Hub.CallManager advance before the levels, both by the same
         * smoothed quantum.
         */
        private void doProcess()
        {
        	Hub.CallManager.process(Hub.TimeQuantum);
            Hub.Levels.process(Hub.TimeQuantum);
        }
        
        /**
         * Reads without msgLock; out-of-range codes report false instead of indexing past m_keys.
         */
        public boolean getKeyStatus(int i)
        {
        	if ((i>=0)&&(i<=0x80))
        		return m_keys[i];
        	else
        		return false;
        } 
        
        /**
         * Advances the four volume-overlay sprites by the interval, which drives their color
         * changes.
         */
        private void doProcessSoundVolume(float interval)
        {
        	if (mSndBgSprite == null)
        		return;
        	mSndBgSprite.processBase(interval);
        	mSndOff.processBase(interval);
        	mSndOn.processBase(interval);
        	mSndProgress.processBase(interval);
        }
        
        /**
         * Advances the overlay every frame but draws it only while the background sprite's color
         * is active; setupGraphicsForSoundVolume resets that color state on each volume change.
         */
        private void doDrawSoundVolume(Canvas canvas)
        {
        	if (mSndBgSprite == null)
        		return;
        	doProcessSoundVolume(Hub.TimeQuantum);
        	if (mSndBgSprite.isColorActive())
        	{
	        	mSndBgSprite.draw(canvas);
	        	mSndOff.draw(canvas);
	        	mSndOn.draw(canvas);
        		mSndProgress.draw(canvas);
        	}
        }
        
        /**
         * Draws the levels and counts the frame. With Hub.ShowInfo set, it rebuilds the debug line
         * at most once per 1000 ms of Hub.CurTime and draws the last built line every frame, and
         * the volume overlay is drawn last so it sits on top.
         */
        private void doDraw(android.graphics.Canvas canvas)
        {
        	if ((canvas==null)||(Hub.Levels==null)) return;
        	Hub.Levels.draw(canvas);
            framesDrawed++;
            if (Hub.ShowInfo) {
                
                // fps100 is frames per second times 100. For example, 60 frames over 1000 ms gives
                // 60/1000*100000 = 6000, shown as "60.00".
                if ((Hub.CurTime - _prev) >= 1000) {
                    
                    // fps100 is frames per second times 100. For example, 60 frames over 1000 ms
                    // gives 60/1000*100000 = 6000, shown as "60.00".
                    float fps100 = Hub.TimeQuantum > 0 ? (float)framesDrawed/(Hub.CurTime - _prev)*100000.0f : 0;
 
                    // The returned value is used as the count of digit chars written to str_tmp.
                    int containts_len = Utils.IntConv((int)fps100, str_tmp, 0);

                    int fps_len;
                    // The last two digits become the decimals. For 6000, containts_len is 4, so
                    // order is 2: "60" goes to positions 5-6, '.' to 7 and "00" to 8-9, and
                    // fps_len is 4 + 6 = 10, giving "fps: 60.00". Fewer than three digits shows
                    // "fps: 0".
                    if (containts_len >= 3 ) {

                    	int offset = 5, order = containts_len - 2, j = 0;

                    	for (int i=offset; i<offset + order; i++ ) {
                    			fps_str[i] = str_tmp[j++];
                    	}
                    	
                    	int o1 = offset + order;
                    	
                    	fps_str[o1  ] = '.';
                    	fps_str[o1+1] = str_tmp[j  ];
                    	fps_str[o1+2] = str_tmp[j+1];
                    	
                    	fps_len = containts_len + 5 + 1;
                    }else {
                    	
                    	fps_str[5] = '0';
                    	fps_len = 6;
                    	
                    }

                    // Builds "|L", the profile level, '/', the first char of the converted 0, '|',
                    // 'R' or 'H' from userExit, '|', then the score digits.
                    int level_len = Utils.IntConv(Hub.Data.getProfileData().level, str_tmp, 0);
                    Utils.IntConv(0, str_tmp2, 0);
                    for (int i=2; i<2+level_len; i++ ) {
                        	lev_str[i] = str_tmp[i-2];
                    }
                     
                    lev_str[2+level_len  ] = '/';
                    lev_str[2+level_len+1] = str_tmp2[0];
                    lev_str[2+level_len+2] = '|';
                    if (Hub.Data.getMainData().userExit) lev_str[2+level_len+3] = 'R';
                    else
                    	lev_str[2+level_len+3] = 'H';
                    lev_str[2+level_len+3+1] = '|';
                    int score = 0;
                    // Sums the profile's scores of the campaign levels.
                    for (int i=0; i<Gb.CAMP_LEVELS_NUM; i++)
                    	 score += Hub.Data.getProfileData().score[i];
                    containts_len = Utils.IntConv(score, str_tmp, 0);
                    for (int i=0; i<containts_len; i++) lev_str[2+level_len+4+i+1]  = str_tmp[i];

                    // Equals level digits + score digits + 7. For level 3 and score 1500 the text
                    // is "|L3/0|R|1500", 1 + 4 + 7 = 12 chars.
                    int str_len = ((2+level_len)+1)+1+1+1+containts_len+1;
                    
                    
                    // Free and total heap in bytes, cast to int, follow the "|mem: " and " from "
                    // prefixes.
                    containts_len = Utils.IntConv((int)Runtime.getRuntime().freeMemory(), str_tmp, 0);                                        
                    for (int i=6; i<0+6+containts_len; i++)
                    	mem_str[i] = str_tmp[i-6];

                    int mem_len = 6+containts_len;
                    
                    
                    containts_len = Utils.IntConv((int)Runtime.getRuntime().totalMemory(), str_tmp, 0);                                        
                    for (int i=6; i<0+6+containts_len; i++)
                    	tot_mem_str[i] = str_tmp[i-6];

                    int tot_mem_len = 6+containts_len;
                    
                    // The four parts are concatenated into str_out, which holds 200 chars.
                    for (int i = 0; i < fps_len; i++)
                    {
                    	str_out[i] = fps_str[i];
                    }
                    
                    int current_length = fps_len;
                    
                    for (int i = 0; i < str_len; i++)
                    {
                    	str_out[i+current_length] = lev_str[i];
                    }
                    current_length += str_len;
                    
                    for (int i=0; i<mem_len;i++)
                    	str_out[current_length+i] = mem_str[i]; 
                    current_length += mem_len;
                    
                    for (int i=0; i<tot_mem_len;i++)
                    	str_out[current_length+i] = tot_mem_str[i]; 
                    current_length += tot_mem_len;
                    
                    str_out_len = current_length;
                    
                    _prev = Hub.CurTime;
                    
                    framesDrawed = 0;
                }
                
                _quants += Hub.TimeQuantum;
                // Half-transparent black band over the top 12 pixels of the 320-wide frame, with
                // green text centred at x = 160 on baseline 10.
                mDbgPaint.setColor(Color.argb(128, 0, 0, 0));
		     	mDbgPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, 320, 12, mDbgPaint);
                mDbgPaint.setColor(0xff00ff00);
                mDbgPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(str_out, 0, str_out_len, 160, 10, mDbgPaint);
            }
            doDrawSoundVolume(canvas);
        }

        private Paint mDbgPaint;
        
        /**
         * Preallocates both 100-slot message buffers and the key table, clears Hub.DialogShown,
         * and loads the pause, orientation and volume-overlay sprites. Positions are in the
         * 320x480 logical frame.
         */
        public GameThread(SurfaceHolder surfaceHolder, Context cntxt) 
        {
        	mTmpMessages = new ControlMessage[100];
        	mMessages = new ControlMessage[100];
        	for (int i=0; i<100; i++)
        	{
        		mTmpMessages[i] = new ControlMessage();
        		mMessages[i] = new ControlMessage();
        	}
        	
            mSurfaceHolder = surfaceHolder;
            
	        // 0x80 + 1 = 129 entries so that key code 0x80 itself is a valid index.
	        m_keys = new boolean[0x80+1];
	        
	        for (int i = 0; i<m_keys.length; i++)
	        {
	        	m_keys[i] = false;
	        }
	        
	        Hub.DialogShown = false;
            mDbgPaint = new Paint();
            mDbgPaint.setSubpixelText(true);
            mDbgPaint.setAntiAlias(true);            
            mDbgPaint.setStrokeWidth(5);
            mDbgPaint.setStrokeCap(Paint.Cap.ROUND);            
            mDbgPaint.setTextSize(10);
            mDbgPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            mDbgPaint.setColor(0xff00ff00);
            mPauseSprite = new Sprite("pause", "img/common/pause.png");
            mOrientSprite = new Sprite("pause", "img/common/orient.png");
            mOrientSprite.setPos(167, 81);
            // Centres the pause image in 320x480; for a 100x40 bitmap, that gives (110, 220).
            mPauseSprite.setPos((320 - mPauseSprite.getBitmap().getWidth()) / 2, (480 - mPauseSprite.getBitmap().getHeight()) / 2);
            mSndBgSprite = new Sprite("snd_bg", "img/common/snd_bg.png");
            mSndOn = new Sprite("snd_bg", "img/common/ic_volume.png");
            mSndOff = new Sprite("snd_bg", "img/common/ic_volume_off.png");
            mSndProgress = new Sprite("snd_bg", "img/common/progress.png");
            mSndOn.setPos(135, 50);
            mSndOff.setPos(135, 50);
            mSndBgSprite.setPos(22,23);
            mSndProgress.setPos(53, 114);
            mSndBgSprite.getPaint().setDither(true);
            mSndOn.getPaint().setDither(true);
            mSndOff.getPaint().setDither(true);
            mSndProgress.getPaint().setDither(true);
        }
        
        /**
         * Called after each volume key press. It shows the muted or unmuted icon according to the
         * new volume, and clips the progress bar to the volume fraction. It also resets the color
         * state of the background, bar and visible icon, so the overlay shows while that state is
         * active.
         */
        private void setupGraphicsForSoundVolume()
        {
        	if (mSndBgSprite == null)
        		return;
        	
        	if (Hub.Sound.getVolume() == 0.0f)
        	{
        		mSndOff.setVisible(true);
        		mSndOn.setVisible(false);	
        	}
        	else
        	{
        		mSndOff.setVisible(false);
        		mSndOn.setVisible(true);
        	}
        		
        	// progress bar is clipped to the current volume
        	mSoundVolumeClipRect.left = 0;
        	mSoundVolumeClipRect.top = 0;
        	// For example, a 200-pixel bar at volume 0.35 is clipped to a right edge of (int)70.0
        	// = 70.
        	mSoundVolumeClipRect.right = (int)(mSndProgress.getBitmap().getWidth() * Hub.Sound.getVolume());
        	mSoundVolumeClipRect.bottom = mSndProgress.getBitmap().getHeight();
        	mSndProgress.setClipRect(mSoundVolumeClipRect.left, mSoundVolumeClipRect.top, mSoundVolumeClipRect.right, mSoundVolumeClipRect.bottom);
        		
        	mSndBgSprite.setColor(1.0f, 0f, 0f, 0f);
        	mSndBgSprite.setColor(0, 0f, 0f, 0f, 1.5f, 2);
			mSndProgress.setColor(1.0f, 0f, 0f, 0f);
			mSndProgress.setColor(0, 0f, 0f, 0f, 1.5f, 2);
			
			if (Hub.Sound.getVolume() == 0.0f)
			{
				mSndOff.setColor(1.0f, 0f, 0f, 0f);
				mSndOff.setColor(0, 0f, 0f, 0f, 1.5f, 2);
			}
			else 
			{
				mSndOn.setColor(1.0f, 0f, 0f, 0f);
				mSndOn.setColor(0, 0f, 0f, 0f, 1.5f, 2);
			}

           
        }
        
        /**
         * Caller must hold msgLock. Copies the live, non-NONE entries into mTmpMessages from index
         * 0, so blanked slots are dropped. It does not clear mMessages; run() does that next via
         * clearMessages.
         */
        private void flipMessages()
        {
        	mTmpMessageIterator = 0;
        	for (int i=0; i<mMessageIterator; i++)
        	{
        		if (mMessages[i].message != NONE)
        		{
            		mTmpMessages[mTmpMessageIterator].message = mMessages[i].message;
            		mTmpMessages[mTmpMessageIterator].val1 = mMessages[i].val1;
            		mTmpMessages[mTmpMessageIterator].val2 = mMessages[i].val2;
            		mTmpMessages[mTmpMessageIterator].val0 = mMessages[i].val0;
            		mTmpMessageIterator++;
        		}
        	}
        }
        
        /**
         * Blanks every queued message except QUERY_RESULT in both buffers, so dialog answers
         * survive. It then sets mNoMsgDelay to 1.0 so new key, menu and touch input is refused for
         * about one second of game time.
         */
        public void clearNonDlgMessagesSafe() {
        	msgLock.lock();
        	try
        	{
            	for (int i=0; i<mMessageIterator; i++)
            	{
            		if (mMessages[i].message != QUERY_RESULT)
            			mMessages[i].message = NONE;
            	}

            	for (int i=0; i<mTmpMessageIterator; i++)
            	{
            		if (mTmpMessages[i].message != QUERY_RESULT)
            			mTmpMessages[i].message = NONE;
            	}

            	mNoMsgDelay = 1.0f;
        	}
        	finally
        	{
        		msgLock.unlock();
        	}
        }
        
        /**
         * Starts the game if needed, then loops while Hub.ThreadRun is true. Each active frame
         * measures time, handles pause, swaps and dispatches messages, advances the game, draws,
         * and sleeps out the rest of the frame budget. When not visible or not allowed, it sleeps
         * 100 ms per pass.
         */
        @Override
        public void run() 
        {
        	int frameBudget = -1;
        	Hub.TimeQuantum = 0.0f;
        	Hub.LastTime = System.currentTimeMillis();
        	Hub.CurTime = Hub.LastTime;
        	if (Hub.BaseFps > 0) {
        		// Per-frame budget in whole milliseconds; for example, Hub.BaseFps 30 gives
        		// (int)33.33 = 33. It stays -1, meaning no frame limiting, when BaseFps is not
        		// positive.
        		frameBudget = (int) (1000.0f/ Hub.BaseFps);
        	}
        	mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
        	if (!Hub.Game.isStarted()) Hub.Game.startGame();
    	    
    	    mMode = STATE_RUNNING;
            
        	while (Hub.ThreadRun) {
                if ((mVisible)&&(mAllow)) 
                {
                    	Hub.CurTime = System.currentTimeMillis();
                    	// Exponential smoothing of the step in seconds. For example, with
                    	// TimerInertness 0.5, a previous quantum of 0.02 and 40 ms elapsed, it
                    	// gives 0.5*0.02 + 0.5*0.04 = 0.03. The clamp keeps it within 0..0.1 s, so
                    	// a long stall moves the game at most 0.1 s in one frame.
                    	Hub.TimeQuantum = Hub.TimerInertness * Hub.TimeQuantum + ((1.0f - Hub.TimerInertness)*((Hub.CurTime - Hub.LastTime)/1000.0f));
                        if (Hub.TimeQuantum<0) Hub.TimeQuantum = 0;
                        if (Hub.TimeQuantum>0.1f) Hub.TimeQuantum = 0.1f;
                        Hub.LastTime = Hub.CurTime;

                        if (mNoMsgDelay > 0.0f)
                        {
                        	mNoMsgDelay -= Hub.TimeQuantum;
                        	if (mNoMsgDelay < 0.0f) mNoMsgDelay = 0.0f;
                        }
                        
                        // mTestDelay starts at 0, so the first frame only arms it to 120 s. After
                        // that it counts down, sends a test request when it reaches zero, and is
                        // re-armed to 120 s.
                        if (Hub.DoNetworkTests)
                        {
	                        if (mTestDelay > 0.0f)
	                        {
	                        	mTestDelay -= Hub.TimeQuantum;
	                        	if (mTestDelay <= 0.0f)
	                        	{
	                        		mTestDelay = 0.0f;
	                        		Hub.Net.sendRequestTest();
	                        	}
	                        }
	                        if (mTestDelay <= 0.0f) mTestDelay = 120.0f;
                        }
                        
                    	// While paused, it redraws the current scene dimmed under the pause
                    	// sprite, about every 50 ms plus draw time, then skips input, processing
                    	// and frame limiting. Queued input waits in mMessages, up to 100 entries,
                    	// until unpause.
                    	if (mMode == STATE_PAUSE)
                    	{

                    		Canvas canvas = null;
        					try {
        						canvas = mSurfaceHolder.lockCanvas(null);
        					} catch (Exception e) {
        						e.printStackTrace();
        					}
        		                 
        					if (canvas != null) {
        						synchronized (mSurfaceHolder) {
        									// The orientation screen replaces the scene with black
        									// and the orientation sprite.
        									if (Hub.Orientation)
        									{
        										mDbgPaint.setColor(Color.argb(255, 0, 0, 0));
        										mDbgPaint.setStyle(Paint.Style.FILL);
        										canvas.drawRect(0, 0, 480, 480, mDbgPaint);
        										
        										mOrientSprite.draw(canvas);
        										
        									}else
        									{
        										// In the scaled path, the dimming and pause sprite
        										// go into the 320x480 back buffer before it is
        										// stretched, so they scale with the scene.
        										if (Hub.ScaleOn)
        										{
        				        					doDraw(bmpCanvas);
        											
        				        					mDbgPaint.setColor(Color.argb(128, 0, 0, 0));
        				        					mDbgPaint.setStyle(Paint.Style.FILL);
        				        					bmpCanvas.drawRect(0, 0, 320, 480, mDbgPaint);
        				        					
        					                		mPauseSprite.setPos((320 - mPauseSprite.getWidth()) / 2, (480 - mPauseSprite.getHeight()) / 2);
        					                		mPauseSprite.draw(bmpCanvas);
        											
        					                		if (Hub.ScaleOn)
        					                		{
        					            		 		rtdst.set(0, 0, Hub.ScreenX, Hub.ScreenY);
        					            				canvas.drawBitmap(canvasBitmap, rtsrc, rtdst, bmpPaint);
        					                		}
        			                		
        										}else
        										{
        											doDraw(canvas);
        											
        											mDbgPaint.setColor(Color.argb(128, 0, 0, 0));
        											mDbgPaint.setStyle(Paint.Style.FILL);
        											canvas.drawRect(0, 0, 320, 480, mDbgPaint);

        											
        											mPauseSprite.setPos((320 - mPauseSprite.getWidth()) / 2, (480 - mPauseSprite.getHeight()) / 2);
        											mPauseSprite.draw(canvas);
        										}

        									}
        				                	// The sleep occurs while the canvas is still locked,
        				                	// which sets the pause frame rate.
        				                	try {
        				                		Thread.sleep(50);
        				                	} catch (Exception e) {
        				                	}
        						}
        						mSurfaceHolder.unlockCanvasAndPost(canvas);
        					}
                    		continue;
                    	}
                    	
                    	// Only the swap happens under msgLock, so UI-thread callbacks wait for the
                    	// copy and not for level handling.
                    	msgLock.lock();
                    	try{
                			if (mMessageIterator>0) 
                			{
                				flipMessages();
                				clearMessages();
                				
                			}
                    	}finally
                    	{
                            msgLock.unlock();
                    	}
                		// Dispatch goes through the copied buffer, and the GUI messages are
                		// dispatched once per batch, only on frames that had input.
                		if (mTmpMessageIterator != 0) 
                		{
                			for (int i=0; i<mTmpMessageIterator; i++) {
                				if (mTmpMessages[i].message != NONE)
                				{
                					
                        			// While sound is not muted, volume key-downs change the game's
                        			// own volume and do not reach the levels. When muted, they are
                        			// passed to the levels like any other key.
                        			if ((!Hub.Sound.isMuted())&&(mTmpMessages[i].message == KEY_DOWN))
                        			{
                        				if ((mTmpMessages[i].val1==KeyEvent.KEYCODE_VOLUME_UP) || (mTmpMessages[i].val1==KeyEvent.KEYCODE_VOLUME_DOWN))
                        				{
                        					float vol = Hub.Sound.getVolume();
                        					// Steps of 0.05 are clamped to 0..1; for example, 0.98
                        					// up gives 1.03, stored as 1.0.
                        					vol = ((mTmpMessages[i].val1==KeyEvent.KEYCODE_VOLUME_UP)) ? vol + 0.05f : vol - 0.05f;
                        					if (vol < 0.0f) vol = 0.0f;
                        					if (vol > 1.0f) vol = 1.0f;
                        					Hub.Sound.setVolume(vol);
                        					setupGraphicsForSoundVolume();
                            				Hub.Sound.playSound(R.raw.cg_ding2);
                        				}else
                        				{
		                					Hub.Levels.handle(mTmpMessages[i]);
                        				}
                        			}else
                        			{
	                					Hub.Levels.handle(mTmpMessages[i]);
                        			}
                				}	
                			}
                			clearTmpMessages();
                            
                			Hub.Levels.dispatchAllGuiMessages();
                		}
                        
                        
	                	// The game advances by this frame's quantum after input is handled, so
	                	// input is seen before the step that follows it.
	                	doProcess();
	                	Canvas canvas = null;
	
	                	try {
	                		canvas = mSurfaceHolder.lockCanvas(null);
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                	}
	                	if (canvas != null) 
	                	{
		                		synchronized (mSurfaceHolder)
		                		{
		                			if (Hub.Orientation)
		                			{
		                				mDbgPaint.setColor(Color.argb(255, 0, 0, 0));
		                				mDbgPaint.setStyle(Paint.Style.FILL);
		                				canvas.drawRect(0, 0, 480, 480, mDbgPaint);
		                    		
		                				mOrientSprite.draw(canvas);
		                			}
		                			else
		                			{
		                	             // Same choice as the pause branch: draw directly, or draw
		                	             // into the back buffer and stretch it to Hub.ScreenX x
		                	             // Hub.ScreenY.
		                	             if (Hub.ScaleOn)
		                	             {
		                		        		 doDraw(bmpCanvas);
		                		        		 
		                		        		 rtdst.set(0, 0, Hub.ScreenX, Hub.ScreenY);
		                						canvas.drawBitmap(canvasBitmap, rtsrc, rtdst, bmpPaint);
		                	             }else
		                	            	 doDraw(canvas);
		                			}
		                		}
	                		
	                		mSurfaceHolder.unlockCanvasAndPost(canvas);
	                	}

	                	// Sleeps away what remains of the budget, measured from Hub.CurTime at the
	                	// top of the frame; for example, a 20 ms frame with a 33 ms budget sleeps
	                	// 13 ms.
	                	if (frameBudget != -1) {
		                	if (System.currentTimeMillis() - Hub.CurTime < frameBudget) {
		                		// sleep for the rest of the frame budget
		                		long sleepTime = frameBudget - (System.currentTimeMillis() - Hub.CurTime);
		                		if (sleepTime < 0) sleepTime = 0;
			                	try {
									Thread.sleep(
										sleepTime
									);
								} catch (InterruptedException e) {
								}
		                	}
	                	}
                	continue;
                }
                // Polling delay while the surface is hidden, the window is unfocused, or go() has
                // not been called.
                try {
                	Thread.sleep(100);
                	
                } catch (InterruptedException e) {
                }
            }
        }

        public boolean isPaused() 
        {
        	return (mMode == STATE_PAUSE);
        }

        /**
         * Only a running thread becomes paused, and TimeQuantum is zeroed either way. The loop
         * sees the new mode at the top of its next frame.
         */
        public void pause() 
        {
        	pauseLock.lock();
        	try
        	{
	        	if (mMode == STATE_RUNNING)
	        		mMode = STATE_PAUSE;
	    		Hub.TimeQuantum = 0;
        	}finally
        	{
        		pauseLock.unlock();
        	}
        }

        public static final int STATE_RUNNING = 4;
        public static final int STATE_PAUSE= 5;
        /**
         * Restarts the clock at now and zeroes TimeQuantum, so the time spent paused is not fed
         * into the next step's smoothing as one large interval.
         */
        public void unpause() 
        {
        	pauseLock.lock();
        	try
        	{
	        	if (mMode == STATE_PAUSE)  
	            {
	        		mMode = STATE_RUNNING;
	                
	                Hub.LastTime = System.currentTimeMillis() + 0;
	                Hub.CurTime = Hub.LastTime;

	                
	                Hub.TimeQuantum = 0.0f;
	            }
        	}finally
        	{
        		pauseLock.unlock();
        	}
        }

		public void setSurfaceSize(int pWidth, int pHeight) 
		{

		}
    }
    
}
