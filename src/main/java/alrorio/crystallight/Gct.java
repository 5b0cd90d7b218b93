package alrorio.crystallight;

import alrorio.crlengine.Sprite;

/**
 * Holds shared sprite arrays of fixed sizes, whose entries start as null.
 */
public class Gct {
    public Sprite[] monsterSprites = new Sprite[15];
    public Sprite[] gemSprites = new Sprite[20];
    public Sprite[] gemIndicators = new Sprite[2];
    public Sprite PowerFont = null;


    public Sprite[] tileSprites = new Sprite[3];


    public Sprite[] gemSp = new Sprite[4];
    /**
     * Indices into gemSp; GEM_CNT equals its length of 4.
     */
    static final int GEM_UPG = 0, GEM_HIT = 1, GEM_GLOW = 2, GEM_MINELAMP = 3, GEM_CNT = 4;
    public Sprite[] ovpSprites = new Sprite[5+1+5];

    public Sprite[] gemShotSprite = new Sprite[3];

    public Sprite[] monAnims = new Sprite[5];
}
