/* Stand-in for the host program's rs.evvinor.swing.util.PzGradient (the host ERP is not part of this repository). */
package rs.evvinor.swing.util;

import java.awt.Color;
import java.io.Serializable;

import rs.evvinor.swing.PzPanel;

/** Two colours and a direction (one of the PzPanel.GRADIENT_* constants) for a panel background. */
public class PzGradient implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final PzGradient DEFAULT_GRADIENT = new PzGradient(Color.WHITE, new Color(198, 214, 236), PzPanel.GRADIENT_WEST_EAST);

	private final Color from;
	private final Color to;
	private final int direction;

	public PzGradient(Color from, Color to, int direction) {
		this.from = from;
		this.to = to;
		this.direction = direction;
	}

	public Color getFrom() {
		return from;
	}

	public Color getTo() {
		return to;
	}

	public int getDirection() {
		return direction;
	}
}
