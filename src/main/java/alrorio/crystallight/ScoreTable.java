package alrorio.crystallight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.Text;
import alrorio.crlengine.Utils;

/**
 * 		Код, реализующий таблицу результатов игры, доступную через кнопку на главном экране.<br/>
 * 		Отображает список player'ов. Обеспечивает прокрутку. Запрашивает значения у сервера - 
 * места, имена и очки. Если телефон не соединён с сервером, показывает об этом.<br/>
 * 		При открытии таблицы можно потребовать её прокрутку до места, на котором стоит игрок,
 * если таковое присвоено и записи БД для него доступны.<br/>
 * 		При прокрутке подгружает необходимые записи.<br/>
 * 		Обрабатывает только таскание вверх-вниз.
 *
 */
public class ScoreTable {
	/**
	 * 		Высота шрифта в записи таблицы.
	 */
	public static final int TEXTSIZE = 20;
	/**
	 * 		Кол-во записей для запроса за один раз.
	 */
	public static final int RECORDS_BATCH = 50;
	/**
	 * 		Размер внутреннего кольцевого буфера записей
	 */
	public static final int MAX_RECORDS = 100;
	
	/** Запись таблицы результатов */
	public class Rec {
		/**
		 * place is 1-based; -1 marks a row still being requested, -2 a row the server did not
		 * return, which is drawn blank.
		 */
		String name;
		int place = 0;			//	-1 если место в обработке
		int score = 0;
	};
	/** Итвет в спрайтах: число спрайтов */
	private static final int SP_COUNT = 4;
	/**
	 * Indices into mSp; the order must match spNames.
	 */
	private static final int SP_TITLE = 0;
	private static final int SP_ROW = 1;
	private static final int SP_ROWHL = 2;
	private static final int SP_STRIPE = 3;
	//										title				row				rowhl				loading_stripe
	private final static String[] spNames = {"img/sctab/title.jpg", "img/sctab/row.jpg", "img/sctab/rowhl.jpg", "img/sctab/loading_stripe.png"};
	/** Кол-во текстов в записи таблицы */
	private static final int TXT_PER_REC = 3;
	/** Смещения по X колонок записи */
	private static final int TEXTS_BIAS_X[] = {39, 54, 306};
		//											place 		name 		score
	private static final int	TXTCN_PLACE = 12;
	/**
	 * The score field is as wide as the place field, so one record takes 12 + 25 + 12 = 49 chars
	 * of mAllTexts.
	 */
	private static final int	TXTCN_SCORE = TXTCN_PLACE;
	private static final int	TXTCN_NAME = 25;
	/** Перенос по строкам текстов таблицы */		
	private static final int	TXTCN_STRIDE = TXTCN_PLACE + TXTCN_NAME + TXTCN_SCORE;
	/** Центр поля под текст по X */
	private static final int	TEXTCENTER = 160;
	private static final String	msLoadingStr = "...loading...";
	/** Тексты-подсказки (сообщения) */
	private static final String INFO_TEXTS[] = {
		"无法连接到在线评分表\n请稍后再试.\n当连接确定时，\n你的得分会自动\n发送到网上评分表.",
		"\n如果你的得分大于零\n您可以从评分表上\n看到的最高分或你的位置",
		"\n你的得分是零,\n所以你不会在这评分表上.\n请玩游戏以获得分数!"
	};
	/** Индекс в INFO_TEXTS. Указывает текущее сообщение */
	private static final int INFTXT_BADCONNECT = 0;
	private static final int INFTXT_WELCOME = 1;
	private static final int INFTXT_NOTRATED = 2;
	/**
	 * Sentinel past the end of INFO_TEXTS meaning no message; setInfoTxt never indexes the array
	 * with it.
	 */
	private static final int INFTXT_NONE = 100;
	
