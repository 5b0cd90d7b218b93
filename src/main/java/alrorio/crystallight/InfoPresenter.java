/*
 * Builds and draws a pop-up information panel. setMode picks a row of TXTSTR (the text lines) and
 * the matching row of TXTPROPS (y step, color and font size per line). It fills any format slots
 * from the context object or from pdata, then lays out up to TEXTLINES reusable Text elements plus
 * optional picture sprites. draw paints a translucent framed box whose height comes from the
 * summed line spacing, and can grow it out of the point given to setOriginPoint. Only after that
 * animation ends does it draw the glow, the texts, the sprites and, for wave info, a monster
 * preview. setGame must be called before the tower or puddle build panels are shown,
 * setOriginPoint must come before setMode to get the grow animation, and the caller must refresh
 * the public dt before each draw.
 */
package alrorio.crystallight;

import android.graphics.Canvas;
import android.graphics.Paint;

import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.Text;

/**
 * Each instance shows one panel at a time: every setMode call overwrites the texts, layout, timer
 * and sprite visibility left by the previous call.
 */
public class InfoPresenter {

	/**
	 * Indices into SPRITENAMES and mSprites. A TXTPROPS color of -(k + 1) shows sprite k, so -1
	 * selects SP_MLORD and -3 selects SP_TUT_S1; SP_COUNT must equal the number of paths.
	 */
	public static final int SP_MLORD = 0;
	public static final int SP_MLORD_EYE = 1;
	public static final int SP_TUT_S1 = 2;
	public static final int SP_TUT_S2 = 3;
	public static final int SP_TUT_S3 = 4;
	public static final int SP_COUNT = 5;
	/**
	 * Asset paths loaded once in the constructor, one per SP_ index and in the same order.
	 */
	static final private String[] SPRITENAMES = { "img/map/mlord.jpg",
			"img/map/mlord_eye.jpg", "img/cardinal/tut/s1.jpg",
			"img/cardinal/tut/s2.jpg", "img/cardinal/tut/s3.jpg"

	};

	/**
	 * Mode values are row indices into both TXTPROPS and TXTSTR, so a new mode needs a row at the
	 * same position in each table and a case in setMode; draw's switches also react to a few of
	 * them.
	 */
	public static final int MODE_GEM = 0;
	public static final int MODE_MONSTER = 1;
	public static final int MODE_BUILD_TOWER = 2;
	public static final int MODE_BUILD_PUDDLE = 3;
	public static final int MODE_ENCH_RADIUS = 4;
	public static final int MODE_ENCH_FIRESPEED = 5;
	public static final int MODE_SHIELD = 6;
	public static final int MODE_BUILD_GEMMINE = 7;
	public static final int MODE_BUILD_VORTEX = 8;
	public static final int MODE_WAVEINFO = 9;
	public static final int MODE_PALETTEINFO = 10;
	public static final int MODE_TUT1 = 11;
	public static final int MODE_TUT2 = 12;
	public static final int MODE_TUT3 = 13;
	public static final int MODE_TUT4 = 14;
	public static final int MODE_TUT5 = 15;
	public static final int MODE_TUT6 = 16;
	public static final int MODE_TUT7 = 17;
	public static final int MODE_TUT8 = 18;
	public static final int MODE_TUT9 = 19;
	public static final int MODE_TUT10 = 20;
	public static final int MODE_TUT11 = 21;
	public static final int MODE_TUT12 = 22;
	public static final int MODE_TUT13 = 23;
	public static final int MODE_TUT14 = 24;
	public static final int MODE_TUT15 = 25;
	public static final int MODE_SKILLS_MANA = 26;
	public static final int MODE_SKILLS_DEFENDER = 27;
	public static final int MODE_SKILLS_KILLER = 28;
	public static final int MODE_SKILLS_BUILDER = 29;
	public static final int MODE_SKILLS_VORTEX = 30;
	public static final int MODE_ERROR_NOCONNECTION = 31;
	public static final int MODE_MLORD_1 = 32;
	public static final int MODE_MLORD_2 = 33;
	public static final int MODE_MLORD_3 = 34;
	public static final int MODE_SKILLS_HELP = 35;
	public static final int MODE_VORTEX_INFO = 36;
	public static final int MODE_SKILLS_NO_ENOUGH_PTS = 37;

	public static final int MODE_GT1 = 38;
	public static final int MODE_GT2 = 39;
	public static final int MODE_GT3 = 40;
	public static final int MODE_GT4 = 41;
	public static final int MODE_GT5 = 42;
	public static final int MODE_GT6 = 43;
	public static final int MODE_GT7 = 44;
	public static final int MODE_SPPEDINFO = 45;

	/**
	 * Number of Text objects allocated; no TXTSTR row may have more lines than this, and the
	 * longest, MODE_SHIELD, has 14.
	 */
	private static final int TEXTLINES = 24;
	/**
	 * Gap from the panel top (mTopY) to the y of the first line; draw also adds it when computing
	 * the box's bottom edge.
	 */
	private static final int TEXTBEG_Y = 30;
	/**
	 * Horizontal center of the panel: texts are center-aligned here and the box spans TEXTCENTER
	 * plus or minus the half-width chosen in draw.
	 */
	private static final int TEXTCENTER = 160;

	/**
	 * Font sizes used as the third value of the TXTPROPS triples.
	 */
	private static final int BODY_FSZ = 19;
	private static final int TITLE_FSZ = 22;
	private static final int TUT_FSZ = 19;
	/**
	 * TXTPROPS colors are 0xRRGGBB values; setColorToGrEl drops the top byte.
	 */
	private static final int TUT_COLOR = 0x00ffee80;
	private static final int TUT_STR = 20;

