/* Stand-in for the host program's rs.evvinor.swing.PzPanelHeader (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Header strip of a dialog: bold title, an explaining text under it and an icon on the right. */
public class PzPanelHeader extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JLabel title = new JLabel();
	private final JLabel text = new JLabel();
	private final JLabel icon = new JLabel();

	public PzPanelHeader() {
		super(new BorderLayout(10, 2));
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(6, 10, 6, 10)));
		title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 2));
		JPanel texts = new JPanel(new BorderLayout());
		texts.setOpaque(false);
		texts.add(title, BorderLayout.NORTH);
		texts.add(text, BorderLayout.CENTER);
		add(texts, BorderLayout.CENTER);
		add(icon, BorderLayout.EAST);
	}

	public void setTitle(String value) {
		title.setText(value);
	}

	public void setText(String value) {
		text.setText(value);
	}

	public void setIcon(Icon value) {
		icon.setIcon(value);
	}
}
