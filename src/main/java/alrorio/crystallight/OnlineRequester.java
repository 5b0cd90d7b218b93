/*
 * Runs a background polling thread that carries game requests and a serial check to a remote
 * server and hands the answers back to the game thread. A request method fills the single shared
 * MsgStruct under mMsgLock and sets mStatus to STATUS_DATA_SET. run() then marks it busy, builds a
 * keyed, encoded and checksummed packet, sends it through Utils, and parses the reply into the
 * holder fields under mDataLock. The game thread polls processRequest, which reports the final
 * status once and resets it to ready, and then copies results out with the getters. When
 * Hub.FakeNetwork is set, requests bypass the thread and processRequest drives dbg helpers that
 * make up answers. A separate sys status and buffer carry the serial exchange.
 */
package alrorio.crystallight;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import alrorio.crlengine.Utils;
import alrorio.crystallight.DataHolder.SaveDataProfile;

public class OnlineRequester extends Thread 
{
	/**
	 * Counted in seconds of accumulated Hub.TimeQuantum, and read only on the fake-network path:
	 * processRequest fails a request after 5 s, and dbgIsReqEmergencyPassed waits half of it, 2.5
	 * s.
	 */
	private static final float 	REQUEST_TIMEOUT =	5.0f;
	/**
	 * processSysRequest adds Hub.TimeQuantum to Period while a retry is pending, and once Period
	 * passes 30 it sends a new sys request.
	 */
	public static final float 	SYS_TIMEOUT 	=	30.0f;
	
	/**
	 * READY, DATA_SET and BUSY form the handoff between threads; every other value is a final
	 * result that processRequest or resetSysRespond turns back into READY after it has been seen.
	 */
	public static final int		STATUS_READY				= 	0;
	public static final int		STATUS_BUSY					= 	1;
	public static final int		STATUS_FAILED				= 	2;
	/**
	 * Set by a request method once mMsg is filled; run() acts only on this value, so any other
	 * status leaves the worker idle.
	 */
	private static final int	STATUS_DATA_SET				= 	3;
	public static final int		STATUS_SUCCESS_EMERGENCY	= 	12;
	public static final int		STATUS_SUCCESS_USER_PROFILE	= 	10;
	public static final int		STATUS_SUCCESS_SCORES		= 	11;
	public static final int		STATUS_SUCCESS_NEWNAME		= 	13;
	public static final int		STATUS_SUCCESS_TEST			= 	16;
	public static final int		STATUS_SUCCESS_PLACE		= 	14;
	public static final int		STATUS_SUCCESS_NO_RECORD	= 	15;
	public static final int     STATUS_SUCCESS_NO_NEWS	    = 	21;	
	public static final int     STATUS_SUCCESS_HAVE_NEWS	= 	20;	
	public static final int		STATUS_SUCCESS_SYS			= 	90;
	public static final int		STATUS_FAIL_SYS				= 	91;
	String unusedText ="";
	
	/**
	 * As a data index these two values select campScore or survScore instead of a slot of the
	 * profile's score array; any other index reads profile.score at that index directly.
	 */
	public static final int	DATAINDEX_TOTAL_CAMPAIGN_SCORE	= 	1000*10;
	public static final int	DATAINDEX_BATTLE_SCORE			= 	1000*20;
	
	//***************************************************************************
	// Fake network score table generation.
	private static final	double 		DBG_PLSCORE_A			= 1.02;
	/**
	 * The fake score curve is linear: the score for a place is 30000 minus three times the place.
	 */
	private static final	double 		DBG_PLSCORE_B			= 30000;
	private static final int DBG_SCORETABLE_SIZE = 5000;	
	private static final String[] mDbgSurnames = { "Anderson", "Bush", "Clinton", "Dorian",
												"Foster", "Ivanov", "Lee",  "Marx",
												"Rabinovich", "Washington", "Zoppa" };										
	private static final String[] mDbgFirstNames = { "Andy", "Mary", "Noy",  "Oscar", "Peter",
												"Rachel", "Sean", "Teddy", "Uta", "Nick", "Dick", "Nancy", "" };

	/**
	 * Inverse of dbgGetScoreForPlace, with integer division truncating: a score of 29700 gives
	 * (30000-29700)/3 = 100, and scores above 30000 give negative places.
	 */
	private int dbgGetPlaceForScore( int score )
	{
		return (int)( (DBG_PLSCORE_B - score) / 3 ); 	
	}
	/**
	 * Place 100 gives 30000 - 300 = 29700. Lower places get higher scores.
	 */
	private int dbgGetScoreForPlace( int place )
	{
		return (int)( DBG_PLSCORE_B - place * 3 );
	}
	/**
	 * Shared between the game thread and run(), so it is atomic and is read without a lock;
	 * request methods accept work only while it is READY.
	 */
	private AtomicInteger mStatus = new AtomicInteger(STATUS_READY);
	/**
	 * The status last reported to the game thread; it is updated by processRequest and by most
	 * request methods, and getStatus returns it without touching mStatus.
	 */
	private int mGotStatus = STATUS_READY;

	//////////////////////   Variables for Algorithms
	private Lock mMsgLock = new ReentrantLock();
	/**
	 * mMsgLock guards mMsg and the sys message fields while they are filled or turned into a
	 * packet; mDataLock guards the result holders that the getters copy out.
	 */
	private Lock mDataLock = new ReentrantLock();
	
	private String mUniqNameAtomicHolder = "";
	/**
	 * One name per score-table row; there are 100 entries, which matches the cap of 100 rows that
	 * sendRequestScoreTable applies.
	 */
	private String[] mNamesAtomicHolder = new String[100];
	private DataHolder.SaveDataProfile[] mEmergencyProfilesAtomicHolder = null;
	/**
	 * Slot 0 holds a count, a place or a timestamp, depending on the reply; slots 1..100 hold
	 * score rows, and slots 1..16 hold the 16 bytes returned by the test, no-record and profile
	 * replies.
	 */
	private int[] mIntArrayAtomicHolder =  new int[101];

	//////////////////////   Game related variables
	private int mDebugReqDataIndex = 0;
	private int mDebugReqFirstPos = 0;
	private int mDebugReqRecNum = 0;
	private String mDebugReqIMEI = "";
	private int mDebugReqType = REQTYPE_SCORES;
	/**
	 * Counts busy time only on the fake-network path; processRequest resets it to zero on success
	 * and fails the request once it exceeds REQUEST_TIMEOUT.
	 */
	private float mReqTimer = 0;
	private DataHolder.SaveDataProfile mDbgUserProfile  = null;
		
	/**
	 * The one reusable request record. The meaning of the val fields depends on type: for scores
	 * val1 is the data index, val2 the first position and val3 the row count; for place val3 is
	 * the profile timestamp and val4 the data index.
	 */
	public static class MsgStruct
	{
		public SaveDataProfile profile = null;
		public String imei = "";
		public int val1 = 0;
		public int val2 = 0;
		public int val3 = 0;
		public int val4 = 0;
		public int type = REQTYPE_SCORES;		
        public int last_news_code=0;
        public byte lang=0;
        public byte game_id=0;
	}
	/**
	 * Only one instance exists, so only one game request can be pending at a time; each request
	 * method refuses to overwrite it unless mStatus is READY.
	 */
	private MsgStruct mMsg = new MsgStruct();
	
	//////////////////////   System related variables
	private byte[] mByteArrayAtomicHolderSys = new byte[544];
	/**
	 * Kept apart from mStatus so the serial exchange can be queued while a game request is in
	 * flight. mByteArrayAtomicHolderSys keeps the server error code in byte 0 and up to 543
	 * payload bytes in bytes 1..543.
	 */
	private AtomicInteger mSysStatus = new AtomicInteger(STATUS_READY);
	public String mSysMsg = "";
	public int mSysGame = 0;
	/**
	 * Period and SendRequest together form the retry timer that processSysRequest uses after a
	 * failed sys exchange.
	 */
	public float Period = 0;
	/**
	 * Becomes true once the serial exchange has succeeded; processSysRequest does nothing after
	 * that.
	 */
	private boolean sys_ok = false;
	public boolean SendRequest = false;
	
	//////////////////////   Used only when Hub.FakeNetwork is set
	/////////////////////////////////////////////////////////////////////
	private float mDbgReqTimer = 0;
	/**
	 * Emulates a place reply after 1.5 s of polling. A random miss returns false, which
	 * processRequest treats as still busy, so the call is simply retried. On a hit the place comes
	 * from the profile's score: a score of 29700 gives place 100, and the +1 makes it 101.
	 */
	private boolean dbgIsReqPlacePassed()
	{
		mDbgReqTimer += Hub.TimeQuantum;
		if( mDbgReqTimer < 1.5f )
			return false;
		mDbgReqTimer = 0;
		//40% of failed connection 
		if( Math.random() > 0.6 )
			return false;
		int s = 0;
		switch( mDebugReqDataIndex )
		{
		case DATAINDEX_TOTAL_CAMPAIGN_SCORE: s = mDbgUserProfile.campScore; break;
		case DATAINDEX_BATTLE_SCORE: s = mDbgUserProfile.survScore; break;
		default: s = mDbgUserProfile.score[ mDebugReqDataIndex ]; break;
		}
		mIntArrayAtomicHolder[ 0 ] = dbgGetPlaceForScore( s );
		if( mIntArrayAtomicHolder[ 0 ] > 0 )
			mIntArrayAtomicHolder[ 0 ] += 1;
		return true;
	}

