/*
 * Builds and shows a small warning dialog saying the display is not connected and receipts cannot
 * be printed until it is. The constructor puts an icon on the left beside a title, a separator and
 * the message, then packs the window. The static helper creates one for a parent dialog, centres
 * it on that parent and makes it visible.
 */
package rs.evvinor.kasa.gui.frames;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

@SuppressWarnings("serial")
public class Upozorenje extends JDialog {


	public Upozorenje(JDialog parent) {
		super(parent);
		setTitle("Upozorenje!");
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout(0, 0));
		
		JPanel panel_1 = new JPanel();
		panel_1.setBorder(new LineBorder(new Color(0, 0, 0), 1, true));
		panel.add(panel_1);
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		// Column 1 and row 2 carry weight 1.0, so any extra width goes to the text column and any
		// extra height to the message row.
		gbl_panel_1.columnWidths = new int[]{136, 128, 0};
		gbl_panel_1.rowHeights = new int[]{46, 0, 0, 0};
		gbl_panel_1.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_panel_1.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		panel_1.setLayout(gbl_panel_1);
		
		JLabel label = new JLabel("");
		// The icon is loaded from the classpath, so the image has to be packaged at exactly this
		// resource path.
		label.setIcon(new ImageIcon(Upozorenje.class.getResource("/rs/evvinor/kasa/resource/fp550other/displayfp550_128_X.png")));
		GridBagConstraints gbc_label = new GridBagConstraints();
		// Spanning all three rows keeps the icon beside the title, separator and message,
		// stretched vertically and pinned to the left edge.
		gbc_label.gridheight = 3;
		gbc_label.insets = new Insets(0, 0, 0, 5);
		gbc_label.fill = GridBagConstraints.VERTICAL;
		gbc_label.anchor = GridBagConstraints.WEST;
		gbc_label.gridx = 0;
		gbc_label.gridy = 0;
		panel_1.add(label, gbc_label);
		
		JLabel lblUpozorenje = new JLabel("Upozorenje!");
		lblUpozorenje.setFont(new Font("Tahoma", Font.PLAIN, 17));
		GridBagConstraints gbc_lblUpozorenje = new GridBagConstraints();
		gbc_lblUpozorenje.insets = new Insets(0, 0, 5, 0);
		gbc_lblUpozorenje.gridx = 1;
		gbc_lblUpozorenje.gridy = 0;
		panel_1.add(lblUpozorenje, gbc_lblUpozorenje);
		
		JSeparator separator = new JSeparator();
		GridBagConstraints gbc_separator = new GridBagConstraints();
		gbc_separator.insets = new Insets(0, 0, 5, 0);
		gbc_separator.gridx = 1;
		gbc_separator.gridy = 1;
		panel_1.add(separator, gbc_separator);
		
		// HTML markup lets one label break the message over three lines with br tags.
		JLabel lblDisplejNijePovezan = new JLabel("<html><body>Displej nije povezan!<br>Neće moći da štampate račune<br>sve dok displej nije povezan!</body></html>");
		lblDisplejNijePovezan.setVerticalTextPosition(SwingConstants.TOP);
		lblDisplejNijePovezan.setVerticalAlignment(SwingConstants.TOP);
		lblDisplejNijePovezan.setHorizontalTextPosition(SwingConstants.CENTER);
		lblDisplejNijePovezan.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gbc_lblDisplejNijePovezan = new GridBagConstraints();
		gbc_lblDisplejNijePovezan.gridx = 1;
		gbc_lblDisplejNijePovezan.gridy = 2;
		panel_1.add(lblDisplejNijePovezan, gbc_lblDisplejNijePovezan);
		// Packing sizes the dialog to its components' preferred sizes, since no explicit size is
		// set.
		pack();
	}
	
	/**
	 * The parent is both the owner passed to the constructor and the component the warning is
	 * centred on.
	 */
	public static void showUpozorenje(JDialog parent){
		Upozorenje upoz = new Upozorenje(parent);
		upoz.setLocationRelativeTo(parent);
		upoz.setVisible(true);
		upoz.setModal(true);
	}

}
