import javax.microedition.lcdui.Font;

public class AlignedText extends Label {
	
	/**
	 * State 0 hides the text; any other value shows it. As in ToggleWidget, 2 marks the focused
	 * item.
	 */
	public int state = 1;

	public AlignedText(String text, Font font, int shadowColor, int colorDark,
			boolean textShadow, boolean fillBackground) {
		super(font, shadowColor, colorDark, textShadow, fillBackground);
		setText(text);
	}

	public void setState(int newState) {
		// Enabling or disabling marks the area itself; an already-enabled widget needs an explicit
		// mark for the state change to be repainted.
		if (newState == 0) {
			setEnabled(false);
		} else if (isEnabled()) {
			markDirty();
		} else {
			setEnabled(true);
		}
		state = newState;
	}
	
	public int getState() {
		return state;
	}

 	public boolean isOn() {
		return state != 0;
	}
 	
 	public void setAnchor(int cx, int y) {
		setPosition(cx - width / 2, y);
	}

}