	/**
	 * Returns 0 while still busy, 1 for an accepted profile, and 2 when the profile name equals
	 * "Player", after first storing a replacement name. processRequest maps 2 to
	 * STATUS_SUCCESS_NEWNAME.
	 */
	private int dbgIsReqProfilePassed()
	{
		mDbgReqTimer += Hub.TimeQuantum;
		if( mDbgReqTimer < 2.5f )
			return 0;
		mDbgReqTimer = 0;
		//40% of failed connection 
		if( Math.random() > 0.6 )
			return 0;
		int s = 1;
		///////////////////////////////////////////////////////////
		if( mDbgUserProfile.name.compareTo( "Player" ) == 0 )
		{
			mUniqNameAtomicHolder = "Corrected_name";
			s = 2;
		}
    
		return s;  //NO errors 
	}

	/**
	 * After 2.5 s it builds seven synthetic profiles in the holder; on a miss it returns false, so
	 * processRequest keeps the request busy.
	 */
	private boolean dbgIsReqEmergencyPassed()
	{
		mDbgReqTimer += Hub.TimeQuantum;
		if( mDbgReqTimer < REQUEST_TIMEOUT * 0.5f )
			return false;
		mDbgReqTimer = 0;
		//40% of failed connection 
		if( Math.random() > 0.6 )
			return false;
    
		mEmergencyProfilesAtomicHolder = new SaveDataProfile[ 7 ];
		
		// Each profile's campScore is the sum of all its random level scores, so campaign totals
		// stay consistent with the per-level values.
		for( int i=0; i<7; ++i )
		{
			SaveDataProfile prof = new SaveDataProfile();
			for( int q=0; q<prof.abilStars.length; ++q )
				prof.abilStars[ q ] = q;
			prof.campScore = 0;
			for( int q=0; q<prof.score.length; ++q )
				prof.score[ q ] = (int)(10000 + Math.random()*500000);
			for( int q=0; q<prof.score.length; ++q )
				prof.campScore += prof.score[ q ];
			for( int q=0; q<prof.passTimes.length; ++q )
				prof.passTimes[ q ] = q;
			prof.gameflags = 3;
			prof.survScore = (int)(10000 + Math.random()*500000);
			prof.level = 1;
			prof.skillPoints = 1;
			prof.timestamp = (int)( System.currentTimeMillis() / 1000 );
			prof.view = "it's a test!";
			prof.name = "fplayer"+i;
			prof.statGamesPlayed = 40;
			prof.statKills = 30;
			prof.statCrystals = 440;
			prof.statMines = 3320;
			prof.statTowers = 330;
			prof.lastDp = 230;
			// The loop length comes from Hub.Imei but the characters come from mDebugReqIMEI;
			// emergencyProfilesRequest copies Hub.Imei into mDebugReqIMEI, so the two are expected
			// to be the same length.
			for( int q=0; q<Hub.Imei.length(); ++q )
				prof.imei[ q ] =  Utils.charToFourBites( mDebugReqIMEI.charAt( q ) );
			prof.timestamp = (int)( System.currentTimeMillis() / 1000 );
			mEmergencyProfilesAtomicHolder[ i ] = prof;
		}
		return true;
	}
  
	/**
	 * After 0.5 s it writes the row count into slot 0, then fills that many rows starting at
	 * mDebugReqFirstPos. Names come from two tables stepped with different strides, and the
	 * player's own score and name replace the first row whose score range contains that score.
	 */
	private int dbgIsReqScoretablePassed()
	{
		mDbgReqTimer += Hub.TimeQuantum;
		if( mDbgReqTimer < 0.5f )
			return 0;
		mDbgReqTimer = 0;
		//30% of failed connection 
		if( Math.random() > 0.7 )
			return 0;
		int s = 1;
		mIntArrayAtomicHolder[ 0 ] = mDebugReqRecNum;
		int prev = 10000000;
		int put_own = 0;
		for( int c=0; c<mDebugReqRecNum; ++c )
		{
			int curr = c + mDebugReqFirstPos;
			// The offsets vary with row, start position and data index. With firstPos 0 and index
			// 0, row 0 uses first-name index 2 and surname index 2, and row 1 uses (7+2)%13 = 9
			// and (3+2)%11 = 5.
			int first_name = ( (c*7) + mDebugReqFirstPos + mDebugReqDataIndex + 2 ) % mDbgFirstNames.length;
			int second_name = ( (c*3) + mDebugReqFirstPos + mDebugReqDataIndex + 2 ) % mDbgSurnames.length;
			mNamesAtomicHolder[ c ] = mDbgFirstNames[ first_name ] + " " + mDbgSurnames[ second_name ];
			mIntArrayAtomicHolder[ c+1 ] = dbgGetScoreForPlace( curr );
			// prev is the score of the place above. It stays at 10,000,000 only while curr is 0 or
			// 1, so any own score fits at the very top. For example, with firstPos 10 row 0 covers
			// 29970..29973, and an own score of 29971 takes that row.
			if( curr > 1 )
				prev = dbgGetScoreForPlace( curr-1 );
			int own_score = 0;
			switch( mDebugReqDataIndex )
			{
			case DATAINDEX_TOTAL_CAMPAIGN_SCORE: own_score = mDbgUserProfile.campScore; break;
			case DATAINDEX_BATTLE_SCORE: own_score = mDbgUserProfile.survScore; break;
			default: own_score = mDbgUserProfile.score[ mDebugReqDataIndex ]; break;
			}
			
			// put_own lets the player's row be inserted only once, even when neighbouring ranges
			// overlap at a boundary score.
			if( ( own_score <= prev ) && ( own_score >= mIntArrayAtomicHolder[ c+1 ] ) && ( put_own == 0 ) )
			{
				mIntArrayAtomicHolder[ c+1 ] = own_score;
				mNamesAtomicHolder[ c ] = mDbgUserProfile.name;
				put_own = 1;
			}
		}
		s = 1;  //NO errors
		return s;
	}

	/**
	 * Reset at the start of each processMessage call and set by any send, checksum, type or bounds
	 * failure; each branch checks it at the end to pick a failure or success status.
	 */
	private boolean mError = false;
	
	//*******************************************************************************************************************
	private static byte[] s_byte_buf = new byte[2732];
	private static byte[] s_key_buf = new byte[ 4 ];
	private static char[] s_char_buf = new char[5364];
	private static Lock sMsgLock = new ReentrantLock();
	/**
	 * Each outgoing packet starts with one of these codes as an int, and each decoded reply starts
	 * with a code as a byte. A reply may answer with a related code: NO_RECORD for PLACE,
	 * USERPROFILE_NAME for USERPROFILE, or SYS_ERR for SYS.
	 */
	public static final int REQTYPE_NONE 					= 0;
	public static final int REQTYPE_SCORES 					= 1;
	public static final int REQTYPE_USERPROFILE 			= 2;
	public static final int REQTYPE_EMERGENCY_ALL_PROFILES 	= 3;
	public static final int REQTYPE_PLACE 					= 4;
	public static final int REQTYPE_NO_RECORD 				= 6;
	public static final int REQTYPE_TEST 					= 7;
	public static final int REQTYPE_USERPROFILE_NAME 		= 5;
	public static final int REQTYPE_NEWS                        = 24;
	public static final int REQTYPE_PHONE 					= 80;
	public static final int REQTYPE_SYS                     = 90;
	public static final int REQTYPE_SYS_ERR                 = 91;
//sub types
	public static final int REQTYPE_SUB_CONFIG			   	= 1000;
	public static final int REQTYPE_SUB_EXCEPTION			= 2000; 
	public static final int REQTYPE_SUB_SUCCESS_STORY		= 3000;

