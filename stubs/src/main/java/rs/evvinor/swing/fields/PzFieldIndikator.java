/* Stand-in for the host program's rs.evvinor.swing.fields.PzFieldIndikator (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/** A small lamp beside a code field: grey = nothing entered, green = found, red = not found. */
public class PzFieldIndikator extends JComponent {
	private static final long serialVersionUID = 1L;
	public static final int STATE_NONE = 0;
	public static final int STATE_OK = 1;
	public static final int STATE_ERROR = 2;
	private int state = STATE_NONE;

	public PzFieldIndikator() {
		setPreferredSize(new Dimension(14, 14));
		setMinimumSize(getPreferredSize());
	}

	public void setState(int state) {
		this.state = state;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		int d = Math.min(getWidth(), getHeight()) - 4;
		g.setColor(state == STATE_OK ? new Color(0, 170, 0) : state == STATE_ERROR ? Color.RED : Color.LIGHT_GRAY);
		g.fillOval(2, (getHeight() - d) / 2, d, d);
	}
}
