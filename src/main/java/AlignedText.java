import javax.microedition.lcdui.Font;

public class AlignedText extends Label {
	
	/**
	 * Alignment 0 hides the text; any other value shows it.
	 */
	public int alignment = 1;

	public AlignedText(String text, Font font, int w, int h,
			boolean transparent, boolean multiline) {
		super(font, w, h, transparent, multiline);
		setText(text);
	}

	public void setAlignment(int a) {
		// Enabling or disabling marks the area itself; an already-enabled widget needs an explicit
		// mark for the alignment change to be repainted.
		if (a == 0) {
			setEnabled(false);
		} else if (isEnabled()) {
			markDirty();
		} else {
			setEnabled(true);
		}
		alignment = a;
	}
	
	public int getAlignment() {
		return alignment;
	}

 	public boolean isAligned() {
		return alignment != 0;
	}
 	
 	public void setAnchor(int cx, int y) {
		setPosition(cx - width / 2, y);
	}

}