	/**
	 * Packs the fields in a fixed order, each string length-prefixed and cut to a maximum. The
	 * payload is then encoded with a fresh key, the key is appended in the clear, and crc16 over
	 * payload plus key is appended. Finally every byte is expanded into two chars. Returns the
	 * char count, which is twice the byte count.
	 */
	public static int getPhoneRequestString( int msgtype, String msgBody, String msgTheme, int msgValue, String lastMsgTimestamp )
	{
		int COUNTER = 0;
		COUNTER += Utils.intIntoByteArr( REQTYPE_PHONE, s_byte_buf, COUNTER );
		// All 18 IMEI bytes are zeroed first, so an IMEI shorter than 18 chars is padded with
		// zeros; each char goes into its own byte as a four-bit value.
		for( int q=0; q<18; ++q )
				s_byte_buf[ COUNTER + q ] = 0;
		for( int q=0; q<Hub.Imei.length(); ++q )
				s_byte_buf[ COUNTER + q ] = Utils.charToFourBites( Hub.Imei.charAt( q ) );
		COUNTER += 18;
		
		int q = 0;
		
		// getBytes uses the platform default charset, and the caps count bytes, not characters;
		// the theme's length of up to 255 is kept in a signed byte, so values above 127 are stored
		// as negative bytes.
		byte[] bd = msgBody.getBytes();
		q = bd.length;
		if( q > 64 )
			q = 64;
		s_byte_buf[COUNTER++] = (byte)q;
		for( int g=0; g<q; ++g )
			s_byte_buf[COUNTER+g] = bd[g];
		COUNTER += q;
		
		byte[] bt = msgTheme.getBytes();
		q = bt.length;
		if( q > 255 )
			q = 255;
		s_byte_buf[COUNTER++] = (byte)q;
		for( int g=0; g<q; ++g )
			s_byte_buf[COUNTER+g] = bt[g];
		COUNTER += q;
		
		COUNTER += Utils.intIntoByteArr( msgValue, s_byte_buf, COUNTER );
		
		byte[] brt = lastMsgTimestamp.getBytes();
		q = brt.length;
		if( q > 1500 )
			q = 1500;
		// This length gets two bytes because it can reach 1500, which does not fit in the single
		// length byte used for the other strings.
		COUNTER += Utils.int16IntoByteArr( q, s_byte_buf, COUNTER );
		for( int g=0; g<q; ++g )
			s_byte_buf[COUNTER+g] = brt[g];
		COUNTER += q;
		
		// elapsedRealtime counts from device boot, so this sends the uptime in seconds, not
		// wall-clock time.
		long tstamp = (int)( SystemClock.elapsedRealtime() / 1000 );
		COUNTER += Utils.intIntoByteArr( msgtype, s_byte_buf, COUNTER );
		COUNTER += Utils.intIntoByteArr( (int)tstamp, s_byte_buf, COUNTER );
		
		byte[] ba = Utils.getSoftwareVersion().getBytes();
		q = ba.length;
		if( q > 31 )
			q = 31;
		s_byte_buf[COUNTER++] = (byte)q;
		for( int g=0; g<q; ++g )
			s_byte_buf[COUNTER+g] = ba[g];
		COUNTER += q;
		////////
		s_byte_buf[COUNTER++] = 3;
		////////
		Utils.genNewKey( s_key_buf );
		Utils.encodeByteArray( s_byte_buf, s_key_buf, COUNTER);
		for( q=0; q<4; ++q )
			s_byte_buf[ COUNTER + q ] = s_key_buf[ q ];
		COUNTER += 4;
	
		int chk = Utils.crc16( s_byte_buf, COUNTER );
		COUNTER += Utils.intIntoByteArr( chk, s_byte_buf, COUNTER );
		Utils.bytesToChars(s_byte_buf, s_char_buf, COUNTER);
		return (COUNTER*2);
	}

	//*******************************************************************************************************************
	public boolean sendRequestTest()
	{
		// Queues a network test only while idle. On the fake network it returns true but queues
		// nothing and leaves the status READY. The synthetic profile sets survScore to the current
		// epoch seconds, names itself after the IMEI plus that number, and carries the error
		// counter in lastDp. The loop needs Hub.Imei to have at least 15 chars.
		if( mStatus.get() != STATUS_READY )
		{
			return false;
		}
		else
		{
			if( !Hub.FakeNetwork )
			{
				DataHolder.SaveDataProfile prof = new SaveDataProfile();
				for( int q=0; q<prof.abilStars.length; ++q )
					prof.abilStars[ q ] = q;
				prof.campScore = 0;
				for( int q=0; q<prof.score.length; ++q )
					prof.score[ q ] = (int)(10000 + Math.random()*500000);
				for( int q=0; q<prof.score.length; ++q )
					prof.campScore += prof.score[ q ];
				for( int q=0; q<prof.passTimes.length; ++q )
					prof.passTimes[ q ] = q;
				prof.gameflags = 3;
				prof.survScore = (int)( System.currentTimeMillis() / 1000 );
				prof.level = 1;
				prof.skillPoints = 1;
				prof.timestamp = Hub.NetworkTimestamp;
				prof.view = "";
				prof.name = Hub.Imei + Integer.toString(prof.survScore);
				prof.statGamesPlayed = 40;
				prof.statKills = 30;
				prof.statCrystals = 440;
				prof.statMines = 3320;
				prof.statTowers = 330;
				prof.lastDp = Hub.NetworkErrors;
				for( int q=0; q<15; ++q )
					prof.imei[ q ] =  Utils.charToFourBites( Hub.Imei.charAt( q ) );
				// The message is filled under the lock and the status is set only after that, so
				// run(), which waits for DATA_SET, never picks up a half-written message.
				mMsgLock.lock();
				try
				{
					mMsg.imei = "";
					mMsg.val1 = 0;
					mMsg.val2 = 0;
					mMsg.val3 = 0;
					mMsg.val4 = 0;
					mMsg.type = REQTYPE_TEST;
					mMsg.profile = prof;
				}
				finally
				{
					mMsgLock.unlock();
				}
				mStatus.set( STATUS_DATA_SET );
				// Setting mGotStatus here lets getStatus report busy at once, before the next
				// processRequest call refreshes it.
				mGotStatus = STATUS_BUSY;
			}
		}
		return true;
	}
	
    public boolean newsRequest( int lnc, byte lang, byte game_id )
    {
    	if( mStatus.get() != STATUS_READY )
    	{
    		return false;
    	}
    	else
    	{
    		// Only the type and news fields are written; processNewsMessage reads only those, so
    		// values left from an earlier request do not matter.
    		mMsgLock.lock();
			try
			{
				mMsg.type = REQTYPE_NEWS;
				mMsg.last_news_code=lnc;
				
				mMsg.lang=lang;
				mMsg.game_id=game_id;
			}
			finally
			{
				mMsgLock.unlock();
			}
			mStatus.set( STATUS_DATA_SET );
			mGotStatus = STATUS_BUSY;
    	}
		return true;
    }	
	//*******************************************************************************************************************
	public int getRequestString( int tp, int v1, int v2, int v3, int v4, SaveDataProfile prof, String imei )
	{
		// Builds the packet for a game request into byte_buf and char_buf using the same key and
		// checksum trailer as the phone packet. It returns the char count, or 0 for a type with no
		// case; the test branch in processMessage returns early on 0.
		switch( tp )
    	{
		case REQTYPE_TEST:
		case REQTYPE_USERPROFILE:
		{
			// Rewrites campScore on the profile it is given, summing the first Gb.CAMP_LEVELS_NUM
			// level scores; sendRequestProfile passes a copy, so the caller's profile is left as
			// it was.
			prof.campScore = 0;
			for( int q=0; q<Gb.CAMP_LEVELS_NUM; ++q )
				prof.campScore += prof.score[ q ];
			int COUNTER = 0;
			COUNTER += Utils.intIntoByteArr( tp, byte_buf, COUNTER );
			Hub.Data.serializeProfileInplace( prof, byte_buf, COUNTER );
			byte[] b = new byte[ byte_buf[4] * 2 ];
			int BUF_START = 5;
			for( int q=0; q<byte_buf[4]*2; ++q )
				b[ q ] = byte_buf[ q+BUF_START ];

			// The encoded length is the serialized profile length plus the four-byte type prefix
			// written before it.
			COUNTER = Hub.Data.getProfileDataLen( prof ) + 4;
			Utils.genNewKey( key_buf );
			Utils.encodeByteArray( byte_buf, key_buf, COUNTER);
			for( int q=0; q<4; ++q )
				byte_buf[ COUNTER + q ] = key_buf[ q ];
			COUNTER += 4;
		
			int chk = Utils.crc16( byte_buf, COUNTER );
			COUNTER += Utils.intIntoByteArr( chk, byte_buf, COUNTER );
			Utils.bytesToChars(byte_buf, char_buf, COUNTER);
			return (COUNTER*2);
		}
		case REQTYPE_PLACE:
		{
			int COUNTER = 0;
			
			COUNTER += Utils.intIntoByteArr( tp, byte_buf, COUNTER );
			for( int q=0; q<imei.length(); ++q )
				byte_buf[ COUNTER + q ] = Utils.charToFourBites( imei.charAt( q ) );
			// The IMEI field always takes 16 bytes, whatever the length of the imei string.
			COUNTER += 16; 
			// Place packet: type, IMEI, profile timestamp (v3), data index (v4); v1 and v2 are not
			// sent.
			COUNTER += Utils.intIntoByteArr( v3, byte_buf, COUNTER );
			COUNTER += Utils.intIntoByteArr( v4, byte_buf, COUNTER );
			
			Utils.genNewKey( key_buf );
			Utils.encodeByteArray( byte_buf, key_buf, COUNTER);
			for( int q=0; q<4; ++q )
				byte_buf[ COUNTER + q ] = key_buf[ q ];
			COUNTER += 4;
			
			int chk = Utils.crc16( byte_buf, COUNTER );
			COUNTER += Utils.intIntoByteArr( chk, byte_buf, COUNTER );
			Utils.bytesToChars(byte_buf, char_buf, COUNTER);
			return (COUNTER*2);			
		}
		case REQTYPE_EMERGENCY_ALL_PROFILES:
		{
			int COUNTER = 0;
			
			// Emergency packet: only the type and the 16-byte IMEI field.
			COUNTER += Utils.intIntoByteArr( tp, byte_buf, COUNTER );
			for( int q=0; q<imei.length(); ++q )
				byte_buf[ COUNTER + q ] = Utils.charToFourBites( imei.charAt( q ) );
			COUNTER += 16; 
			
			Utils.genNewKey( key_buf );
			Utils.encodeByteArray( byte_buf, key_buf, COUNTER);
			for( int q=0; q<4; ++q )
				byte_buf[ COUNTER + q ] = key_buf[ q ];
			COUNTER += 4;
			
			int chk = Utils.crc16( byte_buf, COUNTER );
			COUNTER += Utils.intIntoByteArr( chk, byte_buf, COUNTER );
			Utils.bytesToChars(byte_buf, char_buf, COUNTER);
			return (COUNTER*2);			
		}	
		case REQTYPE_SCORES:
		{
			int COUNTER = 0;
			
			// Score-table packet: type, data index, first position, row count.
			COUNTER += Utils.intIntoByteArr( tp, byte_buf, COUNTER );
			COUNTER += Utils.intIntoByteArr( v1, byte_buf, COUNTER );
			COUNTER += Utils.intIntoByteArr( v2, byte_buf, COUNTER );
			COUNTER += Utils.intIntoByteArr( v3, byte_buf, COUNTER );
			
			Utils.genNewKey( key_buf );
			Utils.encodeByteArray( byte_buf, key_buf, COUNTER);
			for( int q=0; q<4; ++q )
				byte_buf[ COUNTER + q ] = key_buf[ q ];
			COUNTER += 4;
		
			int chk = Utils.crc16( byte_buf, COUNTER );
			COUNTER += Utils.intIntoByteArr( chk, byte_buf, COUNTER );
			Utils.bytesToChars(byte_buf, char_buf, COUNTER);
			return (COUNTER*2);			
		}
		default:
			return 0;
    	}
	}

