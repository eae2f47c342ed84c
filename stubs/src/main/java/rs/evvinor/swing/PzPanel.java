/* Stand-in for the host program's rs.evvinor.swing.PzPanel (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import rs.evvinor.swing.fields.PzField;
import rs.evvinor.swing.util.PzGradient;

/** Panel with an optional gradient background; knows the input fields it holds. */
public class PzPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	public static final int GRADIENT_WEST_EAST = 0;
	public static final int GRADIENT_SOUTH_NORTH = 1;

	private boolean paintGradient;
	private PzGradient gradient = PzGradient.DEFAULT_GRADIENT;

	public void setPaintGradient(boolean paintGradient) {
		this.paintGradient = paintGradient;
		repaint();
	}

	public void setGradient(PzGradient gradient) {
		this.gradient = gradient == null ? PzGradient.DEFAULT_GRADIENT : gradient;
		repaint();
	}

	public void setGradient(Color from, Color to, int direction) {
		setGradient(new PzGradient(from, to, direction));
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!paintGradient) {
			super.paintComponent(g);
			return;
		}
		int w = getWidth(), h = getHeight();
		GradientPaint paint = gradient.getDirection() == GRADIENT_SOUTH_NORTH
				? new GradientPaint(0, h, gradient.getFrom(), 0, 0, gradient.getTo())
				: new GradientPaint(0, 0, gradient.getFrom(), w, 0, gradient.getTo());
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(paint);
		g2.fillRect(0, 0, w, h);
		g2.dispose();
	}

	/** All input fields inside this panel, at any depth, in component order. */
	public List<PzField> getAllFields() {
		List<PzField> fields = new ArrayList<PzField>();
		collect(this, fields);
		return fields;
	}

	private static void collect(Container c, List<PzField> fields) {
		for (Component child : c.getComponents()) {
			if (child instanceof PzField) {
				fields.add((PzField) child);
			} else if (child instanceof Container) {
				collect((Container) child, fields);
			}
		}
	}

	/** True when every enabled field holds a valid value; the first invalid one gets the focus. */
	public boolean validateForm(boolean showMessage) {
		for (PzField field : getAllFields()) {
			Component c = (Component) field;
			if (c.isEnabled() && !field.validateField(showMessage)) {
				c.requestFocusInWindow();
				return false;
			}
		}
		return true;
	}
}
