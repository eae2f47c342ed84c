/*
 * Runs a Swing window that loads a colon-separated device log into a six-column table and shows
 * the selected row in a Packet panel. The constructor builds the layout, registers the frame as
 * the button's listener and then calls actionPerformed itself. This opens the file chooser at
 * once. importFile clears the table and turns each file line into a row. The selection listener
 * joins the row's columns back into one colon-separated string for Packet.setData, which relies on
 * origin being at index 3 and data at index 4.
 */
package rs.evvinor.kasa.roundLogger.logViewer.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class Viewer extends JFrame implements ActionListener {
	private JTable table;
	private Packet packet;
    private JButton btnLoadLogFile;

	public Viewer() 
	{
		try {
			// This look-and-feel exists only on some platforms; if it fails to load, the stack
			// trace is printed and the default look stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setTitle("Device log viewer");

		JPanel panel = new JPanel();
		this.getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] { 0, 900, 0, 0 };
		gbl_panel.rowHeights = new int[] { 0, 240, 0, 188, 0, 0 };
		gbl_panel.columnWeights = new double[] { 0.0, 1.0, 0.0,
				Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 0.0,
				Double.MIN_VALUE };
		panel.setLayout(gbl_panel);
        
        btnLoadLogFile = new JButton("Load log file");
        btnLoadLogFile.addActionListener(this);
        GridBagConstraints gbc_btnLoadLogFile = new GridBagConstraints();
        gbc_btnLoadLogFile.anchor = GridBagConstraints.WEST;
        gbc_btnLoadLogFile.insets = new Insets(0, 0, 5, 5);
        gbc_btnLoadLogFile.gridx = 1;
        gbc_btnLoadLogFile.gridy = 0;
        panel.add(btnLoadLogFile, gbc_btnLoadLogFile);

		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 5);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 1;
		gbc_scrollPane.gridy = 1;
		panel.add(scrollPane, gbc_scrollPane);

		table = new JTable();
		
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Starts with one row of six nulls, which the next importFile removes.
		table.setModel(new DefaultTableModel(
			new Object[][] { new Object[6], },
			new String[] { "id", "time", "state", "origin", "data","description" }));
		table.getColumnModel().getColumn(0).setPreferredWidth(40);
		table.getColumnModel().getColumn(0).setMaxWidth(40);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		table.getColumnModel().getColumn(1).setMaxWidth(150);
		table.getColumnModel().getColumn(2).setPreferredWidth(120);		
		table.getColumnModel().getColumn(2).setMaxWidth(120);
		// Narrow because the origin column holds a single letter such as D, U or X.
		table.getColumnModel().getColumn(3).setPreferredWidth(15);		
		table.getColumnModel().getColumn(3).setMaxWidth(15);
		// Column 4, the data, gets no width limits, so it absorbs the remaining width.
		table.getColumnModel().getColumn(5).setPreferredWidth(60);		
		table.getColumnModel().getColumn(5).setMaxWidth(1000);
		scrollPane.setViewportView(table);

		// packet panel
		packet = new Packet();
		GridBagConstraints gbc_packet = new GridBagConstraints();
		gbc_packet.insets = new Insets(0, 0, 5, 5);
		gbc_packet.fill = GridBagConstraints.BOTH;
		gbc_packet.gridx = 1;
		gbc_packet.gridy = 3;
		panel.add(packet, gbc_packet);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// add listener
		table.getSelectionModel().addListSelectionListener(getTableChangeListener());
		this.pack();
        // Opens the chooser before the frame is shown, because main calls setVisible only after
        // the constructor returns.
        actionPerformed(new ActionEvent(btnLoadLogFile, 1, ""));
	}
	
	/**
	 * On selection, joins the six model columns with colons and passes them to the packet panel.
	 */
	private ListSelectionListener getTableChangeListener()
	{
	   return new ListSelectionListener() {
	      @Override
	      public void valueChanged(ListSelectionEvent event) 
	      {
	        // Returns -1 when the selection is cleared, for example while importFile removes rows,
	        // so no panel update happens then.
	        int viewRow = table.getSelectedRow();
	        
	        if (viewRow >= 0) 
	        {
	          // This row is selected
	          int modelRow = table.convertRowIndexToModel(viewRow);
	            // Example: model row {7, "12.30.15", "OK", "D", "1B02", "X"} becomes
	            // "7:12.30.15:OK:D:1B02:X". Time uses dots, so the origin and the data keep their
	            // indexes even if the description contains colons.
	            String data = table.getModel().getValueAt(modelRow, 0) 
	                    + ":" + table.getModel().getValueAt(modelRow, 1) 
	                    + ":" + table.getModel().getValueAt(modelRow, 2)
	                    + ":" + table.getModel().getValueAt(modelRow, 3)
	                    + ":" + table.getModel().getValueAt(modelRow, 4)
	                    + ":" + table.getModel().getValueAt(modelRow, 5);
	            packet.setData(data);
	         }
	      }
	   };
	}
	
	public void importFile(File file)
	{
	   //remove all from table
	   for( int j = ((DefaultTableModel)table.getModel()).getRowCount() - 1; j >= 0; j--) 
	   {
	      ((DefaultTableModel)table.getModel()).removeRow(j);
	   }
	   
		File oFile = file;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		int iIndex = 0;

		// One array is reused for every line; DefaultTableModel.addRow copies its elements into a
		// new row, so rows do not share it.
		String lineEntries1[] = new String[6];

		try 
		{
			// create FileInputStream object
			fis = new FileInputStream(oFile);
			// create Buffered and Data InputStream according to file
			// requirement
			bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);
			// read till end of the stream
			while (dis.available() != 0) 
			{
			   
				String line = dis.readLine();
				// File fields map to columns as follows: 1 is id, 2 to 4 are joined with dots as
				// the time, 5 is state, 7 is data, 8 is origin and 9 is description. Fields 0 and
				// 6 are not shown. Example: "a:7:12:30:15:OK:b:1B02:D:null" gives {7, "12.30.15",
				// "OK", "D", "1B02", "X"}.
				String lineEntries[] = line.split(":");

				lineEntries1[0] = lineEntries[1];
				lineEntries1[1] = lineEntries[2] + "." + lineEntries[3] + "." +lineEntries[4];
				lineEntries1[2] = lineEntries[5];
				// A literal "null" in origin or description is shown as "X", which Packet treats
				// as neither direction.
				lineEntries1[5] = lineEntries[9].equals("null") ? "X" : lineEntries[9];
				lineEntries1[3] = lineEntries[8].equals("null") ? "X" : lineEntries[8];
				lineEntries1[4] = lineEntries[7];

				((DefaultTableModel)table.getModel()).addRow(lineEntries1);
				
				iIndex++;
			}
			// close the streams using close method
			fis.close();
			bis.close();
			dis.close();

		} 
		catch (FileNotFoundException fne) 
		{
			// On a read error the trace is printed, and the table keeps whatever rows were added
			// before the failure.
			fne.printStackTrace();
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
	}

	public static void main(String[] args) 
	{
		// The constructor already asks for a file, so the window appears with the chosen log
		// loaded.
		Viewer viewer = new Viewer();
		viewer.setVisible(true);
	}

    @Override
    public void actionPerformed(ActionEvent arg0) 
    {
        // Reacts only to the load button; the constructor's own call passes that button as the
        // source.
        if(arg0.getSource().equals(btnLoadLogFile))
        {
            JFileChooser fc = new JFileChooser();            
            // Directories can be chosen too; opening one throws FileNotFoundException, which
            // importFile catches and prints.
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            int option = fc.showDialog(this, "Izaberi");
            if (option == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null)
            {
                importFile(fc.getSelectedFile().getAbsoluteFile());
            }
        }
    }
}