	/////////////////////////////////////////////////////////////////////
	public void test1()
	{
		// Runs an emergency-profile exchange on the calling thread: it queues the request, then
		// processes mMsg directly instead of waiting for run().
		emergencyProfilesRequest();
	    processMessage(mMsg);
	}
	/////////////////////////////////////////////////////////////////////
	private byte[] byte_buf = new byte[3000];
	private byte[] key_buf = new byte[ 4 ];
	private char[] char_buf = new char[6000];
	/////////////////////////////////////////////////////////////////////
	public static void processPhoneMessage( int msgtype, String msgBody, String msgTheme, int msgValue, String lastMsgTimestamp )
	{
		// Static and synchronous: builds and sends a phone message on the caller's thread, and the
		// static lock stops two callers from overwriting the shared static buffers.
		int cc=0;
		sMsgLock.lock();
		try
		{
			cc=getPhoneRequestString(msgtype, msgBody, msgTheme, msgValue, lastMsgTimestamp);
			if (cc!=0)    
			{ 
				Utils.SendExceptionData( s_char_buf, cc );
			}
		}
		finally
		{
			sMsgLock.unlock();
		}
	}                    
	
	/**
	 * Each branch follows the same path: build the packet under mMsgLock, send it, reject short
	 * replies, verify and decode with translateRespond, check the echoed type byte, parse into the
	 * holders under mDataLock, then set a failure or success status. Only the branch whose type
	 * matches runs.
	 */
	public void processMessage( MsgStruct msg )
	{
		mError = false;
		
		if( msg.type == REQTYPE_TEST )
		{
			Hub.Log( "Preparing to network test... " + (int)( System.currentTimeMillis() / 1000) );
			int q = 0;
			mMsgLock.lock();
			try
			{
				q = getRequestString( REQTYPE_TEST, 0, 0, 0, 0, msg.profile,"");
			}
			finally
			{
				mMsgLock.unlock();
			}
			
			if( q == 0 )
				return;
			int v = Utils.SendDataTo( char_buf, q );
			
			// Any reply needs at least 16 chars, which is 8 bytes: the 4-byte key and the 4-byte
			// checksum.
			if( v < 16 )
			{
				mError = true;
			}
			else	
			{
				int r = translateRespond(char_buf, v, byte_buf, key_buf);
				if( r == -1 )
				{
					mError = true;
				}
				else
				{	
					q = 0;
					byte bv = byte_buf[q++];
					if( bv != REQTYPE_TEST )
					{
						mError = true;
					}
					else
					{
						mDataLock.lock();
						try
						{
							// The 16 bytes go one per int slot, 1..16, sign-extended; the int that
							// follows goes to slot 0, the layout getImeiAndTimestamp copies out.
							for( int s=0; s<16; ++s )
							{
								mIntArrayAtomicHolder[ s+1 ] = byte_buf[ q ];
								++q;
							}
							
							int z = Utils.intFromByteArr(byte_buf, q);
							q += 4;
							mIntArrayAtomicHolder[ 0 ] = z;
						}
						finally
						{
							mDataLock.unlock();
						}
					}
				}
			}				
			if( mError )
			{
				// Only slots 0..2 are cleared on failure, and the status becomes FAILED so that
				// processRequest reports it.
				for( int i=0; i<3; ++i )
					mIntArrayAtomicHolder[ i ] = 0;
				mUniqNameAtomicHolder = "";
				mStatus.set( STATUS_FAILED );
				Hub.NetworkErrors += 1;
				Hub.Log( "Network test failed " + (int)( System.currentTimeMillis() / 1000) );
			}
			else
			{
				mStatus.set( STATUS_SUCCESS_TEST );
				Hub.Log( "Network test ok " + (int)( System.currentTimeMillis() / 1000) );
			}
		}
		
		if( msg.type == REQTYPE_SCORES )
		{
			int q = 0;
			mMsgLock.lock();
			try
			{
				q = getRequestString( REQTYPE_SCORES, msg.val1, msg.val2, msg.val3, 0, null,"" );
			}
			finally
			{
				mMsgLock.unlock();
			}
			int v = Utils.SendDataTo( char_buf, q );
			
			if( v < 16 )
			{
				mError = true;
			}
			else	
			{
				int r = translateRespond(char_buf, v, byte_buf, key_buf);
				if( r == -1 )
				{
					mError = true;
				}
				else
				{	
					q = 0;
					byte bv = byte_buf[q++];
					if( bv != REQTYPE_SCORES )
					{
						mError = true;
					}
					else
					{
						int z = Utils.intFromByteArr(byte_buf, q);
						q += 4;
						
						// Bounding z by both holders keeps it at 100 or less, since there are 100
						// names and 101 ints.
						if( ( z < 0 ) || ( z > mNamesAtomicHolder.length ) || ( z >= mIntArrayAtomicHolder.length ) )
						{
							mError = true;
						}
						else
						{
						mDataLock.lock();
						try
						{
							mIntArrayAtomicHolder[ 0 ] = z;
							
							for( int i=1; i<=z; ++i )
							{
								// Each row is a 4-byte score, a 1-byte name length, then two bytes
								// per char. For example, a row at q=5 with length 3 ends at
								// 5+4+1+6 = 16. Both checks stop the loop before it reads past the
								// end of byte_buf.
								if( q + 5 > byte_buf.length )
								{
									mError = true;
									break;
								}
								mIntArrayAtomicHolder[ i ] = Utils.intFromByteArr(byte_buf, q);
								q += 4;
								
								// The length byte is signed, so lengths run from 0 to 127 and
								// negative values are rejected; char_buf is free to hold the name
								// chars here because the reply has already been decoded into
								// byte_buf.
								int len = byte_buf[q++];
								if( ( len < 0 ) || ( q + len * 2 > byte_buf.length ) )
								{
									mError = true;
									break;
								}
								for( int k=0; k<len; ++k )
								{
									char_buf[k] = Utils.charFromByteArr(byte_buf, q);
									q += 2;
								}
								mNamesAtomicHolder[ i-1 ] = new String(char_buf, 0, len );
							}
						}
						finally
						{
							mDataLock.unlock();
						}
						}
					}
				}
			}
			
			if( mError )
			{
				// Any error, including a bad row part-way through, clears the whole table, so the
				// getters never return a partial table.
				for( int i=0; i<mIntArrayAtomicHolder.length; ++i )
					mIntArrayAtomicHolder[ i ] = 0;
				for( int i=0; i<mNamesAtomicHolder.length; ++i )
					mNamesAtomicHolder[ i ] = "";
				mStatus.set( STATUS_FAILED );
			}
			else
			{
				mStatus.set( STATUS_SUCCESS_SCORES );
			}
		}

		if( msg.type == REQTYPE_PLACE )
		{
			int q = 0;
			mMsgLock.lock();
			try
			{
				q = getRequestString( REQTYPE_PLACE, msg.val1, msg.val2, msg.val3, msg.val4, null, msg.imei );
			}
			finally
			{
				mMsgLock.unlock();
			}
			int v = Utils.SendDataTo( char_buf, q );
			boolean place_rcvd = false;
			
			if( v < 16 )
			{
				mError = true;
			}
			else	
			{
				int r = translateRespond(char_buf, v, byte_buf, key_buf);
				if( r == -1 )
				{
					mError = true;
				}
				else
				{	
					q = 0;
					byte bv = byte_buf[q++];
					// A no-record reply carries 16 bytes plus an int, like the test reply; a place
					// reply carries only the place as an int.
					if( (bv == REQTYPE_PLACE) || (bv == REQTYPE_NO_RECORD) )
					{
						if( bv == REQTYPE_NO_RECORD )
						{
							mDataLock.lock();
							try
							{
								for( int s=0; s<16; ++s )
								{
									mIntArrayAtomicHolder[ s+1 ] = byte_buf[ q ];
									++q;
								}
								
								int z = Utils.intFromByteArr(byte_buf, q);
								q += 4;
								mIntArrayAtomicHolder[ 0 ] = z;
							}
							finally
							{
								mDataLock.unlock();
							}
						}
						else
						{
							int z = Utils.intFromByteArr(byte_buf, q);
							q += 4;
							mDataLock.lock();
							try
							{
								mIntArrayAtomicHolder[0] = z;
							}
							finally
							{
								mDataLock.unlock();
							}
							place_rcvd = true;
						}
					}
					else
					{
						mError = true;
					}
				}
			}				
			
			if( mError )
			{
				mIntArrayAtomicHolder[ 0 ] = 0;
				mIntArrayAtomicHolder[ 1 ] = 0;
				mIntArrayAtomicHolder[ 2 ] = 0;
				mStatus.set( STATUS_FAILED );
			}
			else if( place_rcvd )
			{
				mStatus.set( STATUS_SUCCESS_PLACE );
			}
			else
			{
				mStatus.set( STATUS_SUCCESS_NO_RECORD );				
			}
		}

		if( msg.type == REQTYPE_USERPROFILE )
		{
			int q = 0;
			mMsgLock.lock();
			try
			{
				q = getRequestString( REQTYPE_USERPROFILE, 0, 0, 0, 0, msg.profile,msg.imei );
			}
			finally
			{
				mMsgLock.unlock();
			}
			int v = Utils.SendDataTo( char_buf, q );
			boolean success = false;
			
			if( v < 16 )
			{
				mError = true;
			}
			else	
			{
				int r = translateRespond(char_buf, v, byte_buf, key_buf);
				if( r == -1 )
				{
					mError = true;
				}
				else
				{	
					q = 0;
					byte bv = byte_buf[q++];
					if( (bv == REQTYPE_USERPROFILE) || (bv == REQTYPE_USERPROFILE_NAME) )
					{
						mDataLock.lock();
						try
						{
							// An accepted profile returns 16 bytes plus an int. A name reply
							// instead returns a server-chosen name, a length byte followed by
							// two-byte chars, and ends as STATUS_SUCCESS_NEWNAME.
							if( bv == REQTYPE_USERPROFILE )
							{
								for( int s=0; s<16; ++s )
								{
									mIntArrayAtomicHolder[ s+1 ] = byte_buf[ q ];
									++q;
								}
								
								int z = Utils.intFromByteArr(byte_buf, q);
								q += 4;
								mIntArrayAtomicHolder[ 0 ] = z;
								success = true;
							}
							else
							{
								int z = byte_buf[q++];
								for( int k=0; k<z; ++k )
								{
									char_buf[k] = Utils.charFromByteArr(byte_buf, q);
									q += 2;
								}
								mUniqNameAtomicHolder = new String(char_buf, 0, z );
								success = false;
							}
						}
						finally
						{
							mDataLock.unlock();
						}
					}
					else
					{
						mError = true;
					}
				}
			}				
			
			if( mError )
			{
				for( int i=0; i<3; ++i )
					mIntArrayAtomicHolder[ i ] = 0;
				mUniqNameAtomicHolder = "";
				mStatus.set( STATUS_FAILED );
			}
			else if( success )
			{
				mStatus.set( STATUS_SUCCESS_USER_PROFILE );
			}
			else
			{
				mStatus.set( STATUS_SUCCESS_NEWNAME );				
			}
		}

		if( msg.type == REQTYPE_EMERGENCY_ALL_PROFILES )
		{
			int q = 0;
			int b = 0;
			mMsgLock.lock();
			try
			{
				q = getRequestString( REQTYPE_EMERGENCY_ALL_PROFILES, msg.val1, msg.val2, 0, 0, null, msg.imei );
			}
			finally
			{
				mMsgLock.unlock();
			}
			
			int v = Utils.SendDataTo( char_buf, q );
			
			if( v < 16 )
			{
				mError = true;
			}
			else	
			{
				// The holder is emptied before parsing, so it is null after any failure.
				mEmergencyProfilesAtomicHolder = null;
				
				mError = false;
				int r = translateRespond(char_buf, v, byte_buf, key_buf);
				if( r == -1 )
				{
					mError = true;
				}
				else
				{	
					q = 0;
					byte bv = byte_buf[q++];
					if( bv != REQTYPE_EMERGENCY_ALL_PROFILES )
					{
						mError = true;
					}
					else
					{
						int z = Utils.intFromByteArr(byte_buf, q);
						q += 4;
						b = z;
	
						// Bounds the profile count by the bytes left in the payload. For example,
						// with r=500 and q=5 up to 495 are accepted, and deserialization then
						// stops at the first profile it cannot read.
						if( ( b < 0 ) || ( b > r - q ) )
						{
							mError = true;
						}
						else
						{
						mDataLock.lock();
						try
						{
							mEmergencyProfilesAtomicHolder = new SaveDataProfile[ b ]; 
								
							for( int i=0; i<b; ++i )
								mEmergencyProfilesAtomicHolder[ i ] = null;
								
							// If a profile fails to deserialize, the loop stops, the remaining
							// slots stay null, and the status still reports success.
							for( int i=0; i<b; ++i )
							{
								SaveDataProfile s = new SaveDataProfile();
								if( Hub.Data.deserializeProfile( s, byte_buf, q ) == true )
								{
									mEmergencyProfilesAtomicHolder[ i ] = s;
									q += Hub.Data.getProfileDataLen( s );
								}
								else
									break;
							}
						}
						finally
						{
							mDataLock.unlock();
						}
						}
					}
				}
			}			
				
			if( mError )
			{
				mEmergencyProfilesAtomicHolder = null;
				mStatus.set( STATUS_FAILED );
			}
			else
			{
				mStatus.set( STATUS_SUCCESS_EMERGENCY );
			}
		}
	}
	//<news>
	private byte[] mNewsArr = new byte[18];
	private byte[] mNewsKey = new byte[ 4 ];
	/**
	 * Builds an 18-byte packet: type, last news code, game id, language, key and checksum. It
	 * sends it as raw bytes, without the char expansion. A null reply means failure and an empty
	 * reply means no news. Any other reply is verified and decoded in place, then stored together
	 * with its news code.
	 */
	private void processNewsMessage(MsgStruct msg)
	{
		int q=0;
		q+=Utils.intIntoByteArr(REQTYPE_NEWS, mNewsArr, q);
		q+=Utils.intIntoByteArr(msg.last_news_code, mNewsArr, q);
		mNewsArr[q++]=msg.game_id;
		mNewsArr[q++]=msg.lang;
		
		//key
		Utils.genNewKey(mNewsKey);
		Utils.encodeByteArray(mNewsArr, mNewsKey, q);
		for( int qq=0; qq<4; ++qq )
			mNewsArr[ q + qq ] = mNewsKey[ qq ];
		q+=4;
		
		//checksum
		int chk=Utils.crc16(mNewsArr, q);
		q+=Utils.intIntoByteArr(chk, mNewsArr, q);
		
		byte[] bb=Utils.SendByteDataToNews(mNewsArr, 0, q);
		
		if( bb==null )//some error
		{
			mStatus.set( STATUS_FAILED );
			Hub.Log("News system: some error");
		}
		else if(bb.length==0)//nothing new
		{
			mStatus.set( STATUS_SUCCESS_NO_NEWS );
			Hub.Log("News system: Nothing new");
		}
		else if((q=translateRespond(bb))>-1)//success first parsing
		{
			// The key bytes are overwritten with a crc32 of the decoded payload, and the file gets
			// everything except the trailing checksum. For a 100-byte reply, bytes 92..95 receive
			// the crc32 of bytes 0..91, and 96 bytes are written.
			q=Utils.crc32(bb, 0, bb.length-8);
			Utils.intIntoByteArr(q, bb, bb.length-8);
			Utils.writeData("news.dat", bb, bb.length-4);
			// The news code is read from the int just after the leading type byte.
			Utils.saveNewsCode(Utils.intFromByteArr(bb, 1),"news_code.dat");
			mStatus.set( STATUS_SUCCESS_HAVE_NEWS );
		}
		else
		{
			mStatus.set( STATUS_FAILED );
		}
	}
	//</news>
	public boolean sendRequestPlace( int v1, SaveDataProfile p )
	{
		// On the fake network it only records the debug fields and sets BUSY; the worker ignores
		// BUSY, so processRequest's emulation produces the answer. The real path rebuilds a
		// 16-char IMEI from the profile's stored four-bit bytes.
		if( mStatus.get() != STATUS_READY )
		{
			return false;
		}
		else
		{
			if( Hub.FakeNetwork )
			{
				mDebugReqDataIndex = v1;
				mDbgUserProfile = p;
				mDebugReqType = REQTYPE_PLACE;
				mReqTimer = 0;
				mStatus.set( STATUS_BUSY );
			}
			else
			{
				mMsgLock.lock();
				try
				{
					mMsg.imei = "";
					for( int q=0; q<16; ++q )
					{
						mMsg.imei += Utils.fourBitesToChar( p.imei[ q ] );
					}
					mMsg.val1 = 0;
					mMsg.val2 = 0;
					mMsg.val3 = p.timestamp;
					mMsg.val4 = v1;
					mMsg.type = REQTYPE_PLACE; 
					mMsg.profile = null;
				}
				finally
				{
					mMsgLock.unlock();
				}
				mStatus.set( STATUS_DATA_SET );
				mGotStatus = STATUS_BUSY;
			}
		}
		return true;
	}
	