		/** Контейнер спрайтов пунктов интерфейса */
	private Sprite[] mSp = new Sprite[SP_COUNT];
	/** Для отображения текстов */
	Paint mPaint = new Paint();
	Paint mTxtPaint = new Paint();
	/** Для отображения подсказок */
	Text mInfoText = null;
	/** Какая подсказка выводится */
	private int	mInfoTxtIndex = INFTXT_NONE;
	/** Показана ли уже при открытии подсказка */
	private boolean mHelpShown = false;
	/** Флаг того что запрос обработан */
	private boolean mRequestOk = true;
		/** Осн контейнер записей. Кольцевой буфер. */
	Rec[] mRecords = new Rec[MAX_RECORDS];
	Text[] mTexts = new Text[TXT_PER_REC * MAX_RECORDS];
		/** Тексты всех записей: место, имя и счёт, по TXTCN_STRIDE знаков на запись */
	private char[] mAllTexts = new char[TXTCN_STRIDE * MAX_RECORDS];
		/** Индекс первой видимой записи относительно начала кольца */
	private int mVisRecFirst = 0;
		/** Кол-во видимых записей */
	private int mVisRecCnt = 0;
		/** Место пользователя */
	private int mUserPlace = -1;
		/** Добавочное смещение по-Х строки от края */
	private int mBiasX = 6;
		/** Добавочное смещение по-У строки от края */
	private int mBiasY = 0;
		/** Высота шапки */
	private int mTitleHeight = 0;
	private int mTopRecY = 0;
		/** Начало кольцевого буфера записей */
	private int mQueueBegin = 0;
		/** Номер места начальной записи списка */
	private int mQueueBeginPlace = 0;
		/** Какой запрос подготовить */
	private int mRequestIndex = -1;
		/** Больше какой позиции не будет */
	private int mMaxPlaces = MAX_RECORDS;
	/** Таймер анимации подсветки */
	float mAnimT = 0;
		/** Последняя позиция касания по Y */
	private int mLastTouchPosY = 0;
		/** Таймер, управляющий бегущей полосой */
	private float mWaitTimer = 0;
		/** Начальное место запрашиваемого пучка */
	private int	mReqBeginPlace = 0;
		/** Кол-во запрашиваемых мест */
	private int	mReqPlaceCount = 0; 
	/** Смещение запрашиваемых записей в буфере */
	private int mReqRowBias = 0;
	/** Таймер запроса */
	private float mReqTimer = 0.0f;
	
	/** Набор записей для подготовки результатов запроса */
	private String mReqNames[] = new String[MAX_RECORDS];
	/** Набор записей для подготовки результатов запроса */
	private int mReqScores[] = new int[MAX_RECORDS];
	