	// Each text line takes three values: y step, color, font size.
	// A negative color shows sprite (-color - 1) instead, with the first
	// value as its y offset and the third as its x offset from the center.
	private static final int[][] TXTPROPS = {

			{ // 0 - MODE_GEM
					0, 0x00ffffff, TITLE_FSZ, // title
					44, 0x00ff3000, BODY_FSZ,
					25, 0x00fff000, BODY_FSZ,
					25, 0x0031ff1c, BODY_FSZ,
					52, 0x00ff8000, BODY_FSZ,
					25, 0x00ff8000, BODY_FSZ,
					25, 0x00c8ff19, BODY_FSZ,
					25, 0x00c8ff19, BODY_FSZ,
					25, 0x0000b4ff, BODY_FSZ,
					25, 0x0000b4ff, BODY_FSZ, },

			{ // 1 - MODE_MONSTER
					0, 0x00ffffff, TITLE_FSZ, // title
					44, 0x00ff3c00, BODY_FSZ,
					25, 0x0000b4ff, BODY_FSZ,
					25, 0x00fc20ff, BODY_FSZ,
					52, 0x00b2ff0c, BODY_FSZ,
					25, 0x00a0a0ff, BODY_FSZ, },

			{ // 2 - MODE_BUILD_TOWER
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x0000a0ff, BODY_FSZ, // mana req
					36, 0x00ffff80, BODY_FSZ,
					25, 0x00ffff80, BODY_FSZ,
					25, 0x00ffff80, BODY_FSZ,
					25, 0x0040a0ff, BODY_FSZ, },

			{ // 3 - MODE_BUILD_PUDDLE
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x0000a0ff, BODY_FSZ, // mana req
					44, 0x00ffff80, BODY_FSZ,
					25, 0x00d0ff80, BODY_FSZ,
					70, 0x0040a0ff, BODY_FSZ, },

			{ // 4 - MODE_ENCH_RADIUS
					0, 0x00ffffff, TITLE_FSZ, // title
					32, 0x0000a0ff, BODY_FSZ, // mana cost
					32, 0x00ffff80, BODY_FSZ,
					25, 0x00ffff80, BODY_FSZ,
					25, 0x00ffff80, BODY_FSZ,
					25, 0x00ff6000, BODY_FSZ,
					25, 0x00ff6000, BODY_FSZ, },

			{ // 5 - MODE_ENCH_FIRESPEED
					0, 0x00ffffff, TITLE_FSZ, // title
					32, 0x0000a0ff, BODY_FSZ, // mana cost
					32, 0x00ffff80, BODY_FSZ,
					25, 0x00ffff80, BODY_FSZ,
					25, 0x00ffff80, BODY_FSZ,
					25, 0x00ff6000, BODY_FSZ,
					25, 0x00ff6000, BODY_FSZ, },

			{ // 6 - MODE_SHIELD
					0, 0x00ffffff, TITLE_FSZ, // title
					24, 0x00ff1000, BODY_FSZ,
					24, 0x00ffff80, BODY_FSZ,
					22, 0x00ffff80, BODY_FSZ,
					22, 0x00ffff80, BODY_FSZ,
					22, 0x00ffff80, BODY_FSZ,
					22, 0x00ffff80, BODY_FSZ,
					22, 0x00ffff80, BODY_FSZ,
					25, 0x0080ffff, BODY_FSZ,
					22, 0x0080ffff, BODY_FSZ,
					25, 0x000080ff, BODY_FSZ,
					28, 0x00ff8080, BODY_FSZ,
					22, 0x00ff8080, BODY_FSZ,
					22, 0x00ff8080, BODY_FSZ, },

			{ // 7 - MODE_BUILD_GEMMINE
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x00ff8000, BODY_FSZ,
					30, 0x00b0b090, BODY_FSZ,
					240, 0x0000a0ff, BODY_FSZ, },

			{ // MODE_BUILD_VORTEX 8
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x000080ff, BODY_FSZ, // mana cost
					30, 0x00ff8000, BODY_FSZ,
					120, 0x00b0b090, BODY_FSZ,
					60, 0x0000a0ff, BODY_FSZ, },

			{ // MODE_WAVEINFO 9
					0, 0x00ffffff, TITLE_FSZ,
					64, 0x003060ff, BODY_FSZ, // enemy type
					28, 0x0040e010, BODY_FSZ, // count
					26, 0x00ff4020, BODY_FSZ, },

			{ // MODE_PALETTE 10
					0, 0x00ffffff, TITLE_FSZ,
					36, 0x003060ff, BODY_FSZ,
					28, 0x00d0d080, BODY_FSZ,
					75, 0x00d0d080, BODY_FSZ, },

			{ // MODE_TUT1 11
					0, 0x00ffffff, TUT_FSZ,
					50, TUT_COLOR, TUT_FSZ,
					130, 0x0080feff, TUT_FSZ,
					100, 0x0080feff, TUT_FSZ, },

			{ // MODE_TUT2 12
					0, TUT_COLOR, TUT_FSZ,
					60, TUT_COLOR, TUT_FSZ, },

			{ // MODE_TUT3 13
					0, TUT_COLOR, TUT_FSZ,
					180, TUT_COLOR, TUT_FSZ, },

			{ // MODE_TUT4 14
					0, TUT_COLOR, TUT_FSZ,
					30, 0x00ff2010, TUT_FSZ,
					22, 0x00ffff00, TUT_FSZ,
					22, 0x0000ff00, TUT_FSZ,
					22, 0x001040ff, TUT_FSZ,
					26, TUT_COLOR, TUT_FSZ,
					80, TUT_COLOR, TUT_FSZ, },

			{ // MODE_TUT5 15
					0, 0x00ffaa40, TUT_FSZ,
					25, TUT_COLOR, TUT_FSZ,
					180, 0x00ffddff, TUT_FSZ,
					240, -3, -68,
					165, TUT_COLOR, TUT_FSZ, },

			{ // MODE_TUT6 16
					0, TUT_COLOR, TUT_FSZ,
					170, 0x00ffeeff, TUT_FSZ,
					30, TUT_COLOR, TUT_FSZ,
					45, TUT_COLOR, TUT_FSZ, },

			{ // MODE_TUT7 17
					0, TUT_COLOR, TUT_FSZ,
					180, TUT_COLOR, TUT_FSZ, },

			{ // MODE_TUT8 18
					0, TUT_COLOR, TUT_FSZ,
					64, 0x00ffffc0, TUT_FSZ,
					64, TUT_COLOR, TUT_FSZ,
					140, TUT_COLOR, TUT_FSZ, },

			{ // MODE_TUT9 19
					0, TUT_COLOR, TUT_FSZ,
					134, 0x00b0ddff, TUT_FSZ,
					75, 0x00b0ddff, TUT_FSZ, },

			{ // MODE_TUT10 20
					0, TUT_COLOR, TUT_FSZ,
					175, 0x00b0ddff, TUT_FSZ,
					45, 0x00b0ddff, TUT_FSZ, },

			{ // MODE_TUT11 21
					0, TUT_COLOR, TUT_FSZ,
					30, 0x00ffffff, TUT_FSZ,
					30, 0x00c0eeff, TUT_FSZ,
					50, TUT_COLOR, TUT_FSZ,
					175, 0x00ffddff, TUT_FSZ,
					85, 0x00f0eeff, TUT_FSZ, },

			{ // MODE_TUT12 22
					0, TUT_COLOR, TUT_FSZ,
					236, -4, -84,
					280, TUT_COLOR, TUT_FSZ, },

			{ // MODE_TUT13 23
					0, TUT_COLOR, TUT_FSZ,
					70, 0x00ffdd00, TUT_FSZ,
					90, 0x00ffddff, TUT_FSZ,
					85, 0x00ffddff, TUT_FSZ, },

			{ // MODE_TUT14 24
					0, TUT_COLOR, TUT_FSZ,
					175, 0x00b0ddff, TUT_FSZ,
					228, -5, -84,
					124, TUT_COLOR, TUT_FSZ, },

			{ // MODE_TUT15 25
					0, 0x00ffddff, TUT_FSZ,
					70, TUT_COLOR, TUT_FSZ,
					110, 0x00ffff00, TUT_FSZ,
					40, 0x00ffff00, TUT_FSZ, },

			{ // MODE_SKILLS_MANA 26
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x00ffd0a0, BODY_FSZ, // desc
					80, 0x0040a0ff, BODY_FSZ,
					40, 0x0040a0ff, BODY_FSZ, },

			{ // MODE_SKILLS_DEFENDER 27
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x00ffd0a0, BODY_FSZ, // desc
					160, 0x0040a0ff, BODY_FSZ,
					40, 0x0040a0ff, BODY_FSZ, },

			{ // MODE_SKILLS_KILLER 28
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x00ffd0a0, BODY_FSZ, // desc
					80, 0x0040a0ff, BODY_FSZ,
					40, 0x0040a0ff, BODY_FSZ, },

			{ // MODE_SKILLS_BUILDER 29
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x00ffd0a0, BODY_FSZ, // desc
					80, 0x0040a0ff, BODY_FSZ,
					40, 0x0040a0ff, BODY_FSZ, },

			{ // MODE_SKILLS_VORTEX 30
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x00ffd0a0, BODY_FSZ, // desc
					80, 0x0040a0ff, BODY_FSZ,
					40, 0x0040a0ff, BODY_FSZ, },

			{ // MODE_ERROR_NOCONNECTION 31
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x00ffd0a0, BODY_FSZ, // desc
					80, 0x0040a0ff, BODY_FSZ, },

			{ // MODE_MLORD_1 32
					0, 0x00ffffff, TITLE_FSZ,
					10, -1, -51, // lord sprite
					45, -2, 5, // eye sprite
					142, 0x00ffd000, BODY_FSZ,
					95, 0x00ffd000, BODY_FSZ, },

			{ // MODE_MLORD_2 33
					0, 0x00ffffff, TITLE_FSZ,
					10, -1, -51, // lord sprite
					45, -2, 5, // eye sprite
					142, 0x00ffd000, BODY_FSZ,
					152, 0x00ffd000, BODY_FSZ, },

			{ // MODE_MLORD_3 34
					0, 0x00ffffff, TITLE_FSZ,
					10, -1, -51, // lord sprite
					45, -2, 5, // eye sprite
					142, 0x00ffd000, BODY_FSZ,
					95, 0x00ffd000, BODY_FSZ, },

			{ // MODE_SKILLS_HELP 35
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x00ffd0a0, BODY_FSZ, // desc
					120, 0x0040a0ff, BODY_FSZ, },

			{ // MODE_VORTEX INFO 36
					0, 0x00ffffff, TITLE_FSZ, // title
					36, 0x0020a0ff, BODY_FSZ, // first row
					36, 0x00ffd0a0, BODY_FSZ, // desc
					60, 0x0040a0ff, BODY_FSZ, },

			{ // MODE_SKILLS_NO_ENOUGH_PTS 37
					0, 0x00ffffff, BODY_FSZ, // title
					60, 0x0020ffff, BODY_FSZ, // desc
					60, 0x0020a0ff, BODY_FSZ, },

			{ // MODE_GT1 38
					0, TUT_COLOR, TUT_FSZ,
					20, TUT_COLOR, TUT_FSZ, },

			{ // MODE_GT2 39
					0, TUT_COLOR, TUT_FSZ,
					20, TUT_COLOR, TUT_FSZ, },

			{ // MODE_GT3 40
					0, TUT_COLOR, TUT_FSZ,
					40, TUT_COLOR, TUT_FSZ, },

			{ // MODE_GT4 41
					0, TUT_COLOR, TUT_FSZ,
					50, 0x00ddff80, TUT_FSZ,
					50, 0x00ffeeff, TUT_FSZ,
					80, TUT_COLOR, TUT_FSZ, },

			{ // MODE_GT5 42
					0, 0x00ffdd40, TUT_FSZ,
					30, 0x00ddff80, TUT_FSZ,
					205, -3, -68,
					280, TUT_COLOR, TUT_FSZ, },

			{ // MODE_GT6 43
					0, TUT_COLOR, TUT_FSZ,
					60, TUT_COLOR, TUT_FSZ, },

			{ // MODE_GT7 44
					0, TUT_COLOR, TUT_FSZ,
					20, TUT_COLOR, TUT_FSZ, },

			{ // MODE_SPPEDINFO 45
					0, TUT_COLOR, TUT_FSZ,
					20, TUT_COLOR, TUT_FSZ, }, };

