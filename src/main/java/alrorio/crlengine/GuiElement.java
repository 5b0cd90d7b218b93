/*
 * Tappable Sprite: update reports whether a touch-down lands inside its current rectangle, and it
 * ignores every message while disabled or hidden.
 */
package alrorio.crlengine;

import android.graphics.Rect;

public abstract class GuiElement extends Sprite {
	
	private boolean enabled = true;
	private Rect bounds = new Rect();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enable) {
		enabled = enable;

	}
	
	public GuiElement(String name, String path, int framesPerLine, int framesCnt) {
		super(name, path, framesPerLine, framesCnt, false, false);
	}
	
    public boolean update(GameProcessor.ControlMessage mes) {
    	if (!isEnabled()) return false;
    	if (!isVisible()) return false;
    	
    	// Bounds are rebuilt from the current position. Rect.contains excludes the right and
    	// bottom edges, so with x 10 and width 50 a touch at 60 misses.
    	if (mes.message == GameProcessor.TOUCH_DOWN) {
    		bounds.left = (int)getXBeforeGen();
    		bounds.top = (int)getYBeforeGen();
    		bounds.right = (int)getXBeforeGen() + this.getWidth();
    		bounds.bottom = (int)getYBeforeGen() + this.getHeight();
    		
    		
    		return bounds.contains(mes.val1, mes.val2); 
    	}
    	
    	return false;
    }

	
}
