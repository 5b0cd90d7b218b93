/*
 * Builds a level's graphic elements from an XML file and routes input and frame updates through
 * them to the abstract hooks a concrete level implements. load turns each child element of the
 * root into a Sprite, SpriteAnimation, GuiButton or Text, and then calls afterContLoad. handleBase
 * queues a BUTTON_DOWN for each GUI element that takes a touch, and dispatchAllGuiMessages later
 * hands the queue to handle. processBase advances every element and sends BUTTON_UP straight to
 * handle. The element array is shared by all of these and is replaced whole, never edited in
 * place.
 */
package alrorio.crlengine;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

import alrorio.crystallight.Hub;

/**
 * A screen of the game. Its elements come from a level file, in file order: the i-th child
 * element of the root is mGraphicElementsArray[i], and GUI messages carry that index in val0.
 */
public abstract class BaseGameLevel {
	/**
	 * Index in this array is the val0 of every GUI message, so reordering or removing entries
	 * changes which element a message names.
	 */
	protected GraphicElement[] mGraphicElementsArray = new GraphicElement[0];
	public boolean isRecieverOfExternalMessages = true;

	/**
	 * Set only after the array is in place and before afterContLoad, so that hook already sees
	 * isContLoaded true.
	 */
	private boolean mContLoaded = false;
	/**
	 * Filled by handleBase and emptied by dispatchAllGuiMessages or done.
	 */
	private ArrayList<GameProcessor.ControlMessage> mGuiMessages = new ArrayList<GameProcessor.ControlMessage>();

	public abstract void afterContLoad();
	public abstract void init();
	public abstract void process(float dt);
	public abstract void draw(Canvas canvas);
	public abstract boolean handle(GameProcessor.ControlMessage mes);

	public boolean isContLoaded() {
		return mContLoaded;
	}