	/** Установить сообщение-подсказку */
	private void setInfoTxt(int aTxt) {
		mInfoTxtIndex = aTxt;
		if (mInfoTxtIndex != INFTXT_NONE) {
			mInfoText.setText(INFO_TEXTS[mInfoTxtIndex]);
		}
	}
	/** Сформировать AllTexts по кольцевому списку результатов */
	private void updateTexts() {
		int i, charBase;
		Rec rec;
		
		/* Предварительное текстом-пробелом */
		for (i = 0; i < mAllTexts.length; ++i) mAllTexts[i] = ' ';
		for (i = 0; i < MAX_RECORDS; ++i) {
			rec = mRecords[(i + mQueueBegin) % MAX_RECORDS];
			// Text is stored by ring slot, not by display order, so draw reaches it with the same
			// slot index as mRecords.
			charBase = (i + mQueueBegin) % MAX_RECORDS * TXTCN_STRIDE;
			switch(rec.place) {
			case -2:
				continue;
			case -1:
				Utils.copyStringToCharArray("...加载中...", mAllTexts, charBase + TXTCN_PLACE);
				break;
			default:
				int textLen;
				/* Отобразить всё согласно размещению полей в строке */
				textLen = rec.place > 0 ? ((int)Math.log10(rec.place) + 2) : 2;
				Utils.IntConv(rec.place, mAllTexts, charBase + TXTCN_PLACE - textLen);
				if (rec.name != null)
					Utils.copyStringToCharArray(rec.name, mAllTexts, charBase + TXTCN_PLACE);
				// A score of 0 or below has no logarithm, so a fixed width of 2 is used.
				textLen = rec.score > 0 ? ((int)Math.log10(rec.score) + 2) : 2;
				Utils.IntConv(rec.score, mAllTexts, charBase + TXTCN_PLACE + TXTCN_NAME + TXTCN_SCORE - textLen);
			}
		}
	}
	/** Найти место пользователя среди загруженных записей */
	private void checkAndFindUserPlace() {
		int i;
		
		// Поиск до первой незаполненной записи
		for (i = 0; (i < mRecords.length) && (mRecords[i].name != null)
				&& !mRecords[i].name.equals(Hub.Data.getProfileData().name); ++i);
		// The scan goes by array index from 0, not in ring order, and stops at the first row
		// without a name. mUserPlace is kept one below place, matching the place == mUserPlace + 1
		// test in draw.
		if ((i < mRecords.length) && (mRecords[i].place >= 0))
			mUserPlace = mRecords[i].place - 1;
		else
			mUserPlace = -1;
	}
	/**
	 * 		Прокручивает кольцевой список результатов на byOffset пикселей.
	 * @param byOffset  смещение вверх
	 */
	private void doScrollByY(int byOffset) {
		
		int rowHeight;		// высота строки
		int newTopRecY = mTopRecY;
		newTopRecY += byOffset;
		
		rowHeight = mSp[SP_ROW].getHeight();
		
		/* Сдвиг больше строки - переходим на другие записи */
		if ((newTopRecY < -rowHeight) || (newTopRecY > 0)) {
			int recsOffset = 0;
			recsOffset = -newTopRecY / rowHeight;
			// Dragging down past the top row steps one extra row back, unless the very first place
			// is already shown.
			if ((newTopRecY > 0) && ((mVisRecFirst > 0) || (mQueueBeginPlace > 0)))
				recsOffset -= 1;
			
			// surplusIds starts as recsOffset, so a move needing no refill goes ahead; a refill
			// that fetches nothing sets it to 0 and blocks the move.
			int bestFirstRec = mVisRecFirst + recsOffset;
			int surplusIds = recsOffset;
			// Вышли за начало буфера - дозагрузить предыдущие записи
			if (bestFirstRec < 0)
				surplusIds = -fillRecords(bestFirstRec);
			// Вышли за конец буфера - дозагрузить следующие записи
			if (bestFirstRec + mVisRecCnt > MAX_RECORDS)
				surplusIds = fillRecords(bestFirstRec + mVisRecCnt - MAX_RECORDS);
			
			// Не прокручиваем, если ничего не загружено, средняя видимая запись ещё запрашивается
			// или прокрутка вниз уходит за последнее место
			int midRec = (mQueueBegin + mVisRecFirst + recsOffset + mVisRecCnt / 2) % MAX_RECORDS;
			// fillRecords shifts mQueueBegin and mVisRecFirst by opposite amounts, so midRec names
			// the same row before and after a refill.
			if ((surplusIds == 0) || (mRecords[midRec].place == -1)
					|| (recsOffset > 0 && (mQueueBeginPlace + bestFirstRec + mVisRecCnt > mMaxPlaces))) {
				recsOffset = 0;
				newTopRecY = mTopRecY;
			}
			
			/* Полученное смещение учитываем в экранных координатах списка */
			newTopRecY += recsOffset * rowHeight;
			mVisRecFirst += recsOffset;
		}

		// Never positive, so the first row never slides down below the header.
		mTopRecY = newTopRecY > 0 ? 0 : newTopRecY;
	}
	/**
	 * 		Сдвигает кольцевой буфер и запрашивает недостающие записи.
	 * @param aCount	Сколько записей нужно: больше нуля - в конец, меньше нуля - в начало
	 * @return Кол-во запрошенных записей (0 если запрос невозможен)
	 */
	private int fillRecords(int aCount) {
		// A request in progress refuses the scroll: 0 is returned.
		if (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY) {
			aCount = 0;
		} else {
			int rowBias = 0;
			int beginPlace;
			int shift;
			if (aCount > 0) {
				// A forward refill starts right after the buffer. Example: mQueueBeginPlace 0 and
				// aCount 7 become 50 places from 100; the ring advances 50 and the new rows fill
				// its last 50 slots (rowBias 50).
				beginPlace = mQueueBeginPlace + MAX_RECORDS;
				if (aCount < RECORDS_BATCH) aCount = RECORDS_BATCH;
				if (aCount > MAX_RECORDS) aCount = MAX_RECORDS;
				// At the end of the table this can bring aCount down to 0, which skips the
				// request.
				if (beginPlace + aCount > mMaxPlaces) aCount = mMaxPlaces - beginPlace;
				shift = aCount;
				rowBias = MAX_RECORDS - shift;
			} else {
				aCount = -aCount;
				if (aCount < RECORDS_BATCH) aCount = RECORDS_BATCH;
				if (aCount > MAX_RECORDS) aCount = MAX_RECORDS;
				beginPlace = mQueueBeginPlace - aCount;
				// Near the top only the places before mQueueBeginPlace are fetched; at place 0
				// nothing is.
				if (beginPlace < 0) {
					beginPlace = 0;
					aCount = mQueueBeginPlace;
				}
				shift = -aCount;
			}
			if (aCount != 0) {
				mVisRecFirst -= shift;
				// Java's % keeps the sign, so the outer modulo maps e.g. -50 to 50.
				mQueueBegin = ((mQueueBegin + shift) % MAX_RECORDS + MAX_RECORDS) % MAX_RECORDS;
				requestRecords(rowBias, beginPlace, aCount);
			}
		}
		return aCount;
	}
	/**
	 * 		Запрос, заполнением.
	 * @param aRowOffset	 Смещение запрашиваемых записей в буфере
	 * @param aBeginPlace Начальное место в запросе
	 * @param aRequestPlaces Запрашиваемое кол-во мест в запросе
	 */
	private void requestRecords(int aRowOffset, int aBeginPlace, int aRequestPlaces) {
		/* Если уже идёт запрос списка очков - не мешать */
		if ((Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY) &&
			(Hub.Net.getReqType() == OnlineRequester.REQTYPE_SCORES)) return;

		// The ring head holds 0-based place aBeginPlace - aRowOffset, e.g. 100 - 50 = 50.
		mQueueBeginPlace = aBeginPlace - aRowOffset;
		// Нельзя требовать больше максимального числа записей
		int requestPlaces = aRequestPlaces > MAX_RECORDS ? MAX_RECORDS : aRequestPlaces;
		mReqBeginPlace = aBeginPlace;
		mReqPlaceCount = requestPlaces;
		mReqRowBias = aRowOffset;
		/* Инициализация записей таблицы */
		for (int i = 0; i < mReqPlaceCount; ++i) {
			int iRec = (mQueueBegin + i + mReqRowBias) % MAX_RECORDS;
			// Pending rows show the loading text and block scrolling onto them until the answer
			// arrives.
			mRecords[iRec].place = -1;
		}
		updateTexts();
		mRequestOk = false;
		if (Hub.Net.getStatus() != OnlineRequester.STATUS_BUSY) {
			// A false result, like a busy network, keeps mRequestOk false, and requestProcess
			// resends on every call until sending succeeds.
			mRequestOk = Hub.Net.sendRequestScoreTable(mRequestIndex, mReqBeginPlace, mReqPlaceCount);
		}
	}
	/** Обработка результатов запроса и повтор неотправленного запроса */
	private void requestProcess() {
		mReqTimer += Hub.TimeQuantum;
		int status = Hub.Net.getStatus();
		if (status == OnlineRequester.STATUS_BUSY) return;
		switch (status) {
		case OnlineRequester.STATUS_FAILED:		// ошибка соединения
			if (mInfoTxtIndex == INFTXT_NONE) setInfoTxt(INFTXT_BADCONNECT);
			break;
		case OnlineRequester.STATUS_SUCCESS_SCORES:		// Получен список очков и имён
			mReqTimer = 0.0f;
			if (mInfoTxtIndex == INFTXT_BADCONNECT) setInfoTxt(INFTXT_NONE);
			int haddrow;
			// Копируем только записи из запроса.
			int dstRow;
			haddrow = Hub.Net.getScores(mReqScores, mReqNames);
			// Every requested row is filled first; rows from haddrow on are then overwritten as
			// missing.
			for (int i = 0; i < mReqPlaceCount; ++i) {
				dstRow = (mQueueBegin + i + mReqRowBias) % MAX_RECORDS;
				mRecords[dstRow].place = mReqBeginPlace + i + 1;
				mRecords[dstRow].score = mReqScores[i];
				if (mReqNames[i] != null) mRecords[dstRow].name = mReqNames[i];
				else mRecords[dstRow].name = "???";
			}
			/* Записи, которых сервер не вернул, помечаются как отсутствующие */
			for (int i = haddrow; i < mReqPlaceCount; ++i) {
				dstRow = (mQueueBegin + i + mReqRowBias) % MAX_RECORDS;
				mRecords[dstRow].place = -2;
			}
			// A short answer marks the end of the table: asking for 50 places from 100 and getting
			// 30 sets mMaxPlaces to 130.
			if (haddrow < mReqPlaceCount) mMaxPlaces = mReqBeginPlace + haddrow;
			mReqPlaceCount = haddrow;
			checkAndFindUserPlace();
			updateTexts();
			break;
		case OnlineRequester.STATUS_SUCCESS_PLACE:		// Получено место пользователя
			mUserPlace = Hub.Net.getPlace();
			/* Если место уже в буфере - просто показать его, иначе перезапросить список вокруг него */
			if ((mUserPlace >= mQueueBeginPlace) && (mUserPlace <= mQueueBeginPlace + MAX_RECORDS - mVisRecCnt)) {
				mVisRecFirst = mUserPlace - mQueueBeginPlace;
			} else {
				mQueueBegin = 0;
				// Otherwise fetch 100 places from 25 before the user and centre the window on the
				// user's buffer index, 25; for places under 25 the start is clamped to 0, and the
				// index is the place itself.
				mVisRecFirst = Math.max(Math.min(mUserPlace, 25) - mVisRecCnt / 2, 0);
				mTopRecY = 0;
				requestRecords(0, Math.max(mUserPlace - 25, 0), MAX_RECORDS);
			}
			break;
		}
		/* Повторить неотправленный запрос */
		if (!mRequestOk) mRequestOk = Hub.Net.sendRequestScoreTable(mRequestIndex, mReqBeginPlace, mReqPlaceCount);
	}
	/**
	 * 		Рисует таблицу результатов. Содержит спрайты заголовков таблицы.
	 */
	public void draw(Canvas canvas) {
		float termY, startY;
		
		// mTopRecY is zero or negative, lifting the rows by the partial-row scroll.
		startY = mBiasY + mTitleHeight + mTopRecY;
		int rowHeight = mSp[SP_ROW].getHeight();
		for (int i = 0; i < mVisRecCnt; ++i) {
			mSp[SP_ROW].setPos(mBiasX, startY + rowHeight * i);
			mSp[SP_ROW].draw(canvas);
			int recBase = (mVisRecFirst + i + mQueueBegin) % MAX_RECORDS;
			if ((mUserPlace >= 0) && (mRecords[recBase].place == mUserPlace + 1)) {
				mSp[SP_ROWHL].setPos(mBiasX, startY + rowHeight * i);
				// Highlight alpha pulses between 0.4 and 1.0.
				float alpha = (float)(Math.sin(mAnimT * 20.0) * 0.3 + 0.7);
				mSp[SP_ROWHL].setColor(alpha, 1.0f, 1.0f, 1.0f);
				mSp[SP_ROWHL].draw(canvas);
			}
			/* Тексты записи */
			termY = startY + rowHeight * i + 25;
			float termX = mBiasX + TEXTS_BIAS_X[0]; 
			mTxtPaint.setTextAlign(Align.RIGHT);
			if (mRecords[recBase].place > 999) 
				mTxtPaint.setTextScaleX(0.8f);
			// Overrides the 0.8 scale for five-digit places so they fit the place column.
			if (mRecords[recBase].place > 9999)
				mTxtPaint.setTextScaleX(0.68f);
			canvas.drawText(mAllTexts, recBase * TXTCN_STRIDE, TXTCN_PLACE, termX, termY, mTxtPaint);
			// Reset so the name and score columns are drawn unscaled.
			mTxtPaint.setTextScaleX(1.0f);
			termX = mBiasX + TEXTS_BIAS_X[1];
			mTxtPaint.setTextAlign(Align.LEFT);
			canvas.drawText(mAllTexts, recBase * TXTCN_STRIDE + TXTCN_PLACE, TXTCN_NAME, termX, termY, mTxtPaint);
			termX = mBiasX + TEXTS_BIAS_X[2];
			mTxtPaint.setTextAlign(Align.RIGHT);
			canvas.drawText(mAllTexts, recBase * TXTCN_STRIDE + TXTCN_PLACE + TXTCN_NAME, 
					TXTCN_SCORE, termX, termY, mTxtPaint);
		}
		// The title is drawn after the rows so rows scrolled up under it are covered.
		mSp[SP_TITLE].setPos(mBiasX, mBiasY);
		mSp[SP_TITLE].draw(canvas);
		/* Инфо-плашка */
		if (mInfoTxtIndex != INFTXT_NONE) {
			drawInfo(canvas);
		}
		/* Бегущая полоска ожидания */
		mSp[SP_STRIPE].draw(canvas);
	}
	