	public boolean emergencyProfilesRequest()
	{
		if( mStatus.get() != STATUS_READY )
		{
			return false;
		
		}
		else
		{
			if( Hub.FakeNetwork )
			{
				// !!! Debugging algorithm to emulate communication
				/////////////////////////////////////////////////////
				mDebugReqIMEI = Hub.Imei;
				mReqTimer = 0;
				mDebugReqType = REQTYPE_EMERGENCY_ALL_PROFILES;
				mStatus.set( STATUS_BUSY );
				/////////////////////////////////////////////////////
			}
			else
			{
				mMsgLock.lock();
				try
				{
					// The real request sends the device IMEI and nothing else.
					mMsg.imei = Hub.Imei;
					mMsg.val1 = 0;
					mMsg.val2 = 0;
					mMsg.val3 = 0;
					mMsg.type = REQTYPE_EMERGENCY_ALL_PROFILES;
					mMsg.profile = null;
				}
				finally
				{
					mMsgLock.unlock();
				}
				mStatus.set( STATUS_DATA_SET );
				mGotStatus = STATUS_BUSY;
			}
		}
		return true;
	}

	public boolean sendRequestProfile( SaveDataProfile p )
	{
		if( mStatus.get() != STATUS_READY )
		{
			return false;
		}
		else
		{
			if( Hub.FakeNetwork )
			{
				// !!! Debugging algorithm to emulate communication
				/////////////////////////////////////////////////////
				mDbgUserProfile = p;
				mStatus.set( STATUS_BUSY );
				mReqTimer = 0;
				mDebugReqType = REQTYPE_USERPROFILE;
				mStatus.set( STATUS_BUSY );
				/////////////////////////////////////////////////////
			}
			else
			{
  			  // A copy is queued so the caller can keep changing its profile while the worker
  			  // serializes it, and so getRequestString's campScore rewrite lands on the copy.
  			  SaveDataProfile profileCopy=new SaveDataProfile();

			  Hub.Data.copyProfile(profileCopy,p);
									
			  mMsgLock.lock();
				try
				{
					mMsg.imei = "";
					mMsg.val1  = 0;
					mMsg.val2  = 0;
					mMsg.val3  = 0;
					mMsg.type = REQTYPE_USERPROFILE;
					mMsg.profile = profileCopy;
				}
				finally
				{
					mMsgLock.unlock();
				}
				mStatus.set( STATUS_DATA_SET );
				mGotStatus = STATUS_BUSY;
			}
		}
		return true;
	}
	
