/*
 * Keeps the game's settings record and the current player profile in memory, and saves them with
 * Java object streams to app-private files, plus a copy in an external-storage folder when that
 * storage is mounted. Profiles live in slots 0 to 6. Each is written as a length-prefixed custom
 * byte layout followed by a check value keyed by its timestamp. Loading tries the private file,
 * then the external copy, then the private backup, and zeroes progress when the check value or the
 * score caps fail. A per-frame call drives an online profile request and reacts to its outcome: a
 * retry after failure, slot filling after a server restore, or a rename dialog whose answer
 * processQueries handles.
 */
package alrorio.crystallight;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import alrorio.crlengine.BaseGameLevel;
import alrorio.crlengine.Utils;

public class DataHolder {
	public static final int ONLINEPOS_INDEX_CAMPSCORE = 40;
	public static final int ONLINEPOS_INDEX_BATTLESCORE = 41;
	public static final int ONLINEPOS_UNDEFINED = -10;
	/**
	 * Game modes stored in SaveData.gameMode; saveAll writes nothing while the mode is
	 * GAME_MODE_TUTORIAL.
	 */
	public static final int GAME_MODE_CAMPAIGN = 0;
	public static final int GAME_MODE_TUTORIAL = 1;
	public static final int GAME_MODE_USER = 2;
	/**
	 * Dialog result codes: the name dialog is always opened with DLGNAME_YES, and processQueries
	 * acts only when it receives that code.
	 */
	public static final int DLGNAME_YES = 100;
	public static final int DLGNAME_NO = 102;
	
	/**
	 * Number of backups per save file, named prefix.bk0 upward; the load loops walk _fnames
	 * indices 0 to BACKUPS_NUM+1, and isProfileExist checks only the first two names.
	 */
	private static final int BACKUPS_NUM = 1;
	// set default scores for verification
	private int standard_score[] = {
		33828, 45486,  59502,  80390,  90452, 115004, 163232,151798, 202212,231012,
		261406, 350932,292930, 383022, 425520, 533574, 563434, 617282, 669188,782358,
		845302, 893858,996086,1119786,1221274,1411962,1293324,1561864,1618706,1785438,
		2152074,2047266, 2238670,2488420,2919026,2732556,2794972,2703178,3445156,3937114
	};
	