	/**
	 * Text for each mode, with one string per TXTPROPS triple. Both rows must have the same number
	 * of entries, because setMode walks TXTSTR[mode] and reads TXTPROPS[mode][i * 3 + k] for each
	 * index. Strings holding %d, %s or %.1f are templates that setMode formats, and a string may
	 * span several lines with \n. Empty strings hold the slots of sprite rows or only add spacing.
	 */
	private static final String[][] TXTSTR = {

			{ // 0 GEM
					"水晶等级 %d",
					"攻击: %d-%d",
					"攻击速度: +%d / %d",
					"范围: +%d / %d",
					"火焰:",
					"%d%% 机会带有 %d 火焰伤害",
					"腐蚀:",
					"%d/秒的伤害持续 %.1f 秒",
					"冰冻:",
					"速度降低 %d%% 持续 %.1f 秒",
			},

			{ // 1 - Monster
					"%s",
					"生命: %d/%d",
					"可获取魔法: %d",
					"防御: %d",
					"腐蚀伤害: %d/秒",
					"冰冻: %d%% 减速",
			},

			{ // 2 TOWER
					"建造塔",
					"魔法消耗: %d",
					"点击这个按钮然后",
					"点击地图上任意",
					"绿色的位置",
					"每个新塔花费更多",
			},
			{ // 3 PUDDLE
					"建造水坑",
					"魔法消耗: %d",
					"使怪物减速。",
					"点击这个按钮然后\n点击路上任意\n绿色的位置",
					"每个新水坑花费更多",
			},
			{ // 4 RADIUS
					"增加范围",
					"魔法消耗: %d",
					"每次你对水晶施法，",
					"它的攻击半径",
					"增加1点。",
					"最大半径",
					"(水晶等级 %d): +%d",
			},
			{ // 5 FIRESPEED
					"增加攻击速度",
					"魔法消耗: %d",
					"每次你对水晶施法，",
					"它的攻击速度",
					"增加1点。",
					"最大速度",
					"(水晶等级 %d): +%d",
			},

			{ // 6 SHIELD
					"魔法护盾",
					"保护每一个城堡。",
					"如果钢铁怪物到达",
					"城堡大门，只有",
					"护盾可以保护人民！",
					"每个怪物都会消耗一些",
					"防御点后",
					"被护盾会抛回起点。",
					"你可以通过点击护盾",
					"来补充防御点。",
					"1防御点消耗10点法力",
					"如果你没有足够的防御点",
					"来把怪物抛出去，",
					"你将会失败！",
			},

			{ // 7 GEMMINE
					"水晶炸弹",
					"猛烈的爆炸。",
					"点击这个按钮然后\n点击你要在路上放置\n炸弹的位置。\n魔法格子上的水晶\n将会转化为炸弹。\n当任何怪物接近\n炸弹，它将会爆炸并\n消灭周围的怪物。\n范围和杀伤\n取决于水晶的\n能量和功能。",
					"无需魔法。",
			},

			{ // 8 VORTEX
					"漩涡",
					"魔法消耗: %d",
					"%d%%的概率迷惑一个怪物:\n漩涡中的怪物会改变方向\n到相反方向3秒钟。\n漩涡会在%d个怪物\n经过后塌缩。",
					"点击这个按钮然后\n点击你要在路上放置\n漩涡的位置。",
					"",
			},
			{ // 9 WAVE
					"下一波: %d / %d",
					"怪物类型: %s",
					"数量: %d",
					"生命: %d",

			},
			{ // 10 PALETTE
					"设置水晶", "魔法消耗: %d",
					"点击一个格子一但:\n所有可用水晶都在闪光。\n然后点击闪光的水晶\n到你要设置的颜色。",
					""
			},
			{ // 11 tut1
					"欢迎来到\nCrystallight的教程！",
					"人类城堡的大门\n被机械领主的间谍\n破坏了！\n现在只有水晶和\n魔法护盾\n能挽救人民！",
					"巫师，你必须在从\n地下锻造厂出现的\n钢铁怪兽\n冲到人类城堡大门\n之前消灭它们！",
					"",
			},
			{ // 12 tut2
					"地图上已经有一个\n魔法塔了。必须\n插入水晶才能攻击敌人。",
					"",
			},
			{ // 13 tut3
					"所以，首先应该创建一块\n水晶。看看水晶调配板。\n有6个创建水晶用的格子\n和中心的魔法格。\n点击除去魔法格以外的\n任何格子然后点击选择\n你想要什么类型\n的水晶。\n这将花费150点法力值。",
					"",
			},
			{ // 14 tut4
					"水晶有4种类型：",
					"力",
					"火",
					"酸",
					"冰",
					"红色的水晶拥有\n最强的攻击力，\n但是其他的则有针对敌人的\n特殊的效果。",
					"",
			},
			{ // 15 tut5
					"重要提示！",
					"如果你点击并按住轨迹球\n然后点击其它任何对象\n(水晶，怪物，魔法护盾，\n波指示，漩涡或是任\n何按钮)你将会看到\n该对象的所有信息。",
					"要想知道护盾的状况，按住\n轨迹球然后点击魔法护盾。",
					"",
					"",
			},
			{ // 16 tut6
					"现在到了消灭第一波\n钢铁怪物的时间了！\n每消灭一个你都会\n得到分数和法力值。\n你可以自由的\n在塔和调配板\n之间切换水晶。\n",
					"把水晶放置在塔上。",
					"点击水晶，\n再点击塔。",
					"",
			},
			{ // 17 tut7
					"很好！\n现在请看一下\n地下锻造厂。\n这里你可以看到\n波指示器。\n如果你按住轨迹球并\n点击波指示器的话，\n你将会看到下一波\n的特征。",

					"",
			},

			{ // 18 tut8
					"现在你可以等待\n第一波到达波指示器\n的顶部了。",
					"你也可以通过\n点击指示器\n强制波到达。",
					"如果强制波到达，你的\n得分会基于\n剩余时间来增加。\n这是一个提高得分的好方法！\n现在，你可以强制波到达\n并消灭钢铁怪物了！",
					"",
			},
			{ // 19 tut9
					"不错！\n你已经消灭它们了！\n每个消灭的怪物增加的\n分数等于\n它的生命值\n以及一些魔法。",
					"所以强制波到达\n是一个在所有胜利者中\n争得第一的好方法。",
					"",
			},
			{ // 20 tut10
					"现在到了学习建造\n物品的时间了。\n在地图的边上\n你能看到“建造菜单”。\n你可以按住轨迹球\n并点击任何按钮来\n学习建筑的细节。",
					"现在你可以建造塔，漩涡\n或者水坑。",
					"",
			},
			{ // 21 tut11
					"接下来，你将会学到如何",
					"融合水晶。",
					"水晶融合后\n能量和效果会融合。",
					"同种颜色的水晶\n会叠加，它们会\n合并攻击力和效果\n到更好地数值。\n不过，当你融合不同\n颜色的水晶时\n你将得到多重效果\n的水晶。",
					"创建一个新的水晶并且\n把它放置魔法格的中间。\n替换那里的水晶。\n",
					"",
			},
			{ // 22 tut12
					"如果两个相同\n等级的水晶融合，\n水晶的等级\n将增加。\n水晶的等级\n约束了它强化\n的能力。\n例如等级2的水晶\n的范围会被提升\n为+3，但是等级3的\n则是+6。",
					"",
					"",
			},
			{ // 23 tut13
					"当任何水晶被选中时，\n“建造菜单”会改变\n为“强化菜单”。",
					"按住轨迹球并点击\n任何按钮来了解它。",
					"现在，趁你空闲的时候\n强化你的水晶\n来增加攻击范围\n和攻击速度。",
					"",
			},

			{ // 24 tut14
					"任何水晶可以转换\n为地雷。\n这是一个在水晶范围内\n的强有力的大规模\n杀伤性武器。它的破坏力\n取决于水晶的能量，\n等级，攻击速度\n和效果。",
					"现在建造一个水晶地雷\n并把它放置在路上\n的任何位置。",
					"",
					"",
			},
			{ // 25 tut15
					"好极了！\n现在你已经知道这个游戏\n的基础知识了。",
					"作为练习，开始这个\n简单的只有10波的\n教程关，从钢铁怪物\n的冲击下保护住\n人类的城堡吧！",
					"祝你好运！",
					"",
			},
			{ // 26 skills mana
					"魔法流",
					"本技能的每个\n等级提升魔法的\n上限和下限。",

					"下一级花费: %d\n技能点",

					"",
			},
			{ // 27 skills defender
					"防御",
					"增加基础\n防御点\n(每技能等级+10)\n的同时，在基础\n数量之外从上一战中\n节约防御点，\n每级+5%。",
					"下一级花费: %d\n技能点",
					"",

			},
			{ // 28 skills killer
					"仇恨力量",
					"提升每个消灭敌人得到\n的魔法，每级5%。",
					"下一级花费: %d\n技能点",
					"",
			},
			{ // 29 skills builder
					"建造熟练度",
					"以更低的价格\n建造塔和水坑\n(每技能等级-10%)",
					"下一级花费: %d\n技能点",
					"",

			},
			{ // 30 skills vortex
					"漩涡控制",
					"增加漩涡的生命：\n每技能等级\n漩涡抵抗怪物数+5",
					"下一级花费: %d\n技能点",
					"",
			},
			{ // 31 no connection
					"连接错误",
					"无法连接到\n在线评分系统\n请检查您的网络\n连接或稍后再试",
					"",
			},

			{ // 32 mlord 1
					"Mech Lord",
					"",
					"",
					"够了！\n为你的最后一战\n做准备好，魔法师！\n你不会有任何机会的！",
					"",
			},
			{ // 33 mlord 2
					"Mech Lord",
					"",
					"",
					"What?!\nAre you still there?!\nTremble now!\nYou’ll see the Bosses!\nThey are strong and resistant\nto Vortexes.\nThey'll be your last nightmare!",
					"",
			},
			{ // 34 mlord 3
					"Mech Lord",
					"",
					"",
					"Enough!\nGet ready for your\nlast battle, mage!\nYou don’t have a chance!",
					"",
			},
			{ // 35 SKILLS HELP
					"技能",
					"使用技能点来\n升级你水晶塔..\n按住轨迹球来查\n看技能详细信息",
					"",
			},

			{ // 36 VORTEX INFO
					"涡旋",
					"攻击左边: %d",
					"%d%%机会改变怪物方向3秒",
					"",
			},
			{ // 37
					"没有足够的技能点\n升级这个技能",
					"按轨迹球或点击\n技能来查看详细信息",
					"",
			},
			{ // 38

					"创建一个水晶",
					"",
			},
			{ // 39
					"放置水晶塔",
					"",
			},
			{ // 40
					"消灭回合里的敌人获得分数!",
					"",
			},
			{ // 41
					"在魔术细胞中混合晶体.\n晶体的颜色要相同",
					"合并他们的攻击力和\n效果更好.",
					"虽然, 当你混合使用不同颜色的水晶,\n你创建一个具有多重影响晶体",

					"",
			},
			{ // 42
					"注意!",
					"如果你向上按轨迹球,\n(或按菜单的信息)\n然后点击任何对象\n(水晶，怪物，魔法盾,旋涡)\n 你会看到关于它的资料.",
					"",
					"",
			},
			{ // 43
					"改善水晶塔，\n强化强化城堡",
					"",
			},
			{ // 44
					"播放教程，以了解更多",
					"",
			},
			{ // 45
					"正常速度/高速",
					"",

			},

	};