	public boolean sendRequestScoreTable( int v1, int v2, int v3 )
	{
		if( mStatus.get() != STATUS_READY )
		{
			return false;
		
		}
		else
		{
			if( Hub.FakeNetwork )
			{
				// !!! Debugging algorithm to emulate communication
				/////////////////////////////////////////////////////
				mDebugReqDataIndex = v1;
				mDebugReqFirstPos  = v2;
				// The count is capped at 100 on both paths to fit the 100 name slots and the 101
				// int slots.
				mDebugReqRecNum = Math.min( 100, v3 );
				mDebugReqType = REQTYPE_SCORES;
				mReqTimer = 0;
				mDbgUserProfile = Hub.Data.getProfileData();
				mStatus.set( STATUS_BUSY );
				/////////////////////////////////////////////////////
			}
			else
			{
			  mMsgLock.lock();
				try
				{
					mMsg.imei = "";
					mMsg.val1 = v1;
					mMsg.val2 = v2;
					mMsg.val3 = Math.min( 100, v3 );
					mMsg.type = REQTYPE_SCORES;
					mMsg.profile = null;
				}
				finally
				{
					mMsgLock.unlock();
				}
				// Unlike the other request methods this path leaves mGotStatus alone, so getStatus
				// keeps its old value until processRequest runs.
				mStatus.set( STATUS_DATA_SET );
			}
		}
		return true;
	}
//*******************************************************************************************************************
	public int getStatus()
	{
		// Returns the cached status without resetting anything; only processRequest moves a final
		// status back to READY.
		return mGotStatus;
	}
	public int getReqType()
	{		
		// On the fake network mMsg is never filled, so the type is taken from the debug field
		// instead.
		return Hub.FakeNetwork ? mDebugReqType : mMsg.type;
	}
	public int getScores( int[] values, String[] names )
	{
		int q = 0;
		mDataLock.lock();
		try
		{
			for( q=0; q<values.length; ++q )
				values[ q ] = 0;
			// Copies min(count, values.length) scores and min(count, names.length) names, and
			// returns the second. With 30 rows, 20 value slots and 50 name slots, it copies 20
			// scores and 30 names and returns 30.
			int z = Math.min( mIntArrayAtomicHolder[ 0 ], values.length );
			for( q=0; q<z; ++q )
				values[ q ] = mIntArrayAtomicHolder[ q+1 ];
		
			z = Math.min( mIntArrayAtomicHolder[ 0 ], names.length );
			for( q=0; q<z; ++q )
				names[ q ] = mNamesAtomicHolder[ q ];
			return z;
		}
		finally
		{
			mDataLock.unlock();
		}
	}

	public int getImeiAndTimestamp( int[] values )
	{
		int q = 0;
		mDataLock.lock();
		try
		{
			// Slot 0 is the int from the reply and slots 1..16 are its 16 bytes, so at most 17
			// values are copied.
			int z = Math.min( 17, values.length );
			for( q=0; q<z; ++q )
				values[ q ] = mIntArrayAtomicHolder[ q ];
			return z;
		}
		finally
		{
			mDataLock.unlock();
		}
	}
	
	public int getPlace()
	{
		mDataLock.lock();
		try
		{
			// Slot 0 is the place after a place reply, but it is the row count after a score
			// reply, so the caller must know which request finished.
			return mIntArrayAtomicHolder[ 0 ];
		}
		finally
		{
			mDataLock.unlock();
		}
	}
	
	public String getUniqName()
	{
		mDataLock.lock();
		try
		{
			return mUniqNameAtomicHolder;
		}
		finally
		{
			mDataLock.unlock();
		}
	}
	