	private void drawInfo(Canvas canvas) {
		mPaint.setColor(0xd0000000);
		mPaint.setStyle(Style.FILL);
		canvas.drawRect(40, 100, 240 + 40, 100 + 160, mPaint);
		mPaint.setColor(0xd0ffffd0);
		mPaint.setStyle(Style.STROKE);
		canvas.drawRect(40, 100, 240 + 40, 100 + 160, mPaint);
		// x 160 is the centre of the 240 px box starting at 40, matching the centred text
		// alignment.
		mInfoText.setPos(TEXTCENTER, 100 + 32);
		mInfoText.draw(canvas);
	}
	/**
	 * @return true or false, в зависимости от того, обработано ли сообщение */
	public boolean handle(GameProcessor.ControlMessage cm) {
		boolean done = false;
		
		if (cm.message == GameProcessor.TOUCH_DOWN) {			// нажатие
			// While a message is shown, a tap only dismisses it.
			if (mInfoTxtIndex != INFTXT_NONE) {
				setInfoTxt(INFTXT_NONE);	//удалить при щелчке по табло
				mReqTimer = 0;
				mLastTouchPosY = cm.val2;
				done = true;
			} else {
				mLastTouchPosY = cm.val2;
				done = true;
			}
		} else if (cm.message == GameProcessor.TOUCH_MOVE) {	// перетаскивание
			// Dragging down gives a positive offset and scrolls toward lower places.
			doScrollByY(cm.val2 - mLastTouchPosY);			//скролл таблицы
			mLastTouchPosY = cm.val2;
			done = true;
		}
		return done;
	}
	/** Загрузка спрайтов и шрифтов таблицы */
	public void initContent(String fontname) {
		for (int i = 0; i < mSp.length; ++i)
			mSp[i] = new Sprite("sp_" + i, spNames[i]);

		mTitleHeight = mSp[SP_TITLE].getHeight();

		/* Инициализация до заполнения */
		for (int i = 0; i < MAX_RECORDS; ++i) {
			// Every slot must exist before updateTexts or any request runs, since both dereference
			// all of them.
			mRecords[i] = new Rec();
			mRecords[i].score = -1;			
		}
		updateTexts();		/* Заполнение строк для результатов */

		Typeface tf = Typeface.createFromAsset(Hub.MainContext.getAssets(), fontname);
		mTxtPaint.setSubpixelText(true);
		mTxtPaint.setAntiAlias(true);
		mTxtPaint.setDither(true);
		mTxtPaint.setTextAlign(Align.CENTER);
		mTxtPaint.setARGB(255, 255, 255, 255);
		mTxtPaint.setTypeface(tf);
		mTxtPaint.setTextSize(TEXTSIZE);
			
		mInfoText = new Text("txtRec", "abc");
		mInfoText.getPaint().setSubpixelText(true);
		mInfoText.getPaint().setAntiAlias(true);
		mInfoText.getPaint().setDither(true);
		mInfoText.getPaint().setTextAlign(Align.CENTER);
		mInfoText.setColor(1, 1, 1, 1);
		mInfoText.setFontSize(TEXTSIZE);
		mInfoText.setFontFromAsset(fontname);
		mInfoText.getPaint().setTextAlign(Align.CENTER);
		mPaint.setAntiAlias(true);
		mPaint.setColor(~0);
		// Полоска ожидания под последней видимой строкой
		float startY = mBiasY + mTitleHeight + mTopRecY;
		int rowHeight = mSp[SP_ROW].getHeight();
		mSp[SP_STRIPE].setPos(mBiasX, startY + mVisRecCnt * rowHeight);
	}
	