	/**
	 * Shared by all instances; setMode reads the tower and puddle costs from its data, so it must
	 * be set before those modes are shown.
	 */
	private static DefGame mGame = null;

	/**
	 * Reusable text lines; only the first mLastTextIdx of them are drawn.
	 */
	private Text[] mTexts = new Text[TEXTLINES];
	/**
	 * Count of lines filled by the last setMode; draw renders mTexts[0] to mTexts[mLastTextIdx -
	 * 1].
	 */
	private int mLastTextIdx = 0;
	/**
	 * Sum of the y steps of the text rows laid out by the last setMode; draw uses it for the box
	 * height.
	 */
	private int mTotBias = 0;
	/**
	 * Top edge of the box: 50 by default, 20 for the shield panel, 10 for tutorial-style pages and
	 * 60 for the not-enough-points page.
	 */
	private int mTopY = 50;
	/**
	 * Current mode, -1 until setMode is first called; both switches in draw read it.
	 */
	public int mMode = -1;
	Paint mPaint = new Paint();
	/**
	 * Glow sprite, made visible only by the info-style modes and placed relative to mTopY at the
	 * end of setMode.
	 */
	private Sprite mGlowSp = null;
	private Sprite[] mSprites = new Sprite[SP_COUNT];
	/**
	 * Starts as pdata; for MODE_WAVEINFO it is replaced by the wave's monster type, which draw
	 * passes to Monster.drawStatic.
	 */
	private int mCurParam = 0;