	public 	int getProfiles( SaveDataProfile[] values )
	{
		int q = 0;
		mDataLock.lock();
		try
		{
			if( mEmergencyProfilesAtomicHolder != null )
			{
				// Copies into the caller's existing profile objects, so each element of values
				// must already be allocated; it returns 0 when no profiles are held.
				q = Math.min( mEmergencyProfilesAtomicHolder.length, values.length );
				for( int z=0; z<q; ++z )
					Hub.Data.copyProfile( values[ z ], mEmergencyProfilesAtomicHolder[ z ] );
				return q;
			}
		}
		finally
		{
			mDataLock.unlock();
		}
		return q;
	}
	/////////////////////////////////////////////////////////////////////
  public int	processRequest()
  {
    // Polled by the game thread. DATA_SET and BUSY are reported as busy, and READY as ready. A
    // final status is returned once and mStatus is reset to READY, so the caller must act on the
    // value in that same call. On the fake network this call also advances the emulation.
    int s = 0;
		
    if (mStatus.get() == STATUS_DATA_SET)
       {
       	  mGotStatus = STATUS_BUSY; 
       	  s = STATUS_BUSY;
       }
    else
       if( mStatus.get() == STATUS_READY )
          {
            mGotStatus = STATUS_READY;
            s = STATUS_READY;
          }
    else
       {
         if( Hub.FakeNetwork )
            {
              // Fake network: answers are emulated by the dbg* helpers
              switch( mDebugReqType )
                {
                  case REQTYPE_SCORES:
                    switch( dbgIsReqScoretablePassed() )
                      {
                        case 0: s = STATUS_BUSY; break;
                        case 1: s = STATUS_SUCCESS_SCORES; break;
                      }
                    break;
                  case REQTYPE_USERPROFILE:
                    switch( dbgIsReqProfilePassed() )
                      {
                        case 0: s = STATUS_BUSY; break;
                        case 1: s = STATUS_SUCCESS_USER_PROFILE; break;
                        case 2: s = STATUS_SUCCESS_NEWNAME; break;
                      }
                    break;
                  case REQTYPE_EMERGENCY_ALL_PROFILES:
                    if( dbgIsReqEmergencyPassed() )
                      s = STATUS_SUCCESS_EMERGENCY;
                    else
                      s = STATUS_BUSY;
                    break;
                  case REQTYPE_PLACE:
                    if( dbgIsReqPlacePassed() )
                      s = STATUS_SUCCESS_PLACE;
                    else
                      s = STATUS_BUSY;
                    break;
                }
              // On the fake path a success resets the status and the timer at once, so the result
              // exists only in this return value and in mGotStatus.
              if( (s != STATUS_BUSY) && (s != STATUS_DATA_SET) )
                {
                  mReqTimer = 0;
                  mStatus.set( STATUS_READY );
                }
              else
                mReqTimer += Hub.TimeQuantum;
              // Busy calls add up Hub.TimeQuantum; once they total more than five seconds the
              // request is reported as failed.
              if( mReqTimer > REQUEST_TIMEOUT )
                {
                  mStatus.set( STATUS_FAILED );
                  s = STATUS_FAILED;
                }
            }
         else
            {
              // On the real path the worker has already set the final status; this only hands it
              // over and frees the requester for the next request.
              s = mStatus.get();
              if( (s != STATUS_BUSY) && (s != STATUS_DATA_SET) )
                mStatus.set( STATUS_READY );
            }
         mGotStatus = s;
       }
    return s;
  }
  //*******************************************************************************************************************
  
  private int translateRespond( char[] char_buf, int correct_size, byte[] byte_buf, byte[] key_buf )
  {
		// the checksum sits after the payload and the 4-byte key
		int assumed_checksum = correct_size - 8;
		// A reply is laid out in chars as payload, then 8 chars of key, then 8 chars of checksum.
		// The checksum int is extracted before byte_buf is overwritten with payload plus key,
		// which crc16 then checks. For a 40-char reply, chars 32..39 hold the checksum, bytes
		// 0..15 are checked, the key is read from chars 24..31, and 12 payload bytes are decoded.
		Utils.charsToBytes( char_buf, assumed_checksum, byte_buf, 4 );
		int res_checksum = Utils.intFromByteArr(byte_buf, 0);
	    Utils.charsToBytes( char_buf, byte_buf, assumed_checksum/2 );
	    if( res_checksum != Utils.crc16(byte_buf , assumed_checksum/2) )
	    	return -1;	
		////////////////////////////////////////////////////////////////////////////
	    Utils.charsToBytes( char_buf, assumed_checksum-8, key_buf, 4 );
	    Utils.decodeByteArray( byte_buf, key_buf, (assumed_checksum-8)/2 );
	    return (assumed_checksum-8)/2;
  }
  
  private int translateRespond(byte[] answer)
  {
	  // The byte form has the same layout without char expansion: crc16 is in the last 4 bytes and
	  // the key in the 4 before. A 100-byte answer yields 92 decoded payload bytes, and the key is
	  // kept in mNewsKey.
	  int orig_len=answer.length;
	  int res_checksum = Utils.intFromByteArr(answer, orig_len-4);
	  if( res_checksum != Utils.crc16(answer, orig_len-4) )
	    	return -1;	
	  // key
	  for( int q=0; q<4; ++q )
		 mNewsKey[ q ] = answer[ orig_len - 4-4 + q ];
	  Utils.decodeByteArray( answer, mNewsKey, orig_len-4-4 );	  
	  return orig_len-4-4;
  }
  //*******************************************************************************************************************
  public void processSysMessage()
  {
			// Runs the serial exchange on the worker, or directly through sysRequestSync. An error
			// reply stores its int code, cut to a byte, in slot 0. A success reply copies 543
			// bytes into slots 1..543 and calls saveSys. The result goes to mSysStatus: FAILED for
			// transport or parse errors, SUCCESS_SYS or FAIL_SYS otherwise.
			int q = 0;
			String b = "";
			mMsgLock.lock();
			try
			{
				q = getSysRequestString(mSysMsg,mSysGame);
			}
			finally
			{
				mMsgLock.unlock();
			}
			if( q == 0 )
			{
				
				return;
			}
			
			b = new String( char_buf, 0, q );

			q = Utils.SendDataTo( char_buf, q );
			
			boolean fail = false;
			boolean syscode_rcvd = false;
			// The holder is cleared on every attempt, so after a transport failure the error code
			// reads 0 and the payload is all zeros.
			for( int i=0; i<544; ++i )
				mByteArrayAtomicHolderSys[ i ] = 0;

			if( q < 16 )
			{
				fail = true;
			}
			else	
			{
				int r = translateRespond(char_buf, q, byte_buf, key_buf);
				if( r == -1 )
				{
					fail = true;
				}
				else
				{	
					q = 0;
					byte bv = byte_buf[q++];
					if( (bv == REQTYPE_SYS) || (bv == REQTYPE_SYS_ERR) )
					{
						if( bv == REQTYPE_SYS_ERR )
						{
							// serial is wrong or used
							mDataLock.lock();
							try
							{
								mByteArrayAtomicHolderSys[0] = (byte)Utils.intFromByteArr(byte_buf, q);
								q += 4;
							}
							finally
							{
								mDataLock.unlock();
							}
						}
						else
						{
							mDataLock.lock();
							try
							{
								for( int i=0; i<543; ++i )
								{
									mByteArrayAtomicHolderSys[i+1] = byte_buf[ q ];
									++q;
								}
								
								Utils.saveSys();
							    
								syscode_rcvd = true;
							}
							finally
							{
								mDataLock.unlock();
							}
						}
					}
					else
					{
						fail = true;
					}
				}
			}				
			
			if( fail )
			{
				mSysStatus.set( STATUS_FAILED );
			}
			else if( syscode_rcvd )
			{
			  mSysStatus.set( STATUS_SUCCESS_SYS );
			}
			else
			{
				mSysStatus.set( STATUS_FAIL_SYS );				
			}
  }
  public void processSysRequest()
  {
	 // Polled by the game thread until sys_ok is set, and it acts only when the sys status is not
	 // busy. Error code 1 asks for a serial, and the other codes show an exit message. A transport
	 // failure either schedules a retry or asks to exit, depending on Utils.checkSys.
	 if (sys_ok==false)
	 {
	    int cc=Hub.Net.getSysRespond();
	    if( 
	    	  (cc!=STATUS_BUSY)&&
	    	  (cc!=STATUS_DATA_SET)  	    
	      )
	    {
	    	  switch (cc)
	    	  {
	  		    case STATUS_SUCCESS_SYS:
			    		{
	  		    		if (Hub.Net.getSysErrCode()!=0)
	  		    		{
	  		    			try { Hub.MainContext.deleteFile("--"); } catch (java.lang.Exception e) {}
	  		    			Utils.launchTerminateBox("Unknown error! Application will now exit.");
	  		    		}
	  		    		else
	  		    		{
	  		    			sys_ok = true;
	  		    		}
			    		}
		    		    break;     

	  		    case STATUS_FAIL_SYS:
			    		{
	  		    		// wrong serial
	  		    		try { Hub.MainContext.deleteFile("--"); } catch (java.lang.Exception e) {}
	  		    		if (Hub.Net.getSysErrCode()==1 )
	  		    		{	  		    		
	  		    			Utils.launchQuerySysBox("Please enter your serial, without spaces", "AAAAAAAAAAAAAAAA");
	  		    		}
	  		    		if (Hub.Net.getSysErrCode()==2 )
	  		    		{
	  		    			Utils.launchTerminateBox("Serial is not valid! Application will now exit.");
	  		    		}
	  		    		if (Hub.Net.getSysErrCode()==3 )
	  		    		{
	  		    			Utils.launchTerminateBox("Serial is already in use! Application will now exit.");
	  		    		}
	  		    		if (Hub.Net.getSysErrCode()==4 )
	  		    		{
	  		    			Utils.launchTerminateBox("Serial is intended for another app! Application will now exit.");
	  		    		}
	  		    		if (Hub.Net.getSysErrCode()==5)
	  		    		{
	  		    			Utils.launchTerminateBox("Unknown serial! Application will now exit.");
	  		    		}
	  		    		if (Hub.Net.getSysErrCode()==6)
	  		    		{
	  		    			Utils.launchTerminateBox("Serial is not valid anymore! Application will now exit.");
	  		    		}
	  		    		if (Hub.Net.getSysErrCode()==0)
	  		    		{
	  		    			Utils.launchTerminateBox("Unknown error! Application will now exit.");
	  		    		}
			    		}
	  		    		break;
     		    case STATUS_FAILED:
	    		{
	    			if (Utils.checkSys())
	    			{
	    				SendRequest = true;
	    				Period = 0;
	    			}
	    			else
	    			{
	    				Utils.launchTerminateBox("Check your network settings! Connection required for initial authentication. Exit now?",true);
	    			}
	    		} 
	  		    	break;
    		} 
	    	  

	      	
	      // After the reset the status reads READY, which is not busy, so later calls keep passing
	      // the check above and adding to Period. Once Period exceeds 30 s a new request is sent
	      // with an empty serial, which getSysRequestString fills with 16 spaces.
	      Hub.Net.resetSysRespond();
	      if (SendRequest)
	    	  Period = Period + Hub.TimeQuantum;
	      if (Period > SYS_TIMEOUT)
	      {
	    		 if (SendRequest)
	    		 {
	    			Period=0;
	  		      	SendRequest=false;

	  		      Hub.Net.sysRequest("");
	    		 }
	  	   }		      
	    }
   }
  }
  
