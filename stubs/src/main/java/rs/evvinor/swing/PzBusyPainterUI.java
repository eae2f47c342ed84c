/* Stand-in for the host program's rs.evvinor.swing.PzBusyPainterUI (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.LayerUI;

/** While locked, greys the wrapped view, draws a turning busy mark over it and swallows input. */
public class PzBusyPainterUI extends LayerUI<Component> {
	private static final long serialVersionUID = 1L;
	private boolean locked;
	private int angle;
	private JXLayer<?> layer;
	private final Timer timer = new Timer(100, e -> {
		angle = (angle + 30) % 360;
		if (layer != null) {
			layer.repaint();
		}
	});

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		layer = (JXLayer<?>) c;
		JComponent glass = layer.getGlassPane();
		glass.addMouseListener(new MouseAdapter() {
		});
		glass.addMouseMotionListener(new MouseAdapter() {
		});
		glass.addKeyListener(new KeyAdapter() {
		});
		glass.setFocusable(true);
		glass.setVisible(locked);
	}

	@Override
	public void uninstallUI(JComponent c) {
		timer.stop();
		layer = null;
		super.uninstallUI(c);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		if (layer != null) {
			layer.getGlassPane().setVisible(locked);
			if (locked) {
				layer.getGlassPane().requestFocusInWindow();
			}
			layer.repaint();
		}
		if (locked) {
			timer.start();
		} else {
			timer.stop();
		}
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
		if (!locked) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(128, 128, 128, 110));
		g2.fillRect(0, 0, c.getWidth(), c.getHeight());
		int d = 40;
		g2.setStroke(new BasicStroke(5));
		g2.setColor(Color.DARK_GRAY);
		g2.drawArc((c.getWidth() - d) / 2, (c.getHeight() - d) / 2, d, d, -angle, 270);
		g2.dispose();
	}
}