	/**
	 * Point the box grows from, with -1, -1 meaning unset. mOriginTimer counts down in draw:
	 * positive values pull the box toward the origin, and the contents appear only after it falls
	 * below -0.08.
	 */
	private float mOriginX = -1, mOriginY = -1, mOriginTimer = 0;
	private boolean mOriginSetmodeFlag = false;
	/**
	 * Frame time set by the caller; each draw lowers the grow timer by dt * 5.
	 */
	public float dt = 0.0F;

	/**
	 * Allocates every text element up front with center alignment and the shared font, plus the
	 * glow and the hidden picture sprites, so setMode only has to change text, color, size and
	 * position.
	 */
	InfoPresenter() {
		for (int i = 0; i < mTexts.length; i++) {
			mTexts[i] = new Text("txtInfo", "abc");
			mTexts[i].getPaint().setSubpixelText(true);
			mTexts[i].getPaint().setAntiAlias(true);
			mTexts[i].getPaint().setDither(true);
			mTexts[i].getPaint().setTextAlign(Paint.Align.CENTER);
			mTexts[i].setColor(1.0f, 1.0f, 1.0f, 1.0f);
			mTexts[i].setFontSize(14);
			mTexts[i].setFontFromAsset("fonts/TANGODI_.TTF");
			// Initial positions 24 px apart; setMode moves every line it uses.
			mTexts[i].setPos(TEXTCENTER, TEXTBEG_Y + i * 24);
		}

		mPaint.setAntiAlias(true);
		mPaint.setColor(0xffffffff);
		mGlowSp = new Sprite("titLight", "img/cardinal/title_light.jpg");
		// Screen blending lightens what lies under the glow instead of covering it.
		mGlowSp.setMode(GraphicElement.ESpriteModes.Screen);
		mGlowSp.setPos(76, 34);
		// Sprites start hidden; setMode shows only those named by negative colors in the current
		// mode's row.
		for (int i = 0; i < mSprites.length; i++) {
			mSprites[i] = new Sprite("sp" + i, SPRITENAMES[i]);
			mSprites[i].setVisible(false);
		}

	}

