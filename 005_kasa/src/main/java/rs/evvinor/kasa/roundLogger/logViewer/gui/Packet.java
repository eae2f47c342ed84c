/*
 * Shows the detail view of one selected log row. Two sub-panels, one per direction, sit in the
 * same grid cell, and only one is visible at a time. setData receives the colon-joined row built
 * by Viewer and picks the panel from the origin field at index 3. It then hands that panel the
 * data field at index 4.
 */
package rs.evvinor.kasa.roundLogger.logViewer.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import rs.evvinor.kasa.roundLogger.logViewer.gui.packet.PacketDown;
import rs.evvinor.kasa.roundLogger.logViewer.gui.packet.PacketUp;

public class Packet extends JPanel {

    private PacketUp packetUp;
    private PacketDown packetDown;
    /**
	 * Create the panel.
	 */
	public Packet() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 1 is the only one with weight, so it takes all extra width; the outer columns
		// stay empty.
		gridBagLayout.columnWidths = new int[] {0, 891, 0, 0};
		gridBagLayout.rowHeights = new int[] {308, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		packetDown = new PacketDown();
		packetUp = new PacketUp();
		// Both start hidden, so nothing shows until the first selection with origin D or U.
		packetUp.setVisible(false);
		packetDown.setVisible(false);
		
		GridBagConstraints gbc_packetUp = new GridBagConstraints();
		gbc_packetUp.fill = GridBagConstraints.BOTH;
		gbc_packetUp.insets = new Insets(0, 0, 0, 5);
		gbc_packetUp.gridx = 1;
		gbc_packetUp.gridy = 0;
		add(packetUp, gbc_packetUp);
		
		GridBagConstraints gbc_packetDown = new GridBagConstraints();
		gbc_packetDown.insets = new Insets(0, 0, 0, 5);
		gbc_packetDown.fill = GridBagConstraints.BOTH;
		gbc_packetDown.gridx = 1;
		// Same cell as packetUp; the visibility switching in setData is what keeps the two from
		// showing at once.
		gbc_packetDown.gridy = 0;
		add(packetDown, gbc_packetDown);
		
	}

    public void setData(String logData) 
    {
        // Expects at least five colon-separated fields. Example: "7:12.30.15:OK:D:1B02:X" gives
        // origin "D" and data "1B02".
        String data[] = logData.split(":");
        final String data1 = data[4];
        final String origin = data[3];
        
        if(origin.equals("D"))
        {
            packetDown.setData(data1);
            packetDown.setVisible(true);
            packetUp.setVisible(false);
        }
        else if(origin.equals("U"))
        {
            packetUp.setData(data1);
            packetUp.setVisible(true);
            packetDown.setVisible(false);
        }
        else
        {
            packetUp.setVisible(false);
            packetDown.setVisible(false);
        }
    }

}