	/**
	 * Settings record written to main.dat by writeMainObject as a serialized object, followed by a
	 * separate boolean for Hub.ScaleOn.
	 */
	public static class SaveData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * -1 means no profile is selected: doInitialOnlineRequest sends nothing, and saveAll saves
		 * only main.dat.
		 */
		public int currentSlot = -1;
		public int gameMode = GAME_MODE_CAMPAIGN;
		public int curBattleHardness = 0;
		/**
		 * When true, saveProfile stores an empty view and skips game.dat; loadProfileInternal
		 * hands game data to the level only when this is false.
		 */
		public boolean userExit = true;
		/**
		 * loadMain clamps this to 0.05..1 after reading; saveMain refreshes it from Hub.Sound
		 * before writing.
		 */
		public float AudioVolume = 0;
		public boolean AudioOn = true;
	}
	private SaveData mMainData = new SaveData();
	
	/**
	 * Profile record for one slot; on disk it is stored through serializeProfile's byte layout
	 * rather than as a serialized object, so adding a field means updating serializeProfile,
	 * serializeProfileInplace, deserializeProfile, getProfileDataLen, copyProfile, clearProfile
	 * and compareProfile together.
	 */
	public static class SaveDataProfile implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * An empty view, or "menu", means no level state is restored when the profile loads.
		 */
		public String view= "";//levels names as views
		public String name= "";
		/**
		 * Seconds since the epoch at creation; it is also the key of the check value, so changing
		 * it invalidates the stored value.
		 */
		public int timestamp= 0;
		/**
		 * Fixed at 16 bytes, copied raw into the byte layout; createProfileFile fills one byte per
		 * character of Hub.Imei.
		 */
		public byte imei[] = new byte[16];
		
		/**
		 * Stored as one signed byte in the layout, so only values from -128 to 127 survive a save
		 * and load; skillPoints and each abilStars entry follow the same rule.
		 */
		public int level = 0;
		public int campScore = 0;
		public int survScore = 0;
		public int skillPoints = 0;
		public int statGamesPlayed = 0;
		public int statKills = 0;
		public int statCrystals = 0;
		public int statMines = 0;
		public int statTowers = 0;
		public int lastDp = 0;
		
		/**
		 * One entry per campaign level; a nonzero score counts as a passed level in
		 * calcPassedLevels.
		 */
		public int score[] = new int[40];
		public int passTimes[] = new int[40];
		public int abilStars[] = new int[5];
		public int gameflags = 0;
	}
	private SaveDataProfile mProfileData = new SaveDataProfile();
	
	/** Reads the game's own save classes and arrays of numbers alone: a save file holding any other class is refused. */
	private static class SaveInputStream extends ObjectInputStream
	{
		public SaveInputStream(InputStream in) throws IOException
		{
			super(in);
		}
		
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			String name = desc.getName();
			// Primitive array descriptors such as "[I" pass the regex; arrays of objects and
			// classes from other packages throw here, and the callers' catch blocks turn that into
			// a null result.
			if (!name.startsWith("alrorio.crystallight.") && !name.matches("\\[[BFIZ]"))
				throw new InvalidClassException(name, "not a save class");
			return super.resolveClass(desc);
		}
	}
	
	/**
	 * Scratch list of file names shared by the loaders and backup routines: each rebuilds it as
	 * prefix.dat at index 0 and prefix.bk0.. at 1..BACKUPS_NUM before use, so its contents after
	 * any call belong to that call's prefix.
	 */
	private String _fnames[] = {"","","","","","","","","",""};//dat + backups
	
	/**
	 * Reset to -1 by every doInitialOnlineRequest; getOnlinePos only reports it.
	 */
	private int mOnlinePos = -1;
	private boolean mRequestInProgress = false;
	/**
	 * True while the rename dialog is open; it freezes processOnlineRequest, including the retry
	 * timer, and blocks new initial requests.
	 */
	private boolean mWaitingUserName = false;
	
	/**
	 * Slot that was active when the initial request went out; a server name clash is shown only if
	 * the player is still on that slot.
	 */
	private int mInitialReqSlotIndex = -1;
	/**
	 * Set when a request could not be sent or failed; cleared once a new initial request is
	 * actually sent.
	 */
	private boolean mNeedNewInitReq = false;
	/**
	 * Results are handled only while this is set, apart from the emergency all-profiles request
	 * type.
	 */
	private boolean mRequestIsInitial = false;
	
	/**
	 * Name suggested by the server, used to prefill the dialog each time it is reopened.
	 */
	private String mPrevSentName = "";
	
	/**
	 * While true, failed initial requests are not retried automatically.
	 */
	private boolean mInitReqLocked = false;
	/**
	 * Countdown decreased by delta each frame; set to 10 after a failure and to 0 when a request
	 * is sent.
	 */
	private float mRepeatReqTimer = 0;
	
	public int getOnlinePos()
	{
		return mOnlinePos;
	}
	
	public boolean isDlgActive()
	{
		return mWaitingUserName;
	}
	
	/**
	 * Takes the dialog result. While a name is awaited and the answer is DLGNAME_YES, it reads the
	 * entered text. An empty name or one already stored in a slot reopens the dialog. Otherwise it
	 * saves the name and sends a fresh initial request.
	 */
	public void processQueries(int dlgCode)
	{
		if (mWaitingUserName)
		{
			if (dlgCode == DLGNAME_YES)
			{
				BaseGameLevel level = (BaseGameLevel) Hub.Levels.get(Hub.Levels.getActiveGameName());
				
				// Empty input falls to the else branch, which disables the GUI again and reopens
				// the dialog prefilled with mPrevSentName.
				if (Hub.Processor.getThread().getLastQueryValue().length() != 0)
				{
					SaveDataProfile slotProfile = new SaveDataProfile();
					boolean pname_exist = false;
					// Scans all 7 slots through inspectProfileData, which reads their files. The
					// current slot's saved name counts too: if slot 2 holds "Ann", typing "Ann"
					// again reopens the dialog.
					for (int i=0; i< 7; i++)
					{
						if (Hub.Data.inspectProfileData(i, slotProfile))
						{
							if (slotProfile.name.equals(Hub.Processor.getThread().getLastQueryValue()))
							{
								pname_exist = true;
							}
						}
					}
					if (pname_exist)
					{
						// The GUI stays disabled until a name is accepted below.
						if (level != null) level.setAllGuiEnabled(false);
						Utils.launchQueryTextBox(
							"\u5b58\u6863\u540d " + Hub.Processor.getThread().getLastQueryValue() +
							" \u5df2\u7ecf\u5b58\u5728, \u8bf7\u8f93\u5165\u4e0d\u540c\u7684\u540d\u79f0.", mPrevSentName, DLGNAME_YES);
					}
					else
					{
						// The new name is applied to the in-memory profile first, so saveAll
						// writes it to the current slot before the request repeats with it.
						getProfileData().name = Hub.Processor.getThread().getLastQueryValue();
						Hub.Data.saveAll();
						mWaitingUserName = false;
						if (level != null) level.setAllGuiEnabled(true);
						doInitialOnlineRequest();
						if (level == Hub.Levels.get("menu"))
						{
							((MenuLevel)level).showProfilesPage();
						}
					}
				}
				else
				{
					if (level != null) level.setAllGuiEnabled(false);
					Utils.launchQueryTextBox(
						"\u5b58\u6863\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u8f93\u5165\u4e0d\u540c\u7684\u72ec\u7279\u7684\u540d\u79f0.", mPrevSentName, DLGNAME_YES);
				}
			}
		}
	}
	
	/**
	 * Counts nonzero scores among the first Gb.CAMP_LEVELS_NUM levels; for scores {100, 0, 250, 0,
	 * ...} it returns 2, and a null profile gives 0.
	 */
	public static int calcPassedLevels(SaveDataProfile profile)
	{
		if (profile == null) return 0;
		int ret = 0;
		for (int i=0; i<Gb.CAMP_LEVELS_NUM; i++)
		{
			if (profile.score[i] != 0) ret++;
		}
		return ret;
	}
	
	/**
	 * Returns false when any stored value falls outside the limits below; callers respond with
	 * fixProfile. Both loops index standard_score and profile.score, so Gb.CAMP_LEVELS_NUM must
	 * not exceed 40.
	 */
	public boolean isOk(SaveDataProfile profile)
	{
		boolean ret = true;
		int sstotal = 0;
		for (int i=0; i<Gb.CAMP_LEVELS_NUM; i++)
		{
			sstotal += standard_score[i];
		}
		boolean score_invalid = false;
		// A single level over its cap fails the profile: the first cap is 33828, so score[0] =
		// 33829 is rejected, as is any negative score.
		for (int i=0; i<Gb.CAMP_LEVELS_NUM; i++)
		{
			if (profile.score[i] > standard_score[i] || profile.score[i] < 0)
			{
				score_invalid = true;
			}
		}
		if (profile.campScore > sstotal || profile.campScore < 0)
		{
			score_invalid = true;
		}
		ret = !score_invalid;
		// Negative survScore always fails. Above 20,000,000 it fails only when statCrystals is
		// below 200 and either statKills is below 1000 or all five abilStars are zero.
		if (profile.survScore < 0 ||
			(profile.survScore > 20000000 &&
				(profile.statKills < 1000 ||
				(profile.abilStars[0] == 0 &&
				profile.abilStars[1] == 0 &&
				profile.abilStars[2] == 0 &&
				profile.abilStars[3] == 0 &&
				profile.abilStars[4] == 0)) &&
				profile.statCrystals < 200))
		{
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Called every frame with the elapsed time. It advances the network request and mirrors its
	 * busy state. Once idle, it handles the outcome of the initial or emergency request, then
	 * starts a new initial request when one is pending, unlocked and its timer has run out.
	 */
	public void processOnlineRequest(float delta)
	{
		if (mWaitingUserName == false)
		{
			mRepeatReqTimer -= delta;
			
			Hub.Net.processRequest();
			mRequestInProgress = (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY); 
			
			// The retry check is nested here, so it is only reached when the last result belongs
			// to an initial or emergency-type request.
			if (mRequestInProgress == false &&
				(mRequestIsInitial || Hub.Net.getReqType() == OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES))
			{
				switch (Hub.Net.getStatus())
				{
					// A failure leaves mRequestIsInitial set, so this case is met again on later
					// frames while the status stays failed; the timer delays the retry.
					case OnlineRequester.STATUS_FAILED:
					{
						mNeedNewInitReq = true;
						mRepeatReqTimer = 10;
						break;
					}
					// The emergency success fills free slots with server copies; see
					// restoreProfilesFromServer.
					case OnlineRequester.STATUS_SUCCESS_EMERGENCY:
					{
						restoreProfilesFromServer();
						mRequestIsInitial = false;
						break;
					}
					case OnlineRequester.STATUS_SUCCESS_NEWNAME:
					{
						// If the player switched slots meanwhile nothing happens, and
						// mRequestIsInitial stays set.
						if (getMainData().currentSlot == mInitialReqSlotIndex)
						{
							String nname =  Hub.Net.getUniqName();
							
							BaseGameLevel level = (BaseGameLevel) Hub.Levels.get(Hub.Levels.getActiveGameName());
							if (level != null) level.setAllGuiEnabled(false);
							mPrevSentName = nname;
							Utils.launchQueryTextBox("\u5b58\u6863\u540d " + Hub.Data.getProfileData().name +
									" \u7f51\u4e0a\u5df2\u7ecf\u5b58\u5728, \u8bf7\u8f93\u5165\u4e0d\u540c\u7684\u540d\u79f0.", nname, DLGNAME_YES);
							mWaitingUserName = true;
							mRequestIsInitial = false;
						}
						break;
					}
				}
				
				// mRepeatReqTimer only ticks while no dialog is open, so a retry scheduled for 10
				// fires after 10 units of delta without the dialog.
				if (mNeedNewInitReq && mInitReqLocked == false && mRepeatReqTimer <= 0)
				{
					doInitialOnlineRequest();
				}
			}
		}
	}
	
	/**
	 * Sends the current profile to the server, or marks the request as pending when the requester
	 * is busy. Nothing is sent with no slot selected or while the rename dialog is open.
	 */
	public void doInitialOnlineRequest()
	{
		mOnlinePos = -1;
		
		if (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY)
		{
			mNeedNewInitReq = true;
		}
		else
		{
			boolean shouldreq = Hub.Data.getMainData().currentSlot != -1 &&
								mWaitingUserName == false;
			
			if (shouldreq)
			{
				// A profile that fails isOk has its progress zeroed in memory before sending; the
				// zeroed values reach disk only at the next save.
				if (!isOk(mProfileData))
				{
					fixProfile(mProfileData);
				}
				Hub.Net.sendRequestProfile(Hub.Data.getProfileData());
				mInitialReqSlotIndex = Hub.Data.getMainData().currentSlot;
				mWaitingUserName = false;
				mRequestIsInitial = true;
				mNeedNewInitReq = false;
			}
			// Clearing the timer makes a pending retry eligible on the next processOnlineRequest.
			mRepeatReqTimer = 0;
		}
	}
	
	/**
	 * Copies server profiles into free local slots. It receives up to 7 profiles and skips those
	 * whose names are already present in a local slot. Each new one becomes the current profile
	 * and is saved to the first slot that inspectProfileData cannot load, so currentSlot ends on
	 * the last slot filled. Example: slots 0 and 1 hold A and B and the server sends A and C; C
	 * goes to slot 2.
	 */
	private void restoreProfilesFromServer()
	{
		SaveDataProfile received[] = new SaveDataProfile[7];
		for (int i=0; i< received.length; i++)
		{
			received[i] = new SaveDataProfile();
		}
		int count = Hub.Net.getProfiles(received);
		
		SaveDataProfile temp = new SaveDataProfile();
		String profNames[] = new String[] {"","","","","","",""};
		int ptr = 0;
		// Only slots that exist and load with a nonempty name contribute names; profNames has 7
		// entries, one per slot.
		for (int i=1; i<=7; i++)
		{
			if (Hub.Data.isProfileExist(i-1))
			{
				if (Hub.Data.inspectProfileData(i-1, temp))
				{
					if (temp.name.length() > 0)
					{
						profNames[ptr] = temp.name;
						ptr++;
					}
				}
			}
		}

		SaveDataProfile slotProfile = new SaveDataProfile();
		for (int i=0; i<count; i++)
		{
			boolean exists = false;
			for (int j=0; j<ptr; j++)
			{
				if (profNames[j].equals(received[i].name))
				{
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				int free = -1;
				// A slot counts as free when it has no loadable profile with a name, which
				// includes slots whose files are present but unreadable.
				for (int j=0; j<7; j++)
				{
					if (!inspectProfileData(j, slotProfile))
					{
						free = j;
						break;
					}
				}
				
				if (free != -1)
				{
					// The received object replaces mProfileData itself, so saveProfile writes it
					// using the current userExit and active level.
					mProfileData = received[i];
					mMainData.currentSlot = free;
					saveProfile(free);
				}
				else
					break;
			}
		}
		
		((MenuLevel)Hub.Levels.get("menu")).showProfilesPage();
	}
	
	/**
	 * Creates a profile file for the slot only when the name is nonempty and slot.dat is absent
	 * from private storage; it does not select the slot. A failing fileList is treated as an empty
	 * list.
	 */
	public boolean createProfile(int slot, String pname)
	{
		boolean ret = false;
		
		if (pname.length() > 0)
		{
			String fnames[] = new String[0];
			try
			{
				fnames = Hub.MainContext.fileList();
			}
			catch (Exception e)
			{
			}
			boolean fileFound = false;
			String fname = slot +".dat";
			for (int i=0; i<fnames.length; i++)
			{
				if (fnames[i].equals(fname))
				{
					fileFound = true;
				}
			}
			// An existing file is never overwritten here; the caller must delete the slot first.
			if (fileFound)
			{
				ret = false;
			}
			else
			{
				ret = createProfileFile(slot, pname) == 0;
				saveMain();
			}
		}
		return ret;
	}
	
	/**
	 * Returns 0 on success, 1 for a slot outside 0..6 or an empty name, and 2 when
	 * writeObjectSimply reports no copy written.
	 */
	public int createProfileFile(int slot, String pname)
	{
		int ret = -1;
		
		if (slot < 0 || slot >= 7 || pname.length() == 0)
		{
			ret = 1;
		}
		else
		{
			SaveDataProfile data = new SaveDataProfile();
			data.view = "map";
			data.name = pname;
			data.timestamp = (int) (System.currentTimeMillis()/1000);
			
			// Hub.Imei must have at most 16 characters, the length of imei, or this loop throws.
			for (int i=0; i<Hub.Imei.length(); i++)
			{
				data.imei[i] = Utils.charToFourBites(Hub.Imei.charAt(i));
			}
			boolean write_ok = writeObjectSimply("" + slot +".dat",data);
			if (write_ok)
			{
				ret = 0;
			}
			else
			{
				ret = 2;
			}
		}
		
		return ret;
	}

 	/**
 	 * Clears the selection if this slot is current, deletes slot.dat and its backups from private
 	 * storage and slot.dat from the external folder, then saves main.dat so the cleared selection
 	 * persists. Each failed delete is ignored.
 	 */
 	public void deleteProfile(int slot)
	{
		if (getMainData().currentSlot == slot)
		{
			getMainData().currentSlot = -1;
		}
		try
		{
			Hub.MainContext.deleteFile(slot+".dat");
		}
		catch (Exception e)
		{
		}
		for (int i=0; i<BACKUPS_NUM; i++)
		{
			try {
				Hub.MainContext.deleteFile(slot+".bk" + i);
			}
			catch (Exception e)	{}
		}
		
		// external memory
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
		    // Only slot.dat exists externally, because prepareFileBackups writes backups to
		    // private storage only.
		    String disk_path = Environment.getExternalStorageDirectory().getPath();
		    String path = disk_path + "/ExampleStudio/saves/CrystallightDefense";
		    File file = new File( path );
		    file = new File( file ,slot+".dat");
		    try
		    {
		    	file.delete();
		    }
		    catch (Exception e) {}
		}
		
		saveMain();
	}
	
	public DataHolder()
	{
	}
	
	public SaveData getMainData()
	{
		return mMainData;
	}
	
	public SaveDataProfile getProfileData()
	{
		return mProfileData;
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------------
	private boolean loadProfileInternal(int slot, boolean loadGame, SaveDataProfile outprofile)//called at start and when changing/creating profile via load
	{
		// Order of attempts: private slot.dat, then the external slot.dat (k stays 0 while
		// useExternal is set), then private backups as k grows. A file counts only if it decodes
		// to a SaveDataProfile with a nonempty name; its fields are then copied into outprofile.
		for (int i=0; i<_fnames.length; i++)
		{
			_fnames[i] = "";
		}
		_fnames[0] = slot +".dat";
		for (int i=1; i<= BACKUPS_NUM; i++)
		{
			_fnames[i] = slot +".bk" + (i-1);
		}
		boolean loaded = false;
		boolean useExternal = false;
		Object obj = null;
		int k=0;
		do
		{
			if (k>0)
			{
				Hub.Log("Trying to load " + _fnames[k] + " after read error");
			}
			if (useExternal)
			{
				obj = loadObjectSimply(_fnames[k], true);
				useExternal = false;
			}
			else
			{
				obj = loadObjectSimply(_fnames[k], false);
				if (k == 0)
				{
					useExternal = true;
				}
			}
			if (obj != null && obj instanceof SaveDataProfile)
			{
				SaveDataProfile profile = ((SaveDataProfile)obj);
				if (profile.name.length() > 0)
				{
					loaded = true;
					copyProfile(outprofile, profile);
					// game.dat carries no slot number, so it holds whatever level data the last
					// saveProfile of any slot wrote.
					if (loadGame)
					{
						obj = loadObjectSimply("game.dat", false);
						if (obj == null)
						{
							obj = loadObjectSimply("game.dat", true);
						}
						try
						{
							SaveData data = getMainData();
							if (obj != null && data.userExit == false && profile.view.length() > 0)
							{
								if (profile.view.equals("menu") == false)
								{
									Hub.Levels.loadGameData(profile.view, obj);
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				}
				else
				{
					Hub.Log("ERROR load: Slot " + slot + " has profile with empty name");
				}
			}
			if (loaded && k > 0)
			{
				Hub.Log("Load from " + _fnames[k] + " succeed!");
			}
			if (loaded == false && useExternal == false)
			{
				k++;
			}
		} while (loaded == false && k <= BACKUPS_NUM + 1);
		
		if (k > BACKUPS_NUM + 1 && k <= BACKUPS_NUM + 1)
		{
			moveFileBackups("" + slot, k-1);
		}
		return loaded;
	}
	/**
	 * Copies each file from _fnames[offset] onward into the names starting at _fnames[1], one step
	 * at a time; with offset 1 it does nothing. Example: offset 0 first copies prefix.dat into
	 * prefix.bk0.
	 */
	private void moveFileBackups(String prefix, int offset)
	{
		if (offset != 1)
		{
			boolean canRead = false, canWrite = false;
			byte data[] = null;
			FileInputStream fisObj = null;
			
			for (int i=0; i<_fnames.length; i++)
			{
				_fnames[i] = "";
			}
			_fnames[0] = prefix +".dat";
			for (int i=1; i<= BACKUPS_NUM; i++)
			{
				_fnames[i] = prefix +".bk" + (i-1);
			}
			
			int pos = offset;
			int fill = 1;
			do
			{
				data = null;
				int dataLen = 0;
				
				canRead = false;
				canWrite = false;
				
				try
				{
					fisObj = Hub.MainContext.openFileInput(_fnames[pos]);
					dataLen = fisObj.available();
					canRead = true;
				}
				catch (Exception e)
				{
					canRead = false;
				}
				if (canRead)
				{
					data = new byte[dataLen];
					try
					{
						fisObj.read(data);
						fisObj.close();
						canRead = true;
					}
					catch (Exception e)
					{
						canRead = false;
					}
					
					if (canRead) //write to backup, if backup failed - nothing to do
					{
						canWrite = writeDataSimply(_fnames[fill], data);
					}
				}
				pos++;
				fill++;
			}
			while (pos <= BACKUPS_NUM);
		}
	}
	/**
	 * Shifts the backup chain before a save, copying each file one place up, from the highest
	 * index down so no file is overwritten before it is copied. With one backup it copies
	 * prefix.dat into prefix.bk0. Returns true only if every copy succeeded; a missing source
	 * counts as a failure, and the callers shown ignore the result.
	 */
	private boolean prepareFileBackups(String prefix)
	{
		boolean ret = false;
		boolean canRead = false, canWrite = false;
		int dataLen = 0;
		byte data[] = null;
		int StatSuc = 0;
		
		FileInputStream fisObj = null;
		
		for (int i=0; i<_fnames.length; i++)
		{
			_fnames[i] = "";
		}
		_fnames[0] = prefix +".dat";
		for (int i=1; i<= BACKUPS_NUM; i++)
		{
			_fnames[i] = prefix +".bk" + (i-1);
		}
		
		int pos = BACKUPS_NUM-1;
		do
		{
			data = null;
			dataLen = 0;
			
			canRead = false;
			canWrite = false;
			
			try
			{
				fisObj = Hub.MainContext.openFileInput(_fnames[pos]);
				// The whole file is read in one call sized by available().
				dataLen = fisObj.available();
				canRead = true;
			}
			catch (Exception e)
			{
				canRead = false;
			}
			if (canRead)
			{
				data = new byte[dataLen];
				try
				{
					fisObj.read(data);
					fisObj.close();
					canRead = true;
				}
				catch (Exception e)
				{
					canRead = false;
				}
				
				if (canRead) //write to backup, if backup failed - nothing to do
				{
					canWrite = writeDataSimply(_fnames[pos+1], data);
				}
			}
						
			if (canWrite)
			{
				StatSuc++;
			}
			pos--;
		}
		while (pos >= 0);
		
		ret = StatSuc == BACKUPS_NUM;
		return ret;
	}
	
	/**
	 * Writes the private file and, when external storage is mounted, the same name in the external
	 * folder. Profiles go out as an int length, the byte layout and an int check value; other
	 * objects, such as game data, go out via writeObject. Returns true when the external write
	 * succeeds, otherwise the private write's outcome.
	 */
	private boolean writeObjectSimply(String globname, Object objToWrite)
	{
		boolean ret = false;
		FileOutputStream fosObj = null;
		ObjectOutputStream oosObj = null;
		try
		{
			fosObj = Hub.MainContext.openFileOutput(globname, Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
			fosObj = null;
		}
		byte prof_data[] = null;
		int prof_data_val = 0;
		if (objToWrite instanceof SaveDataProfile)
		{
			prof_data_val = ((SaveDataProfile)objToWrite).timestamp;
			prof_data = serializeProfile((SaveDataProfile)objToWrite); //if obj is not profile data is null
		}
		if (fosObj != null)
		{
			try
			{
				oosObj = new ObjectOutputStream(fosObj);
			}
			catch (Exception e)
			{
				oosObj = null;
			}
			if (oosObj != null)
			{
				try
				{
					if (objToWrite instanceof SaveDataProfile)
					{
						// These are primitive block writes, not an object, so loadObjectSimply's
						// readObject fails on profile files and its byte path reads them.
						oosObj.writeInt(prof_data.length);
						oosObj.write(prof_data);
						
						// Check value computed from exactly the bytes written, keyed by the
						// timestamp; loadObjectSimply recomputes it with getValue(profile), and a
						// mismatch zeroes the progress.
						oosObj.writeInt(getValue(prof_data, prof_data_val));
					}
					else
					{
						oosObj.writeObject(objToWrite);
					}
					ret = true;
				}
				catch (Exception e)
				{
				}
				try
				{
					oosObj.flush();
					oosObj.close();
				}
				catch (Exception e)
				{
					ret = false;
				}
			}
			
			try
			{
				fosObj.flush();
				fosObj.close();
			}
			catch (Exception e)
			{
			}
		}
		FileOutputStream fosSDObj = getExternalFileOutputStream("/ExampleStudio/saves/CrystallightDefense/"+ globname);
		if (fosSDObj != null)
		{
			oosObj = null;
			try
			{
				oosObj = new ObjectOutputStream(fosSDObj);
			}
			catch (Exception e)
			{
				oosObj = null;
			}
			if (oosObj != null)
			{
				try
				{
					if (objToWrite instanceof SaveDataProfile)
					{
						oosObj.writeInt(prof_data.length);
						oosObj.write(prof_data);
						
						oosObj.writeInt(getValue(prof_data, prof_data_val));
					}
					else
					{
						oosObj.writeObject(objToWrite);
					}
					ret = true;
				}
				catch (Exception e)
				{
				}
				try
				{
					oosObj.flush();
					oosObj.close();
				}
				catch (Exception e)
				{
				}
			}
			
			try
			{
				fosSDObj.flush();
				fosSDObj.close();
			}
			catch (Exception e)
			{
			}
		}
		
		return ret;
	}
	
	/**
	 * Same two-target pattern as writeObjectSimply, but always writes the object followed by
	 * Hub.ScaleOn as one boolean, the layout loadMainObject reads back.
	 */
	private boolean writeMainObject(String globname, Object objToWrite)
	{
		boolean ret = false;
		FileOutputStream fosObj = null;
		ObjectOutputStream oosObj = null;
		
		try
		{
			fosObj = Hub.MainContext.openFileOutput(globname, Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
			fosObj = null;
		}
		
		if (fosObj != null)
		{
			try
			{
				oosObj = new ObjectOutputStream(fosObj);
			}
			catch (Exception e)
			{
				oosObj = null;
			}
			if (oosObj != null)
			{
				try
				{
					oosObj.writeObject(objToWrite);
					
					ret = true;
				}
				catch (Exception e)
				{
				}
				try
				{
					oosObj.writeBoolean(Hub.ScaleOn);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				try
				{
					oosObj.flush();
					oosObj.close();
				}
				catch (Exception e)
				{
					ret = false;
				}
			}
			
			try
			{
				fosObj.flush();
				fosObj.close();
			}
			catch (Exception e)
			{
			}
		}

		FileOutputStream fosSDObj = getExternalFileOutputStream("/ExampleStudio/saves/CrystallightDefense/"+ globname);
		if (fosSDObj != null)
		{
			oosObj = null;
			try
			{
				oosObj = new ObjectOutputStream(fosSDObj);
			}
			catch (Exception e)
			{
				oosObj = null;
			}
			if (oosObj != null)
			{
				try
				{
					oosObj.writeObject(objToWrite);
					
					ret = true;
				}
				catch (Exception e)
				{
				}
				try
				{
					oosObj.writeBoolean(Hub.ScaleOn);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				try
				{
					oosObj.flush();
					oosObj.close();
				}
				catch (Exception e)
				{
				}
			}
			
			try
			{
				fosSDObj.flush();
				fosSDObj.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}
	
	/**
	 * Returns the decoded object, or null. Plain objects come straight from readObject. Profile
	 * files take the byte path, then pass the check value and isOk, and any failure zeroes their
	 * progress through fixProfile.
	 */
	public Object loadObjectSimply(String globname, boolean useExternal)
	{
		FileInputStream fisObj = null;
		ObjectInputStream ois = null;
		Object ret = null;
		
		if (useExternal)
		{
			fisObj = getExternalFileInputStream("/ExampleStudio/saves/CrystallightDefense/"+ globname);
		}
		else
		{
			try
			{
				fisObj = Hub.MainContext.openFileInput(globname);
			}
			catch (Exception e)
			{
				fisObj = null;
			}
		}
		
		if (fisObj != null)
		{
			try
			{
				ois = new SaveInputStream(fisObj);
			}
			catch (Exception e)
			{
				ois = null;
			}
			if (ois != null)
			{
				try
				{
					ret = ois.readObject();
				}
				catch (Exception e) 
				{
				}
				boolean old_profdata = false;
				// A null result here also covers files that are not profiles; the byte path simply
				// finds no valid length and leaves ret null.
				if (ret == null)
				{
					old_profdata = true;
					//read profile data as bytes
					
					byte prof_data[] = null;
					int read = 0;
					int length = 0;
					try
					{
						length = ois.readInt();
					}
					catch (Exception e)
					{
						length = 0;
					}
					// Lengths of 1000 or more are refused. getProfileDataLen gives 393 bytes with
					// empty strings plus 2 per character, so view and name together can hold at
					// most 303 characters.
					if (length > 0 && length < 1000)
					{
						prof_data = new byte[length];
						try
						{
							ois.read(prof_data, 0, length);
						}
						catch (Exception ee)
						{
							prof_data = null; //dereference
						}
						
						if (prof_data != null)
						{
							SaveDataProfile obj = new SaveDataProfile(); // target object for deserialize
							boolean desres = deserializeProfile(obj, prof_data, 0);
							
							if (desres)
							{
								read = 1;
								ret = obj;
							}
						}
					}
				}
				
				//read separate value
				if (ret instanceof SaveDataProfile)
				{
					int chunkvalue = 0;
					boolean have_value=false;
					try
					{
						chunkvalue = ois.readInt();
						have_value = true;
					}
					catch (Exception e)
					{
					}
					// A profile from the byte path with no trailing value loses its progress; one
					// read as a whole object keeps it and faces only isOk.
					if (old_profdata)
					{
						if (!have_value)
						{
							//restore zero profile for providing secure int value
							fixProfile((SaveDataProfile)ret);
						}
					}
					int computedValue = 0;
					if (have_value)
					{
						computedValue = getValue(((SaveDataProfile)ret));
					}
					// fixProfile keeps name, timestamp and imei, so a tampered or damaged profile
					// still loads, with its progress reset.
					if (have_value && computedValue!= chunkvalue)
					{
						fixProfile((SaveDataProfile)ret);
					}
					if (!isOk((SaveDataProfile)ret))
					{
						fixProfile((SaveDataProfile)ret);
					}
				}
				
				try
				{
					ois.close();
				}
				catch (Exception e)
				{
				}
			}
			
			try
			{
				fisObj.close();
			}
			catch (Exception e)
			{
			}
		}
		
		return ret;
	}
	
		
	/**
	 * The path is relative to the external storage root and is split at its last slash. It creates
	 * missing directories and opens the file for overwriting. Returns null if storage is not
	 * mounted, the path has no slash or opening fails; the caller must close the stream.
	 */
	public FileOutputStream getExternalFileOutputStream(String path){
		FileOutputStream fout = null;
		
		boolean rsIsReady = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			rsIsReady = true;
		} else {
			rsIsReady = false;
		}
		 
		File file;
		if ( rsIsReady ) {
			int slashIndex = path.lastIndexOf('/');
			
			if ( slashIndex != -1 ){
				// get index of filename
				int index = slashIndex;
				String filePathStr = path.substring(0,index);
				String filename = path.substring(index+1);
				
				// get directory root
				String rsRootStr = Environment.getExternalStorageDirectory().getPath();
				// fix directory
				file = new File( rsRootStr + filePathStr );
				File dir = file;
				file = new File( file ,filename);
				try{
					dir.mkdirs();
					fout = new FileOutputStream(file);
				} catch (Exception e) {}
			}
			
		}
		return fout;
	}

	/**
	 * Same path handling as getExternalFileOutputStream without creating directories; returns null
	 * when the file cannot be opened.
	 */
	public FileInputStream getExternalFileInputStream(String path){
		FileInputStream fis = null;
		
		boolean rsIsReady = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			rsIsReady = true;
		} else {
			rsIsReady = false;
		}
		 
		File file;
		if ( rsIsReady ) {
			int slashIndex = path.lastIndexOf('/');
			
			if ( slashIndex != -1 ){
				// get index of filename
				int index = slashIndex;
				String filePathStr = path.substring(0,index);
				String filename = path.substring(index+1);
				
				// get directory root
				String disk_path = Environment.getExternalStorageDirectory().getPath();
				// fix directory
				file = new File( disk_path + filePathStr );
				file = new File( file ,filename);
				try{
					fis = new FileInputStream(file);
				} catch (Exception e) {}
			}
			
		}
		return fis;
	}
	
	/**
	 * A slot exists when slot.dat is found in private or external storage, or slot.bk0 in private
	 * storage. File contents are not read, so this can be true where inspectProfileData still
	 * returns false.
	 */
	public boolean isProfileExist(int slot)
	{
		boolean available = isFileExistDual("/ExampleStudio/saves/CrystallightDefense/"+ slot +".dat") ;
		if (available)
		{
			return true;
		}

		//get backup list
		for (int i=0; i<_fnames.length; i++)
		{
			_fnames[i] = "";
		}
		_fnames[0] = slot +".dat";
		for (int i=1; i<= BACKUPS_NUM; i++)
		{
			_fnames[i] = slot +".bk" + (i-1);
		}
		boolean found = false;
		String fileNames[] = new String[0];
		try
		{
			fileNames = Hub.MainContext.fileList();
		}
		catch (Exception e)
		{
		}
		for (int i=0; i<fileNames.length; i++)
		{
			// j below 2 covers _fnames[0] and _fnames[1], that is slot.dat and slot.bk0 with one
			// backup.
			for (int j=0; j<2; j++)
			{
				if (fileNames[i].equals(_fnames[j]))
				{
					found = true;
					break;
				}	
			}
			if (found) break;
		}
		return found;

	}
	
	/**
	 * Private storage is matched only by the name after the last slash; external storage by the
	 * full path under the storage root. A path without a slash gives false.
	 */
	public boolean isFileExistDual(String path){
		
		// check at main local files disk
		boolean available = false;
		int slashIndex = path.lastIndexOf('/');
		if ( slashIndex == -1 )
		{
			return false;
		}
		String checkLocalFileName = path.substring( slashIndex + 1 );
		String fileNames[] = new String[0];
		try
		{
			fileNames = Hub.MainContext.fileList();
		}
		catch (Exception e)
		{
		}
		
		for (int i=0; i<fileNames.length; i++)
		{
			if (fileNames[i].equals(checkLocalFileName))
			{
				available = true;
				break;
			}
		}
		// check external storage (sd cards etc.)
		if (available == false) {
			String state1 = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state1)){
				String disk_path = Environment.getExternalStorageDirectory().getPath();
				String path_with_root = disk_path + path;
				File file = new File( path_with_root);
				if ( file.exists() ) {
					available = true;
				}
			}
		}
		return available;
	}
	
	/**
	 * Same attempt order as loadProfileInternal, over main.dat and its backups. If nothing loads,
	 * mMainData keeps its defaults, and Hub.ResetTimer runs either way.
	 */
	public boolean loadMain() //called at start
	{
		String globname = "main";
		
		for (int i=0; i<_fnames.length; i++)
		{
			_fnames[i] = "";
		}
		_fnames[0] = globname +".dat";
		for (int i=1; i<= BACKUPS_NUM; i++)
		{
			_fnames[i] = globname +".bk" + (i-1);
		}
		boolean loaded = false;
		Object obj = null;
		int k=0;
		boolean useExternal = false;
		do
		{
			if (k>0)
			{
				Hub.Log("Trying to load " + _fnames[k] + " after read error");
			}
			if (useExternal)
			{
				obj = loadMainObject(_fnames[k], true);
				useExternal = false;
			}
			else
			{
				obj = loadMainObject(_fnames[k], false);
				if (k == 0)
				{
					useExternal = true;
					// try load external from main name
				}
			}
			if (obj != null && obj instanceof SaveData)
			{
				loaded = true;
				copyMainData(mMainData, (SaveData)obj);
				// Example: a saved volume of 0 is raised to 0.05 and 1.3 is lowered to 1 before
				// reaching Hub.Sound.
				if (mMainData.AudioVolume < 0.05f)	mMainData.AudioVolume = 0.05f;
				if (mMainData.AudioVolume > 1) mMainData.AudioVolume = 1;
				Hub.Sound.setVolume(mMainData.AudioVolume);
				Hub.Sound.mute(!mMainData.AudioOn);
			}

			if (loaded && k > 0)
			{
				Hub.Log("Load from " + _fnames[k] + " succeed!");
			}
			if (loaded == false && useExternal == false)
			{
				k++;
			}
		} while (loaded == false && k <= BACKUPS_NUM + 1);
		
		if (k > BACKUPS_NUM + 1 && k <= BACKUPS_NUM + 1)
		{
			moveFileBackups(globname, k-1);
		}
		
		Hub.ResetTimer();
		
		return loaded;
	}
	
	/**
	 * Returns whatever readObject produced without checking its type; loadMain does that. The
	 * trailing boolean is read even when readObject failed.
	 */
	public Object loadMainObject(String globname, boolean useExternal)
	{
		Object ret = null;
		FileInputStream fisObj = null;
		ObjectInputStream ois = null;

		if (useExternal)
		{
			fisObj = getExternalFileInputStream("/ExampleStudio/saves/CrystallightDefense/"+ globname);
		}
		else
		{
			try
			{
				fisObj = Hub.MainContext.openFileInput(globname);
			}
			catch (Exception e)
			{
				fisObj = null;
			}
		}
		if (fisObj != null)
		{
			try
			{
				ois = new SaveInputStream(fisObj);
			}
			catch (Exception e)
			{
				ois = null;
			}
			if (ois != null)
			{
				try
				{
					ret = ois.readObject();
				}
				catch (Exception e) 
				{
				}
				
				boolean scSaved = false;
				boolean scRead = false;
				try {
					scSaved = ois.readBoolean();
					scRead = true;
				} catch (Exception e) {
					scRead = false;
					e.printStackTrace();
				}
				
				// keep the current scale setting if the flag is missing
				if (scRead) {
					if (scSaved) {
						Hub.ScaleOn = true;
					} else {
						Hub.ScaleOn = false;
					}
				}
					
				try
				{
					ois.close();
				}
				catch (Exception e)
				{
				}
			}
			
			try
			{
				fisObj.close();
			}
			catch (Exception e)
			{
			}
		}
		
		return ret;
	}
		
	/**
	 * Loads into the current profile and may also restore the saved level; it rewrites _fnames.
	 */
	public boolean loadProfile(int slot, boolean loadGame)//called at start and when changing/creating profile via load
	{
		return loadProfileInternal(slot, loadGame, mProfileData);
	}
	
	/**
	 * Reads a slot into the caller's object without touching game data; false means missing,
	 * unreadable or unnamed, which callers treat as a free slot.
	 */
	public boolean inspectProfileData(int slot, SaveDataProfile outprofile)
	{
		return loadProfileInternal(slot, false, outprofile);
	}
	
	/**
	 * Moves the existing main.dat into main.bk0 first, then takes volume and mute state from
	 * Hub.Sound so the file matches current audio. The return value is writeMainObject's result.
	 */
	public boolean saveMain()
	{
		prepareFileBackups("main");
		
		boolean res = true;
		String globname = "main";
		
		mMainData.AudioVolume = Hub.Sound.getVolume();
		mMainData.AudioOn = !Hub.Sound.isMuted();
		res &= writeMainObject(globname + ".dat",mMainData);
		return res;
	}
	
	public int saveProfile(int slot)//saves the current state
	{
		int res = 0; // 0 ok, 1 bad slot, empty name or no game data, 2 cannot write profile
		boolean result = true;
		SaveData main_data = getMainData();
		String globname;
		if (slot >= 0 && slot < 7)
		{
			if (mProfileData.name.length() == 0)
			{
				return 1;
			}
			
			// Inside a level the active level name is stored as view; after a user exit the view
			// is cleared, so no level is restored on the next load.
			if (!main_data.userExit)
			mProfileData.view = Hub.Levels.getActiveGameName();
				else mProfileData.view = "";
			
			Object saveData = Hub.Levels.getSaveGameData(mProfileData.view);
			
			// In a level that supplies no save data, nothing at all is written and 1 is returned.
			if (main_data.userExit || saveData != null)
			{
				String gname = "" + slot;
				// Backup happens only when a write follows, so a rejected save leaves slot.dat and
				// slot.bk0 untouched.
				prepareFileBackups(gname);
				
				globname = "" + slot +".dat";
				result = writeObjectSimply(globname, mProfileData);
				
				if (!result)
				{
					res = 2;
					return res;
				}
				else
				{
			
					res = 0;
					globname = "game.dat";				
					
					// A failed game.dat write is not reflected in the result.
					if (!main_data.userExit && saveData != null)
					{
						writeObjectSimply(globname, saveData);
					}
				}
			}
			else
			{
				res = 1;
			}
		}
		else
		{
			res = 1;
		}
		
		return res;
	}
	
	/**
	 * Copies into the existing object, so after loadMain getMainData still returns the same
	 * instance.
	 */
	public void copyMainData(SaveData newobj, SaveData src)
	{
		newobj.currentSlot = src.currentSlot;
		newobj.gameMode = src.gameMode;
		newobj.userExit = src.userExit;
		newobj.AudioOn = src.AudioOn;
		newobj.AudioVolume = src.AudioVolume;
	}
	/**
	 * Copies element by element, so newobj never shares arrays with src; score and passTimes both
	 * use score's length of 40.
	 */
	public void copyProfile(SaveDataProfile newobj, SaveDataProfile src)
	{
		newobj.view = src.view;
		newobj.name = src.name;
		newobj.timestamp = src.timestamp;
		newobj.level = src.level;
		newobj.campScore = src.campScore;
		newobj.survScore = src.survScore;
		newobj.skillPoints = src.skillPoints;
		newobj.statGamesPlayed = src.statGamesPlayed;
		newobj.statKills = src.statKills;
		newobj.statCrystals = src.statCrystals;
		newobj.statMines = src.statMines;
		newobj.statTowers = src.statTowers;
		newobj.lastDp = src.lastDp;
		newobj.gameflags = src.gameflags;
				
		for (int i=0; i<newobj.score.length; i++)
		{
			newobj.score[i] = src.score[i];
			newobj.passTimes[i] = src.passTimes[i];
		}
		for (int i=0; i<newobj.abilStars.length; i++)
		{
			newobj.abilStars[i] = src.abilStars[i];
		}

		for (int i=0; i<newobj.imei.length; i++)
		{
			newobj.imei[i] = src.imei[i];
		}
	}
	
	/**
	 * Saves settings and the current profile, except in tutorial mode or while the level named
	 * "loading" is active; profile saving needs currentSlot in 0..6.
	 */
	public void saveAll()
	{
		if (getMainData().gameMode != GAME_MODE_TUTORIAL)
		{
			if (Hub.Levels != null && Hub.Levels.getActiveGameName().equals("loading") == false)
			{
				saveMain();
				
				if ( ((getMainData().currentSlot >= 0) && (getMainData().currentSlot < 7)) )
				{
					saveProfile(getMainData().currentSlot);
				}
				Hub.ResetTimer();	
			}
		}
	}
	
	/**
	 * Zeroes every field, including name, timestamp and imei, unlike fixProfile; a profile with an
	 * empty name is refused by saveProfile and by loading.
	 */
	public void clearProfile(SaveDataProfile profile)
	{
		profile.view =			"";
		profile.name =			"";
		profile.timestamp = 	0;
		profile.level =         0;
		profile.campScore =     0;
		profile.survScore =     0;
		profile.skillPoints =   0;
		profile.statGamesPlayed = 0;
		profile.statKills = 0;
		profile.statCrystals = 0;
		profile.statMines = 0;
		profile.statTowers = 0;
		profile.lastDp = 0;
		profile.gameflags = 0;
		for (int i=0; i<profile.score.length; i++)
		{
			profile.score[i] = 0;
			profile.passTimes[i] = 0;
		}
		for (int i=0; i<profile.abilStars.length; i++)
		{
			profile.abilStars[i] = 0;
		}
		for (int i=0; i<profile.imei.length; i++)
		{
			profile.imei[i] = 0;
		}
	}
	
	/**
	 * True only when every field and array element matches; arrays are walked by obj1's lengths.
	 */
	public boolean compareProfile(SaveDataProfile obj1, SaveDataProfile obj2)
	{
		boolean ret = false;
		
		if (obj1.view.equals(obj2.view) == false) return false;
		if (obj1.name.equals(obj2.name) == false) return false;
		if (obj1.timestamp != obj2.timestamp) return false;
		if (obj1.gameflags != obj2.gameflags) return false;
		if (obj1.statGamesPlayed != obj2.statGamesPlayed) return false;
		if (obj1.statKills != obj2.statKills) return false;
		if (obj1.statCrystals != obj2.statCrystals) return false;
		if (obj1.statMines != obj2.statMines) return false;
		if (obj1.statTowers != obj2.statTowers) return false;
		if (obj1.lastDp != obj2.lastDp) return false;
		if (obj1.level != obj2.level) return false;
		if (obj1.campScore != obj2.campScore) return false;
		if (obj1.survScore != obj2.survScore) return false;
		if (obj1.skillPoints != obj2.skillPoints) return false;
		for (int i=0; i<obj1.score.length; i++)
		{
			if (obj1.score[i] != obj2.score[i]) return false;
		}
		for (int i=0; i<obj1.passTimes.length; i++)
		{
			if (obj1.passTimes[i] != obj2.passTimes[i]) return false;
		}
		for (int i=0; i<obj1.abilStars.length; i++)
		{
			if (obj1.abilStars[i] != obj2.abilStars[i]) return false;
		}
		
		for (int i=0; i<obj1.imei.length; i++)
		{
			if (obj1.imei[i] != obj2.imei[i]) return false;
		}

		ret = true;
		return ret;
	}
	
	public boolean compareMainData(SaveData obj1, SaveData obj2)
	{
		boolean ret = false;
		
		if (obj1.currentSlot != obj2.currentSlot) return false;
		if (obj1.gameMode != obj2.gameMode) return false;
		if (obj1.userExit != obj2.userExit) return false;
		// Volumes are compared exactly, so values that differ by any float amount count as
		// different.
		if (obj1.AudioVolume != obj2.AudioVolume) return false;
		if (obj1.AudioOn != obj2.AudioOn) return false;
		
		ret = true;
		return ret;
	}
	
	/**
	 * Resets progress, statistics, scores, pass times, stars and view, but keeps name, timestamp
	 * and imei, so the profile stays loadable and keeps the same check-value key.
	 */
	public void fixProfile(SaveDataProfile toFix)
	{
		toFix.view =			"";
		toFix.level =         0;
		toFix.campScore =     0;
		toFix.survScore =     0;
		toFix.skillPoints =   0;
		toFix.statGamesPlayed = 0;
		toFix.statKills = 0;
		toFix.statCrystals = 0;
		toFix.statMines = 0;
		toFix.statTowers = 0;
		toFix.lastDp = 0;
		toFix.gameflags = 0;
		for (int i=0; i<toFix.score.length; i++)
		{
			toFix.score[i] = 0;
			toFix.passTimes[i] = 0;
		}
		for (int i=0; i<toFix.abilStars.length; i++)
		{
			toFix.abilStars[i] = 0;
		}
	}
	
	/**
	 * Byte layout: a view length byte and its characters, a name length byte and its characters,
	 * timestamp, level byte, campScore, survScore, skillPoints byte, 40 scores, 5 star bytes, 16
	 * imei bytes, 40 pass times, then gameflags and six statistics as 4-byte ints.
	 * deserializeProfile reads the same order, advancing 2 bytes per character.
	 */
	public byte[] serializeProfile(SaveDataProfile obj)
	{
		byte[] buff = null;
		int pos = 0;
		int num = 0;
		
		buff = new byte[getProfileDataLen(obj)];
		
		// The one-byte length prefix holds at most 127 characters.
		int len = (byte)obj.view.length();
		buff[pos] = (byte)len;
		pos++;
		for (int i=0; i<len; i++)
		{
			num = Utils.charIntoByteArr(obj.view.charAt(i), buff, pos);
			pos += num;
		}
		len = (byte)obj.name.length();
		buff[pos] = (byte)len;
		pos++;
		for (int i=0; i<len; i++)
		{
			num = Utils.charIntoByteArr(obj.name.charAt(i), buff, pos);
			pos += num;
		}
		num = Utils.intIntoByteArr(obj.timestamp, buff, pos);
		pos += num;
		
		buff[pos] = (byte)obj.level;
		pos++;
		num = Utils.intIntoByteArr(obj.campScore, buff, pos);
		pos += num;
		num = Utils.intIntoByteArr(obj.survScore, buff, pos);
		pos += num;
		buff[pos] = (byte)obj.skillPoints;
		pos++;
		
		for (int i=0; i<40; i++)
		{
			num = Utils.intIntoByteArr(obj.score[i], buff, pos);
			pos += num;
		}
		for (int i=0; i<5; i++)
		{
			buff[pos] = (byte)obj.abilStars[i];
			pos++;
		}
		for (int i=0; i<obj.imei.length; i++)
		{
			buff[pos] = obj.imei[i];
			pos++;
		}		
		
		for (int i=0; i<40; i++)
		{
			num = Utils.intIntoByteArr(obj.passTimes[i], buff, pos);
			pos += num;
		}
		num = Utils.intIntoByteArr(obj.gameflags, buff, pos);
		pos += num;
		num = Utils.intIntoByteArr(obj.statGamesPlayed, buff, pos);
		pos += num;
		num = Utils.intIntoByteArr(obj.statKills, buff, pos);
		pos += num;
		num = Utils.intIntoByteArr(obj.statCrystals, buff, pos);
		pos += num;
		num = Utils.intIntoByteArr(obj.statMines, buff, pos);
		pos += num;
		num = Utils.intIntoByteArr(obj.statTowers, buff, pos);
		pos += num;
		num = Utils.intIntoByteArr(obj.lastDp, buff, pos);
		pos += num;
		
		return buff;
	}
	
	/**
	 * Writes the same layout as serializeProfile into a caller buffer at shift; returns false when
	 * the buffer is null or shorter than shift plus getProfileDataLen.
	 */
	public boolean serializeProfileInplace(SaveDataProfile obj, byte[] data, int shift)
	{
		boolean ret = false;
		byte[] buff = data;
		int pos = shift;
		int num = 0;
		
		if (buff== null)
		{
			ret = false;
		}
		else
		{
			int length = getProfileDataLen(obj);
			if (buff.length < (length+ shift))
			{
				ret = false;
			}
			else
			{
				int len = (byte)obj.view.length();
				buff[pos] = (byte)len;
				pos++;
				for (int i=0; i<len; i++)
				{
					num = Utils.charIntoByteArr(obj.view.charAt(i), buff, pos);
					pos += num;
				}
				len = (byte)obj.name.length();
				buff[pos] = (byte)len;
				pos++;
				for (int i=0; i<len; i++)
				{
					num = Utils.charIntoByteArr(obj.name.charAt(i), buff, pos);
					pos += num;
				}
				num = Utils.intIntoByteArr(obj.timestamp, buff, pos);
				pos += num;
				
				buff[pos] = (byte)obj.level;
				pos++;
				num = Utils.intIntoByteArr(obj.campScore, buff, pos);
				pos += num;
				num = Utils.intIntoByteArr(obj.survScore, buff, pos);
				pos += num;
				buff[pos] = (byte)obj.skillPoints;
				pos++;
				
				for (int i=0; i<40; i++)
				{
					num = Utils.intIntoByteArr(obj.score[i], buff, pos);
					pos += num;
				}
				for (int i=0; i<5; i++)
				{
					buff[pos] = (byte)obj.abilStars[i];
					pos++;
				}

				for (int i=0; i<obj.imei.length; i++)
				{
					buff[pos] = obj.imei[i];
					pos++;
				}		


				for (int i=0; i<40; i++)
				{
					num = Utils.intIntoByteArr(obj.passTimes[i], buff, pos);
					pos += num;
				}

				num = Utils.intIntoByteArr(obj.gameflags, buff, pos);
				pos += num;
				num = Utils.intIntoByteArr(obj.statGamesPlayed, buff, pos);
				pos += num;
				num = Utils.intIntoByteArr(obj.statKills, buff, pos);
				pos += num;
				num = Utils.intIntoByteArr(obj.statCrystals, buff, pos);
				pos += num;
				num = Utils.intIntoByteArr(obj.statMines, buff, pos);
				pos += num;
				num = Utils.intIntoByteArr(obj.statTowers, buff, pos);
				pos += num;
				num = Utils.intIntoByteArr(obj.lastDp, buff, pos);
				pos += num;
				
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Decodes the serializeProfile layout starting at shift into obj. Returns false for null or
	 * empty input, or when the data is shorter than the length the two string prefixes imply.
	 */
	public boolean deserializeProfile(SaveDataProfile obj, byte[] data, int shift)
	{
		boolean ret = false;
		int pos = shift;
		
		if (data == null || obj == null || data.length == 0)
		{
			ret = false;
		}
		else
		{
			// data[shift] is the view length, and the name length byte follows 2 bytes per view
			// character later; with view "map" that byte is at shift+7.
			int length =  1 + 1 + data[shift]*2
			+ data[data[shift]*2 +1 +shift]*2 +4
			+1+4+4+1+160
			+5+16+160+4+4
			+4+4+4+4+4;
			if (data.length >= length + shift)
			{
				ret = true;
			
				char chars[];
				byte len = data[pos];
				pos++;
				chars = new char[len];
				for (int i=0; i<len; i++)
				{
					chars[i] = Utils.charFromByteArr(data, pos);
					pos += 2;
				}
				obj.view =  new String(chars);
				
				len = data[pos];
				pos++;
				chars = new char[len];
				for (int i=0; i<len; i++)
				{
					chars[i] = Utils.charFromByteArr(data, pos);
					pos += 2;
				}
				obj.name = new String(chars);
				
				int num = Utils.intFromByteArr(data, pos);
				obj.timestamp = num;
				pos += 4;
				
				obj.level = data[pos];
				pos++;
				num = Utils.intFromByteArr(data, pos);
				obj.campScore = num;
				pos += 4;
				num = Utils.intFromByteArr(data, pos);
				obj.survScore = num;
				pos += 4;
				obj.skillPoints = data[pos];
				pos += 1;
				
				for (int i=0; i<40; i++)
				{
					num = Utils.intFromByteArr(data, pos);
					obj.score[i] = num;
					pos += 4;
				}
				for (int i=0; i<5; i++)
				{
					obj.abilStars[i] = data[pos];
					pos++;
				}
				
				for (int i=0; i< obj.imei.length; i++)
				{
					obj.imei[i] = data[pos];
					pos++;
				}
				
				for (int i=0; i<40; i++)
				{
					num = Utils.intFromByteArr(data, pos);
					obj.passTimes[i] = num;
					pos += 4;
				}
				num = Utils.intFromByteArr(data, pos);
				obj.gameflags = num;
				pos += 4;
				num = Utils.intFromByteArr(data, pos);
				obj.statGamesPlayed = num;
				pos += 4;
				num = Utils.intFromByteArr(data, pos);
				obj.statKills = num;
				pos += 4;
				num = Utils.intFromByteArr(data, pos);
				obj.statCrystals = num;
				pos += 4;
				num = Utils.intFromByteArr(data, pos);
				obj.statMines = num;
				pos += 4;
				num = Utils.intFromByteArr(data, pos);
				obj.statTowers = num;
				pos += 4;
				num = Utils.intFromByteArr(data, pos);
				obj.lastDp = num;
				pos += 4;
			}
			else
			{
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Buffer size used by serializeProfile: 393 bytes plus 2 per character of view and name.
	 * Example: view "map" and name "Tom" give 393 + 12 = 405 bytes.
	 */
	public int getProfileDataLen(SaveDataProfile profile)
	{
		if (profile == null) return 0;
		return 1 + 1 + profile.name.length()*2
		+ profile.view.length()*2 +4
		+1+4+4+1+160
		+5+16+160+4+4
		+4 +4 +4 +4
		+4+4+4;
	}

	/**
	 * CRC32 of the bytes, laid into 4 bytes, with the first and last swapped, then encoded with
	 * the 4 bytes of secValue as key and read back as an int. Must stay identical to
	 * getValue(profile), or every saved profile fails its check on load.
	 */
	public int getValue(byte[] data, int secValue)
	{
		byte crcBytes[] = new byte[4];
		byte key[] = new byte[4];
		
		Utils.intIntoByteArr(secValue, key, 0);
		int crc = Utils.crc32(data, 0, data.length);
		
		Utils.intIntoByteArr(crc, crcBytes, 0);
		byte tmp_swap = crcBytes[0];
		crcBytes[0] = crcBytes[3];
		crcBytes[3] = tmp_swap;
		
		Utils.encodeByteArray(crcBytes, key);
		
		return Utils.intFromByteArr(crcBytes, 0);
	}
	/**
	 * Same computation as getValue(byte[], int), over a fresh serializeProfile of the profile and
	 * keyed by its timestamp.
	 */
	public int getValue(SaveDataProfile profile)
	{
		int ret = 0;

		byte profBytes[] = null;
		
		profBytes = serializeProfile(profile);
		byte crcBytes[] = new byte[4];
		byte key[] = new byte[4];
		
		Utils.intIntoByteArr(profile.timestamp, key, 0);
		int crc = Utils.crc32(profBytes, 0, profBytes.length);
		
		Utils.intIntoByteArr(crc, crcBytes, 0);
		byte tmp_swap = crcBytes[0];
		crcBytes[0] = crcBytes[3];
		crcBytes[3] = tmp_swap;
		
		Utils.encodeByteArray(crcBytes, key);
		
		ret = Utils.intFromByteArr(crcBytes, 0);
		
		return ret;
	}


	/**
	 * Locking stops only the automatic retries in processOnlineRequest; direct calls to
	 * doInitialOnlineRequest still send.
	 */
	public void setInitReqLocked(boolean mInitReqLocked) {
		this.mInitReqLocked = mInitReqLocked;
	}
	
	/**
	 * Fills data from a private file only when the file's available size equals data.length
	 * exactly. Returns 0 on success, 1 on a size mismatch, 2 when opening fails and 3 on a read
	 * error.
	 */
	public int readDataSimplyInPlace(String filename, byte[] data)
	{
		int ret = 0; //0-ok; 1 size mismatch; 2 open failed; 3 read error; 
		boolean can_read = false;
		
		FileInputStream fis = null;
		int availableSize = 0;
		boolean can_read_size = false;
		try
		{
			fis = Hub.MainContext.openFileInput(filename);
			availableSize = fis.available();
			can_read_size = true;
		}
		catch (Exception e)
		{
			can_read_size = false;
			ret = 2;
		}
		
		if (can_read_size)
		{
			if (availableSize != data.length)
			{
				try
				{
					fis.close();
				} catch (IOException e) {
				}
				ret = 1;
			}
			else
			{
				try
				{
					fis.read(data);
					fis.close();
					can_read = true;
				}
				catch (Exception e)
				{
					can_read = false;
				}
				
				if (!can_read)
				{
					try
					{
						fis.close();
					} catch (IOException e) {
					}
					ret = 3;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Writes one byte per int to a private file; FileOutputStream.write(int) keeps only the low 8
	 * bits, so 300 is stored as 44.
	 */
	public boolean writeDataFromIntArraySimply(String globname, int[] arr, int val)
	{
		boolean ret = false;
		
		FileOutputStream fos = null;

		try
		{
			fos = Hub.MainContext.openFileOutput(globname, Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
			fos = null;
		}
		
		if (fos != null)
		{
			boolean okay = false;
			try
			{
				for (int i=0; i<arr.length; i++)
				{
					fos.write(arr[i]);
				}
				okay = true;
			}
			catch (Exception e) {
			}
			try
			{
				fos.flush();
				fos.close();
			}
			catch (Exception e)
			{
			}
			ret = okay;
		}
		
		return ret;
	}
	
	public boolean writeDataSimply(String globname, byte[] data)
	{
		return writeDataSimply(globname, data, -1);
	}
	
	/**
	 * len -1 writes the whole array. Opening the file replaces its content before the write, so a
	 * failed write returns false and leaves an empty or partial file; null data fails the same
	 * way.
	 */
	public boolean writeDataSimply(String globname, byte[] data, int len)
	{
		boolean ret = false;
		int realLen = 0;
		if (data != null)
		{
			realLen = (len == -1 ? data.length : len );
		}
		FileOutputStream fos = null;

		try
		{
			fos = Hub.MainContext.openFileOutput(globname, Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
			fos = null;
		}
		
		if (fos != null)
		{
			boolean okay = false;
			try
			{
				fos.write(data, 0, realLen);
				okay = true;
			}
			catch (Exception e) {
			}
			try
			{
				fos.flush();
				fos.close();
			}
			catch (Exception e)
			{
			}
			ret = okay;
		}
		
		return ret;
	}
}