	/**
	 * Splits a 0xRRGGBB value into three channels from 0 to 1 and passes them after a fixed 1.0,
	 * so the top byte of col is dropped; for example 0x00ff8000 gives 1.0, 0.502 and 0.0. Negative
	 * sprite markers also pass through here; -1 comes out as white, and their strings are empty
	 * anyway.
	 */
	private void setColorToGrEl(int col, GraphicElement el) {

		el.setColor(1.0f, ((col & 0xffffff) >> 16) / 255.0f,
				((col & 0xffff) >> 8) / 255.0f, (col & 0xff) / 255.0f);
	}

	/**
	 * Stores the game for every instance; call this before setMode shows a build panel whose cost
	 * is read from the game data.
	 */
	public static void setGame(DefGame aGame) {
		mGame = aGame;
	}

	/**
	 * Paints the box on every call, but draws the glow, texts, sprites and wave monster only after
	 * the grow timer has run past -0.08, so the contents never show while the box is still
	 * collapsed toward the origin.
	 */
	public void draw(Canvas canvas) {

		// Half-width of the box: 130 gives x from 30 to 290 around TEXTCENTER, while MODE_GT6 uses
		// 90, giving 70 to 250.
		int hlen = 130;
		switch (mMode) {
		case MODE_GT6:
			hlen = 90;
			break;
		default:
			break;

		}

		float left = TEXTCENTER - hlen;
		float top = mTopY;
		float right = TEXTCENTER + hlen;
		// The bottom edge lies 10 px below the last line, which setMode placed at mTopY + mTotBias
		// + TEXTBEG_Y; a full gem panel gives 50 + 271 + 30 + 10 = 361.
		float bottom = mTopY + mTotBias + TEXTBEG_Y + 10;
		// The timer drops before it is tested, so a panel set with timer 0 already reads -dt * 5
		// on its first draw, and a large enough dt shows the contents at once.
		mOriginTimer -= dt * 5.0f;

		// Grow the frame out of the origin point while the timer runs.
		if (mOriginTimer >= 0) {

			// The weight sqrt(timer) changes slowly near 1 and quickly near 0, so the box grows
			// slowly at first and snaps to full size at the end. The clamp holds the weight at 1
			// while the timer falls from 1.2 to 1.0, keeping the box collapsed on the origin. At
			// timer 0.25 the weight is 0.5, so each edge lies halfway between its final place and
			// the origin.
			float iTimer = (float) Math.pow(mOriginTimer, 0.5);
			iTimer = Math.min(iTimer, 1.0f);
			left = left * (1 - iTimer) + mOriginX * iTimer;
			right = right * (1 - iTimer) + mOriginX * iTimer;
			top = top * (1 - iTimer) + mOriginY * iTimer;
			bottom = bottom * (1 - iTimer) + mOriginY * iTimer;
		}
		// Alpha 0xd0 keeps both the fill and the outline partly see-through; the dark fill sets
		// the texts off from the scene behind them.
		mPaint.setColor(0xd0000000);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(left, top, right, bottom, mPaint);
		mPaint.setColor(0xd0ffffd0);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(left, top, right, bottom, mPaint);
		// Until the timer passes -0.08 only the box is drawn; from a start of 1.2 that takes 1.28
		// / 5 = 0.256 of summed dt.
		if (mOriginTimer >= -0.08F)
			return;
		mGlowSp.draw(canvas);
		// Only the lines filled by the last setMode are drawn; the remaining Text objects keep
		// stale content.
		for (int i = 0; i < mLastTextIdx; i++) {
			mTexts[i].draw(canvas);
		}

		switch (mMode) {
		case MODE_MLORD_1:
		case MODE_MLORD_2:
		case MODE_MLORD_3:
			// The Mech Lord pages set a random first color channel on the eye sprite every frame,
			// so it flickers.
			mSprites[SP_MLORD_EYE].setColor((float) Math.random() * 1.0f, 1.0f,
					1, 1);
			break;
		case MODE_WAVEINFO:
			// Here mCurParam holds the monster type, drawn centered 56 px below the box top.
			Monster.drawStatic(canvas, mCurParam, TEXTCENTER, mTopY + 56, 0);
			break;
		}

		// Every sprite is drawn, relying on setMode having hidden the ones this mode does not use.
		for (int i = 0; i < mSprites.length; i++)
			mSprites[i].draw(canvas);
	}

