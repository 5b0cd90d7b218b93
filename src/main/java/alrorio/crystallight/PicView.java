package alrorio.crystallight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * 		Обычный View для отображения картинок.
 * 		Служит для расширения размеров поверхности, в которой рисуется OpenGL'вская картинка, 
 * за счёт размеров экрана телефона. Требуется т.к. OpenGL'вскую поверхность не дают размещать произвольно,
 * а она выступает всегда полной.
 *
 */
public class PicView extends View {
	/**
	 * Какая из границ рисуется:<br/>
	 * 1 - верхняя <br/>
	 * 2 - нижняя<br/>
	 * 3 - левая<br/>
	 * 4 - правая
	 */
	private int no = 0;
	
	private int width = 0, height = 0;
	
	/**
	 * aNo picks the border as listed above; any other value leaves the view at zero size until
	 * setDimentions is called.
	 */
	public PicView(Context context, int aNo) {
		super(context);
		no = aNo;
		switch (no) {
			case 1:
				// Top and bottom strips each take half the vertical gap, e.g. ResY 854 and ScreenY
				// 800 give 27 px; an odd leftover pixel is dropped by integer division.
				setMinimumHeight((Hub.ResY - Hub.ScreenY) / 2);
				setMinimumWidth(Hub.ResX);
				width = Hub.ResX;
				height = (Hub.ResY - Hub.ScreenY) / 2; 
				break;
			case 2:
				setMinimumHeight((Hub.ResY - Hub.ScreenY) / 2);
				setMinimumWidth(Hub.ResX);
				width = Hub.ResX;
				height = (Hub.ResY - Hub.ScreenY) / 2;
				break;
			case 3:
				setMinimumHeight(Hub.ScreenY);
				setMinimumWidth((Hub.ResX - Hub.ScreenX) / 2);
				width = (Hub.ResX - Hub.ScreenX) / 2;
				height = Hub.ScreenY;
				break;
			case 4:
				setMinimumHeight(Hub.ScreenY);
				setMinimumWidth((Hub.ResX - Hub.ScreenX) / 2);
				width = (Hub.ResX - Hub.ScreenX) / 2;
				height = Hub.ScreenY;
				break;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
	}
	
	public void setDimentions(int aWidth, int aHeight) {
		setMinimumHeight(aHeight);
		setMinimumWidth(aWidth);
		width = aWidth;
		height = aHeight;
	}
}