  public void processSysRequestSync()
  {
      // REQTYPE_SYS and REQTYPE_SYS_ERR equal STATUS_SUCCESS_SYS and STATUS_FAIL_SYS (90 and 91),
      // so these cases match those statuses. On a transport failure it calls initEnd and schedules
      // a retry if Utils.runSys succeeds, and shows an exit message otherwise. The status is
      // always reset afterwards.
      switch (Hub.Net.getSysRespond())
	    {
  		    case REQTYPE_SYS:
  		    {
  		    	if (Hub.Net.getSysErrCode()==0 )
  		    	{
  		    		if (Utils.runSys())
  		    		{
  		    			Hub.MainContext.initEnd();
  		    			sys_ok = true;
  		    		}
  		    		else
  		    		{
  		    			Utils.launchTerminateBoxSync("Wrong data error! Application will now exit.");
  		    		}
  		    	}
  		    	else
  		    	{
  		    		Utils.launchTerminateBoxSync("Unknown error! Application will now exit.");
  		    	}
  		    }
  		    	break;     
	
  		    case REQTYPE_SYS_ERR:
    		{
	    		
    			// wrong serial
    			if (Hub.Net.getSysErrCode()==1 )
    			{	  		    		
    				Utils.launchQuerySysBoxSync("Please enter your serial, without spaces", "AAAAAAAAAAAAAAAA");
    			}
    			if (Hub.Net.getSysErrCode()==2 )
    			{
    				Utils.launchTerminateBoxSync("Serial is not valid! Application will now exit.");
    			}
    			if (Hub.Net.getSysErrCode()==3 )
    			{
    				Utils.launchTerminateBoxSync("Serial is already in use! Application will now exit.");
    			}
    			if (Hub.Net.getSysErrCode()==4 )
    			{
    				Utils.launchTerminateBoxSync("Serial is intended for another app! Application will now exit.");
    			}
    			if (Hub.Net.getSysErrCode()==5)
    			{
    				Utils.launchTerminateBoxSync("Unknown serial! Application will now exit.");
    			}
    			if (Hub.Net.getSysErrCode()==6)
    			{
    				Utils.launchTerminateBoxSync("Serial is not valid anymore! Application will now exit.");
    			}
    			if (Hub.Net.getSysErrCode()==0)
    			{
    				Utils.launchTerminateBoxSync("Unknown error! Application will now exit.");
    			}
    		}
    			break;
     		    case STATUS_FAILED:
    		{
		      if (Utils.runSys())
		      {
	  		      Hub.MainContext.initEnd();
			      SendRequest =true;
			      Period = 0;
		      }
              else
              {
	  		    Utils.launchTerminateBoxSync("Check your network settings! Connection required for initial authentication. Application will now exit.",true);
              }    			
		      
    		}
    			break;

	    }
      Hub.Net.resetSysRespond();
  }
 
  public int getSysCodeAndHash( byte[] values )
  {
	  int q = 0;
	  mDataLock.lock();
	  try
	  {
		  // Copies at most 543 bytes, skipping slot 0, which holds the error code.
		  int z = Math.min( mByteArrayAtomicHolderSys.length-1, values.length );
		  for( q=0; q<z; ++q )
			  values[ q ] = mByteArrayAtomicHolderSys[ q+1 ];
		  return z;
	  }
	  finally
	  {
		  mDataLock.unlock();
	  }
  }

  public int getSysErrCode()
  {
	  int q = 0;
	  mDataLock.lock();
	  try
	  {
		  // Slot 0 is a signed byte, so codes above 127 would read back as negative ints.
		  q=mByteArrayAtomicHolderSys[0];
	  }
	  finally
	  {
		  mDataLock.unlock();
	  }
	  return q;
  }
	
  public void resetSysRespond()
  {
	  // Only a final status is turned back to READY; a request that is queued or in flight keeps
	  // its status, so a reset during an exchange does not drop it.
	  int cc = mSysStatus.get();
	  if( 
	    	(cc!=STATUS_BUSY)&&
	    	(cc!=STATUS_DATA_SET)  	    
      )
	  {
		  mSysStatus.set( STATUS_READY );
	  }
  }
  
  public int getSysRespond()
  {
      return mSysStatus.get();
  }
 
   public int getSysRequestString( String sys_code, int game)
   {
		// Sys packet: type, a 16-byte IMEI field zero-padded, a 16-byte serial field, the game
		// int, then the key and checksum trailer. A null or empty serial is sent as 16 bytes of
		// value 32, the ASCII space.
		int COUNTER = 0;
			
			COUNTER += Utils.intIntoByteArr( REQTYPE_SYS, byte_buf, COUNTER );
			for( int q=0; q<16; ++q )
				byte_buf[ COUNTER + q ] = 0;
			for( int q=0; q<Hub.Imei.length(); ++q )
				byte_buf[ COUNTER + q ] = Utils.charToFourBites( Hub.Imei.charAt( q ) );
			COUNTER += 16; 
			
			if( ( sys_code != null ) && !sys_code.equals("") )
			{
				for( int q=0; q<sys_code.length(); ++q )
					byte_buf[ COUNTER + q ] = Utils.convCharToByte( sys_code.charAt( q ) );
			}
			else
			{	
				for( int q=0; q<16; ++q )
					byte_buf[ COUNTER + q ] = 32;
			}
			COUNTER += 16;
			
			COUNTER += Utils.intIntoByteArr( game, byte_buf, COUNTER );
			
			Utils.genNewKey( key_buf );
			Utils.encodeByteArray( byte_buf, key_buf, COUNTER);
			for( int q=0; q<4; ++q )
				byte_buf[ COUNTER + q ] = key_buf[ q ];
			COUNTER += 4;
			
			int chk = Utils.crc16( byte_buf, COUNTER );
			COUNTER += Utils.intIntoByteArr( chk, byte_buf, COUNTER );
			Utils.bytesToChars(byte_buf, char_buf, COUNTER);
			return (COUNTER*2);	
   }

   public void sysRequest(String t_msg )
   {
		// A request made while the sys channel is not READY is dropped without notice.
		int cc = mSysStatus.get();
		if( cc != STATUS_READY )
		{
			////////////////////////////////////////////
		}
		else
		{
			mMsgLock.lock();
			try
			{
				mSysMsg = t_msg;
				mSysGame = 3;
			}
			finally
			{
				mMsgLock.unlock();
			}
			mSysStatus.set( STATUS_DATA_SET );
		}
   }
 
   public void sysRequestSync( String t_msg )
   {
	  // Queues the request, then runs the exchange on the caller's thread; processSysMessage does
	  // not check the status first, so it sends whatever mSysMsg holds even if sysRequest ignored
	  // the call.
	  sysRequest( t_msg );
	  processSysMessage();
   }
   /////////////////////////////////////////////////////////////////////
   
	@Override
	public void run() 
    {	
    	// Polls every 200 ms until Hub.NetThreadRun is cleared or the thread is interrupted.
    	// Setting BUSY before processing makes the request methods refuse new work and
    	// processRequest report busy. The sys channel is checked on every pass, so a game request
    	// and a sys request queued together run one after the other.
    	while( Hub.NetThreadRun == true )
    	{
    		try
    		{
    			Thread.sleep( 200 );
    		}
    		catch( InterruptedException e )
    		{
    			break;
    		}
    		if( mStatus.get() == STATUS_DATA_SET )
    		{
    			mStatus.set( STATUS_BUSY );
	    		if( mMsg.type == REQTYPE_NEWS )
	    		{
		    		processNewsMessage(mMsg);
	    		}
	    		else
		    		processMessage(mMsg);
    		}
    		
			if( mSysStatus.get() == STATUS_DATA_SET )
			{
				mSysStatus.set( STATUS_BUSY );
				processSysMessage();
			}


    	}
    }
};