	/**
	 * Rebuilds the panel for mode. It picks the animation start, fills texts from TXTSTR, and
	 * formats values from context (a Gem, Monster or DefGame, depending on the mode) or from
	 * pdata. It then lays out lines and sprites from TXTPROPS. pdata is the next-level cost for
	 * skills modes, the shown value for vortex info and the 0-based wave index for wave info.
	 */
	public void setMode(int mode, Object context, int pdata) {
		// With an origin set, the tutorial pages TUT1 to TUT15 appear without the grow animation
		// while every other mode starts collapsed at 1.2; without an origin nothing animates.
		if (mOriginX != -1 || mOriginY != -1) {
			if ((mode >= InfoPresenter.MODE_TUT1)
					&& (mode <= InfoPresenter.MODE_TUT15))
				mOriginTimer = 0;
			else
				mOriginTimer = 1.2F;
		} else
			mOriginTimer = 0;
		// Number of text lines this mode fills; it stays 0 in the default case, so draw shows an
		// empty box.
		int length = 0;
		mTopY = 50;
		this.mMode = mode;
		mGlowSp.setVisible(false);
		mCurParam = pdata;
		switch (mode) {

		// Four fixed lines, then up to three effect pairs that appear only when their value
		// truncates to at least 1, so length ends between 4 and 10. Each pair takes its colors
		// from its own table rows (4 to 9) even when an earlier pair is missing, while spacing and
		// font size later follow the slot index.
		case MODE_GEM:
			Gem g = (Gem) context;

			mTexts[0].setText(String.format(TXTSTR[mode][0], (g.mD.i[2])));
			setColorToGrEl(TXTPROPS[mode][1], mTexts[0]);

			// Shown as the range from f[0] to f[0] + f[1], both truncated to int.
			mTexts[1].setText(String.format(
					TXTSTR[mode][1],
					((int) (g.mD.f[0])),
					((int) (g.mD.f[0] + g.mD.f[1]))));
			setColorToGrEl(TXTPROPS[mode][4], mTexts[1]);

			mTexts[2].setText(String
					.format(TXTSTR[mode][2],
							((int) (g.mD.f[17])),
							(g.mD.i[2] - 1) * 3));
			setColorToGrEl(TXTPROPS[mode][7], mTexts[2]);

			mTexts[3].setText(String.format(TXTSTR[mode][3],
					((int) (g.mD.f[16])),
					(g.mD.i[2] - 1) * 3));
			setColorToGrEl(TXTPROPS[mode][10], mTexts[3]);

			length = 4;

			// First pair: f[10] fills the percent slot and f[6] the amount, both truncated.
			if ((int) g.mD.f[6] > 0) {

				mTexts[length].setText(TXTSTR[mode][4]);
				mTexts[length + 1].setText(String.format(TXTSTR[mode][5],
						((int) (g.mD.f[10])),
						((int) (g.mD.f[6]))));
				setColorToGrEl(TXTPROPS[mode][13], mTexts[length]);
				setColorToGrEl(TXTPROPS[mode][16], mTexts[length + 1]);

				length += 2;
			}

			// Second pair: f[11] is passed as a float because its template uses %.1f.
			if ((int) g.mD.f[7] > 0) {
				mTexts[length].setText(TXTSTR[mode][6]);
				mTexts[length + 1].setText(String.format(TXTSTR[mode][7],
						((int) (g.mD.f[7])),
						(g.mD.f[11])));
				setColorToGrEl(TXTPROPS[mode][19], mTexts[length]);
				setColorToGrEl(TXTPROPS[mode][22], mTexts[length + 1]);

				length += 2;
			}

			// Third pair mirrors the second, with f[8] truncated and f[12] kept to one decimal.
			if ((int) g.mD.f[8] > 0) {

				mTexts[length].setText(TXTSTR[mode][8]);
				mTexts[length + 1].setText(String.format(TXTSTR[mode][9],
						((int) (g.mD.f[8])),
						(g.mD.f[12])));
				setColorToGrEl(TXTPROPS[mode][25], mTexts[length]);
				setColorToGrEl(TXTPROPS[mode][28], mTexts[length + 1]);

				length += 2;
			}
			mGlowSp.setVisible(true);
			break;
		case MODE_BUILD_TOWER:
		case MODE_BUILD_PUDDLE:
		case MODE_ENCH_RADIUS:
		case MODE_ENCH_FIRESPEED:
		case MODE_SHIELD:
		case MODE_BUILD_GEMMINE:
		case MODE_BUILD_VORTEX:
		case MODE_PALETTEINFO:
		case MODE_VORTEX_INFO:

			// These modes first copy every line of their row verbatim; the switch below then
			// rewrites the lines that hold format slots.
			length = TXTSTR[mode].length;
			// The shield panel has 14 lines, so it starts higher on screen to fit.
			if (mode == MODE_SHIELD)
				mTopY = 20;

			for (int i = 0; i < length; i++) {
				mTexts[i].setText(TXTSTR[mode][i]);
				setColorToGrEl(TXTPROPS[mode][i * 3 + 1], mTexts[i]);

			}

			int pval = -1;

			switch (mode) {
			case MODE_BUILD_TOWER:
				// Read from the shared game, so setGame must have been called first.
				pval = (int) mGame.getData().f[DefGame.SD_costTower];
				break;
			case MODE_BUILD_PUDDLE:
				pval = (int) mGame.getData().f[DefGame.SD_costPuddle];
				break;
			case MODE_BUILD_VORTEX:
				pval = 100;
				// Both vortex numbers come from the same shared factors: the chance as a whole
				// percent and the use count, each truncated to int.
				mTexts[2].setText(String.format(TXTSTR[mode][2], (int) (100 * DefGame.Pab.vortexPower * Gb.PROB_VORTEX_AFFECT),(int) (DefGame.Pab.vortexPower * Gb.VORTEX_USECOUNT)));
				break;
			case MODE_PALETTEINFO:
				pval = 150;
				break;

			case MODE_VORTEX_INFO:
				pval = mCurParam;

				mTexts[2].setText(String.format(TXTSTR[mode][2],
						(int) (100 * DefGame.Pab.vortexPower * Gb.PROB_VORTEX_AFFECT)));
				break;
			case MODE_ENCH_RADIUS:
				Gem g2 = (Gem) context;
				if (g2 != null)
					mTexts[6].setText(String.format(TXTSTR[mode][6],
							g2.mD.i[2], (g2.mD.i[2] - 1) * 3));
				// Cost is 100 plus COST_ENCHANT_INC times the gem's f[16], the same value the gem
				// panel shows on its fourth line.
				pval = (int) (Gb.COST_ENCHANT_INC * g2.mD.f[16]) + 100;
				break;
			case MODE_ENCH_FIRESPEED:
				Gem g1 = (Gem) context;
				if (g1 != null)
					mTexts[6].setText(String.format(TXTSTR[mode][6],
							g1.mD.i[2], (g1.mD.i[2] - 1) * 3));
				// Same rule as the radius enchant, using f[17], the value on the gem panel's third
				// line.
				pval = (int) (Gb.COST_ENCHANT_INC * g1.mD.f[17]) + 100;
				break;
			}

			if (pval > 0)
				mTexts[1].setText(String.format(TXTSTR[mode][1], pval));

			mGlowSp.setVisible(true);
			break;

		case MODE_MONSTER:

			Monster m = (Monster) context;

			// The name is looked up in Monster.MONSTER_NAMES by i[1].
			mTexts[0].setText(String.format(TXTSTR[mode][0],
					Monster.MONSTER_NAMES[((m.mD.i[1]))]));
			setColorToGrEl(TXTPROPS[mode][1], mTexts[0]);

			mTexts[1].setText(String.format(TXTSTR[mode][1],
					((int) (m.mD.f[3])),
					((int) (m.mD.f[4]))));
			setColorToGrEl(TXTPROPS[mode][4], mTexts[1]);

			mTexts[2].setText(String.format(TXTSTR[mode][2],
					((int) (m.mD.f[5]))));
			setColorToGrEl(TXTPROPS[mode][7], mTexts[2]);

			mTexts[3].setText(String.format(TXTSTR[mode][3],
					((int) (m.mD.f[6]))));
			setColorToGrEl(TXTPROPS[mode][10], mTexts[3]);

			// Optional lines appear only when f[10] or f[12] truncates above 0, so length ends at
			// 4, 5 or 6. As in the gem panel, their colors come from rows 4 and 5 while position
			// follows the slot.
			length = 4;
			if ((int) (m.mD.f[10]) > 0) {
				mTexts[length].setText(String.format(TXTSTR[mode][4],
						((int) (m.mD.f[10]))));
				setColorToGrEl(TXTPROPS[mode][13], mTexts[length]);
				length++;
			}

			if ((int) (m.mD.f[12]) > 0) {
				mTexts[length].setText(String.format(TXTSTR[mode][5],
						((int) (m.mD.f[12]))));
				setColorToGrEl(TXTPROPS[mode][16], mTexts[length]);
				length++;
			}
			mGlowSp.setVisible(true);
			break;
		case MODE_WAVEINFO:

			// Colors are set for all four rows, and every text is formatted below, so the
			// templates are never shown raw.
			length = TXTSTR[mode].length;

			for (int i = 0; i < length; i++) {

				setColorToGrEl(TXTPROPS[mode][i * 3 + 1], mTexts[i]);
			}
			int curMap[][] = ((DefGame) context).getCurMap();

			// Each wave takes 8 values in map layer 4: monster type, count, lives, ...
			int wo = pdata * Maps.IIDWAVE_STRIDE;
			// Stored for draw, which renders this monster type as a preview under the title.
			mCurParam = curMap[Maps.IID_WAVES][wo + Maps.IIDWAVE_TYPE];

			// Title shows the 1-based wave number against the wave count, which is the layer
			// length divided by the stride; pdata 0 in a ten-wave map gives 1 / 10.
			mTexts[0].setText(String.format(TXTSTR[mode][0], pdata + 1,
					curMap[Maps.IID_WAVES].length / Maps.IIDWAVE_STRIDE));
			mTexts[1].setText(String.format(TXTSTR[mode][1],
					Monster.MONSTER_NAMES[curMap[Maps.IID_WAVES][wo + Maps.IIDWAVE_TYPE]]));

			mTexts[2].setText(String.format(TXTSTR[mode][2],
					curMap[Maps.IID_WAVES][wo + Maps.IIDWAVE_CNT]));
			mTexts[3].setText(String.format(TXTSTR[mode][3],
					curMap[Maps.IID_WAVES][wo + Maps.IIDWAVE_HP]));
			mGlowSp.setVisible(true);
			break;
		case MODE_SKILLS_MANA:
		case MODE_SKILLS_DEFENDER:
		case MODE_SKILLS_KILLER:
		case MODE_SKILLS_BUILDER:
		case MODE_SKILLS_VORTEX:
			length = TXTSTR[mode].length;
			for (int i = 0; i < length; i++) {
				mTexts[i].setText(TXTSTR[mode][i]);
				setColorToGrEl(TXTPROPS[mode][i * 3 + 1], mTexts[i]);

			}
			mTexts[2].setText(String.format(TXTSTR[mode][2], mCurParam));

			mGlowSp.setVisible(true);
			break;

		case MODE_TUT1:
		case MODE_TUT2:
		case MODE_TUT3:
		case MODE_TUT4:
		case MODE_TUT5:
		case MODE_TUT6:
		case MODE_TUT7:
		case MODE_TUT8:
		case MODE_TUT9:
		case MODE_TUT10:
		case MODE_TUT11:
		case MODE_TUT12:
		case MODE_TUT13:
		case MODE_TUT14:
		case MODE_TUT15:
		case MODE_MLORD_1:
		case MODE_MLORD_2:
		case MODE_MLORD_3:
		case MODE_SKILLS_HELP:
		case MODE_SKILLS_NO_ENOUGH_PTS:
		case MODE_GT1:
		case MODE_GT2:
		case MODE_GT3:
		case MODE_GT4:
		case MODE_GT5:
		case MODE_GT6:
		case MODE_GT7:
		case MODE_SPPEDINFO:

			// These pages sit near the top of the screen and leave the glow hidden; the
			// not-enough-points page is lowered to 60.
			mTopY = 10;
			if (mode == MODE_SKILLS_NO_ENOUGH_PTS
					|| mode == MODE_SKILLS_NO_ENOUGH_PTS) {
				mTopY = 60;

			}

			length = TXTSTR[mode].length;
			for (int i = 0; i < length; i++) {
				mTexts[i].setText(TXTSTR[mode][i]);
				setColorToGrEl(TXTPROPS[mode][i * 3 + 1], mTexts[i]);
			}
			break;
			
		// Unlike the pages above, keeps the default top of 50; like them, it leaves the glow
		// hidden.
		case MODE_ERROR_NOCONNECTION:
			length = TXTSTR[mode].length;
			for (int i = 0; i < length; i++) {
				mTexts[i].setText(TXTSTR[mode][i]);
				setColorToGrEl(TXTPROPS[mode][i * 3 + 1], mTexts[i]);
			}
			break;
		default:
			break;
		}

		// Limits draw to the lines filled above.
		mLastTextIdx = length;

		mTotBias = 0;
		for (int i = 0; i < mLastTextIdx; i++) {
			if (TXTPROPS[mode][i * 3 + 1] >= 0)
				mTotBias += TXTPROPS[mode][i * 3 + 0];
			// Font size also comes from the slot's triple, so a line moved into a lower slot takes
			// that slot's spacing and size.
			mTexts[i].setPos(TEXTCENTER, mTotBias + TEXTBEG_Y + mTopY);
			mTexts[i].setFontSize(TXTPROPS[mode][i * 3 + 2]);
		}
		// Hide every sprite first so none carry over from the previous mode.
		for (int i = 0; i < mSprites.length; i++)
			mSprites[i].setVisible(false);
		// Scans the whole row, not only the filled lines, for sprite markers.
		length = TXTSTR[mode].length;
		for (int i = 0; i < length; i++) {
			if (TXTPROPS[mode][i * 3 + 1] < 0) {
				// -1 maps to sprite 0 (SP_MLORD), -3 to 2 (SP_TUT_S1) and -5 to 4 (SP_TUT_S3).
				int sprIdx = -TXTPROPS[mode][i * 3 + 1] - 1;
				// Markers that map past the last sprite are ignored.
				if (sprIdx < mSprites.length) {
					mSprites[sprIdx].setVisible(true);
					// Sprite positions are absolute from the panel top, not cumulative: x is
					// TEXTCENTER plus the third value and y is mTopY + TEXTBEG_Y plus the first.
					// For MODE_MLORD_1, with mTopY 10, the lord sprite lands at (109, 50) and the
					// eye at (165, 85).
					mSprites[sprIdx].setPos(TEXTCENTER
							+ TXTPROPS[mode][i * 3 + 2], mTopY + TEXTBEG_Y
							+ TXTPROPS[mode][i * 3 + 0]

					);
				}
			}
		}

		// The glow follows the panel top, 20 px above the first line; for example y 60 when mTopY
		// is 50.
		mGlowSp.setPos(76, mTopY + TEXTBEG_Y - 20);

	}

	/**
	 * Call this before setMode so the next panel grows from this point; draw reads the coordinates
	 * again on every frame while the timer is positive. The animation stays off only when both
	 * values are -1.
	 */
	public void setOriginPoint(float x, float y) {
		mOriginX = x;
		mOriginY = y;
	}

}
