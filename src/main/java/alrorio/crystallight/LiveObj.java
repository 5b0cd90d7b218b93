package alrorio.crystallight;

// Класс ссылки на объекты
public class LiveObj {
    /**
     * Pairs an alive flag with an array slot index.
     */
    public boolean isAlive = false;
    public int arrIndex = 0;
}