	/**
	 * Needs initContent first: requestRecords and setInfoTxt use mRecords and mInfoText.
	 */
	public void open(int visAllRows, int reqID) {
		mQueueBegin = 0;
		mVisRecFirst = 0;
		mVisRecCnt = visAllRows;
		mRequestIndex = reqID;
		// Effectively unbounded until a short server answer sets the real end.
		mMaxPlaces = 1000000;
		mTopRecY = 0;
		mUserPlace = -1;
		
		/* Попытаться вставить запрос. */
		mRequestOk = false;
		requestRecords(0, 0, MAX_RECORDS);
		
		// The welcome message appears only on the first open of this object.
		if (!mHelpShown) {
			setInfoTxt(INFTXT_WELCOME);
			mHelpShown = true;
		}
	}

	public void process(float period) {
		int wLine;
		
		mAnimT += period;
		// Wraps the timer so the float keeps enough precision for the sine in draw.
		if (mAnimT > 10000) mAnimT = 0;
		requestProcess();
		
		if (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY) {
		wLine = mSp[SP_ROW].getWidth();
		mWaitTimer += period * 100;
		if (mWaitTimer > wLine) mWaitTimer -= wLine;
		// Clip and position move by the same offset in opposite directions, so the stripe slides
		// inside a fixed window and wraps after one row width.
		mSp[SP_STRIPE].setClipRect((int)mWaitTimer + 0, 0, (int)mWaitTimer + wLine, 2);
		mSp[SP_STRIPE].setPos(mBiasX - mWaitTimer, 358);
	}
	}
	/** Прокрутка к месту пользователя или к началу таблицы.
	 * @return false, если у пользователя нет очков и места в таблице
	 */
	public boolean rewindToUserPlace(boolean rewind) {
		mTopRecY = 0;
		if (!rewind) {
			mQueueBegin = 0;
			mVisRecFirst = 0;
			requestRecords(0, 0, MAX_RECORDS);
		} else {
			/* Игрок без очков в таблице не участвует */
			if ((mRequestIndex < Gb.CAMP_LEVELS_NUM &&
					Hub.Data.getProfileData().score[mRequestIndex] == 0) ||
					mRequestIndex == OnlineRequester.DATAINDEX_BATTLE_SCORE &&
					Hub.Data.getProfileData().survScore == 0 ||
					mRequestIndex == OnlineRequester.DATAINDEX_TOTAL_CAMPAIGN_SCORE &&
					Hub.Data.getProfileData().campScore == 0) {
				setInfoTxt(INFTXT_NOTRATED);
				return false;
			}
			checkAndFindUserPlace();
			if (mUserPlace == -1) {
				// The answer arrives later as STATUS_SUCCESS_PLACE in requestProcess.
				Hub.Net.sendRequestPlace(mRequestIndex, Hub.Data.getProfileData());
			} else {
				// Puts the user's row at the top of the window.
				mVisRecFirst = mUserPlace - mQueueBeginPlace;
			}
		}
		return true;
	}
	
	/**
	 * draw highlights the row whose place is nv + 1; a negative value turns highlighting off.
	 */
	public void setUserPlace(int nv) {
		mUserPlace = nv;
	}
}