	/**
	 * When createElement throws, the array is left as it was, because it is assigned only after
	 * every child has been built.
	 */
	public void load(String path) throws XmlPullParserException {
		Document doc = Hub.ResManager.getXml(path);
		if (doc == null)
			throw new XmlPullParserException("Cannot read level " + path);

		ArrayList<GraphicElement> elements = new ArrayList<GraphicElement>();
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Text and comment nodes between tags are skipped, so the indices count elements only.
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				elements.add(createElement((Element) nodes.item(i)));
		}
		mGraphicElementsArray = elements.toArray(new GraphicElement[elements.size()]);
		mContLoaded = true;
		afterContLoad();
	}

	/**
	 * Any tag other than sprite, anim or button becomes a Text. A missing numeric attribute reads
	 * as "" and makes floats throw NumberFormatException, so x and y are required on every tag.
	 */
	private GraphicElement createElement(Element e) {
		String tag = e.getTagName();
		String name = e.getAttribute("name");
		String image = e.getAttribute("image");
		// Only the exact text "true" turns this on.
		boolean bg = "true".equals(e.getAttribute("bg"));
		GraphicElement ge;

		if (tag.equals("sprite")) {
			if (e.hasAttribute("cols"))
				ge = new Sprite(name, image, integer(e, "cols"), integer(e, "frames"), bg, "true".equals(e.getAttribute("multi")));
			else
				ge = new Sprite(name, image, bg);
		} else if (tag.equals("anim")) {
			ge = new SpriteAnimation(name, image, integer(e, "cols"), integer(e, "frames"), bg, "true".equals(e.getAttribute("multi")));
		} else if (tag.equals("button")) {
			GuiButton b = new GuiButton(name, image, integer(e, "cols"), integer(e, "frames"), e.getAttribute("text"));
			if (e.hasAttribute("textsize"))
				b.setTextSize(floats(e, "textsize")[0]);
			if (e.hasAttribute("textcolor")) {
				float[] c = floats(e, "textcolor");
				b.setTypeColor(c[0], c[1], c[2], c[3]);
			}
			if (e.hasAttribute("offset")) {
				float[] o = floats(e, "offset");
				b.setOffset((int) o[0], (int) o[1]);
			}
			ge = b;
		} else {
			// A numeric value attribute takes precedence over text.
			Text t = e.hasAttribute("value") ? new Text(name, integer(e, "value")) : new Text(name, e.getAttribute("text"));
			if (e.hasAttribute("size"))
				t.setFontSize(floats(e, "size")[0]);
			if (e.hasAttribute("align"))
				t.getPaint().setTextAlign(Paint.Align.valueOf(e.getAttribute("align").toUpperCase(java.util.Locale.ROOT)));
			ge = t;
		}

		ge.setPos(floats(e, "x")[0], floats(e, "y")[0]);
		if (e.hasAttribute("color")) {
			float[] c = floats(e, "color");
			ge.setColor(c[0], c[1], c[2], c[3]);
		}
		if (e.hasAttribute("mode"))
			ge.setMode(java.util.Arrays.asList(GraphicElement.ESpriteModesStrings).indexOf(e.getAttribute("mode")));
		return ge;
	}

	/**
	 * Parses as float and truncates toward zero: "2.9" gives 2 and "-1.5" gives -1.
	 */
	private static int integer(Element e, String attr) {
		return (int) floats(e, attr)[0];
	}

	/** The attribute's comma-separated numbers. */
	private static float[] floats(Element e, String attr) {
		// "1,1,0.85,0.3" gives four floats, while an absent attribute splits to one empty part
		// that parseFloat rejects.
		String[] parts = e.getAttribute(attr).split(",");
		float[] res = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			res[i] = Float.parseFloat(parts[i]);
		return res;
	}

	/**
	 * Resets to an empty array, so getElement then returns null and a second call loops over
	 * nothing.
	 */
	public void done() {
		for (GraphicElement ge : mGraphicElementsArray)
			ge.done();
		mGraphicElementsArray = new GraphicElement[0];
		mGuiMessages.clear();
		mContLoaded = false;
	}

	public Object getSaveData() {
		return null;
	}

	public void loadData(Object data) {
	}

	/**
	 * A touch-down on an enabled, visible GUI element queues a BUTTON_DOWN with its index; the
	 * raw message always reaches handle.
	 */
	public void handleBase(GameProcessor.ControlMessage mes) {
		// Every GUI element sees the message, so overlapping hits each queue their own
		// BUTTON_DOWN. The raw message reaches handle after this loop, ahead of the queued ones.
		for (int i = 0; i < mGraphicElementsArray.length; i++) {
			if ((mGraphicElementsArray[i] instanceof GuiElement) && ((GuiElement) mGraphicElementsArray[i]).update(mes))
				mGuiMessages.add(guiMessage(GameProcessor.BUTTON_DOWN, i, mes.val1, mes.val2));
		}
		handle(mes);
	}

	public void dispatchAllGuiMessages() {
		// The queue is copied and cleared first, so messages queued while handle runs wait for the
		// next dispatch instead of altering the list being walked.
		GameProcessor.ControlMessage[] queued = mGuiMessages.toArray(new GameProcessor.ControlMessage[mGuiMessages.size()]);
		mGuiMessages.clear();
		for (GameProcessor.ControlMessage mes : queued)
			handle(mes);
	}

	public void processBase(float dt) {
		// A local copy keeps this frame on the same array even if handle or process replaces it.
		GraphicElement[] elements = mGraphicElementsArray;
		for (GraphicElement ge : elements)
			ge.processBase(dt);
		// Runs after all elements have advanced, so isJustUnpressed reflects this frame. BUTTON_UP
		// goes straight to handle with zero coordinates.
		for (int i = 0; i < elements.length; i++) {
			if ((elements[i] instanceof GuiButton) && ((GuiButton) elements[i]).isJustUnpressed())
				handle(guiMessage(GameProcessor.BUTTON_UP, i, 0, 0));
		}
		process(dt);
	}

	private static GameProcessor.ControlMessage guiMessage(int message, int index, int x, int y) {
		GameProcessor.ControlMessage mes = new GameProcessor.ControlMessage();
		mes.message = message;
		mes.val0 = index;
		mes.val1 = x;
		mes.val2 = y;
		return mes;
	}

	/**
	 * Returns the first match in array order, or null when there is none.
	 */
	public GraphicElement getElement(String name) {
		for (GraphicElement ge : mGraphicElementsArray) {
			if (ge.getName().equals(name))
				return ge;
		}
		return null;
	}

	public GraphicElement getElement(int index) {
		if ((index < 0) || (index >= mGraphicElementsArray.length))
			return null;
		return mGraphicElementsArray[index];
	}

	public GraphicElement[] getGraphicElementsArray() {
		return mGraphicElementsArray;
	}

	/**
	 * The new element takes index equal to the old length. An array got earlier from
	 * getGraphicElementsArray does not see it.
	 */
	public void addElement(GraphicElement ge) {
		GraphicElement[] arr = new GraphicElement[mGraphicElementsArray.length + 1];
		System.arraycopy(mGraphicElementsArray, 0, arr, 0, mGraphicElementsArray.length);
		arr[mGraphicElementsArray.length] = ge;
		mGraphicElementsArray = arr;
	}

	/**
	 * False for an out-of-range index.
	 */
	public boolean checkElementName(int index, String name) {
		GraphicElement ge = getElement(index);
		return (ge != null) && ge.getName().equals(name);
	}

	public boolean checkElementNameStartsWith(int index, String prefix) {
		GraphicElement ge = getElement(index);
		return (ge != null) && ge.getName().startsWith(prefix);
	}

	public void setAllGuiEnabled(boolean enabled) {
		for (GraphicElement ge : mGraphicElementsArray) {
			if (ge instanceof GuiElement)
				((GuiElement) ge).setEnabled(enabled);
		}
	}

	public void setVisibleAllElements(boolean visible) {
		for (GraphicElement ge : mGraphicElementsArray)
			ge.setVisible(visible);
	}

	/**
	 * Drawn in array order, so later elements paint over earlier ones.
	 */
	public void drawAll(Canvas canvas) {
		for (GraphicElement ge : mGraphicElementsArray)
			ge.draw(canvas);
	}
}
