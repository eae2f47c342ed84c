/*
 * Builds a dialog that loads test cases from the XML files in a "testovi" directory, lists them on
 * the left and runs the selected ones against a device driver. The constructor lays out the panels
 * and then calls addTests, which uses loadTest to turn each file into a TestCase. Each TestCase is
 * added both to the visible list panel_3 and to testPool, and its name and description go into the
 * read-only description pane. Pressing the button calls actionPerformed, which walks testPool in
 * load order, runs each selected test with executeTest and appends its CODE, MESSAGE and INFO
 * entries to the results area. Every TestCase is created with the same driver object that was
 * passed to the constructor.
 */
package rs.evvinor.kasa.testing.testCase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.commons.configuration.ConfigurationException;

import rs.evvinor.kasa.testing.parser.TestParser;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;

public class TestCaseSuite extends JDialog implements ActionListener {
	
	private JPanel panel_3;
	
	/**
	 * Holds the loaded tests in the order addTests added them. The button handler reads it and
	 * never changes it.
	 */
	private Vector<TestCase> testPool;
	
	private DeviceDriverInterface driver;
	private JTextArea txtRezultat;
	private JScrollPane scrollPane;
	private JTextPane textopis;
	
	public TestCaseSuite(DeviceDriverInterface driver) {
		
		this.setTitle("Automatizovano testiranje");
		
		this.driver = driver;
		
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		// The trailing zero width and the Double.MIN_VALUE weight follow the usual GridBagLayout
		// pattern. Row 0 keeps its 350 pixel height because its weight is 0, while row 1, the
		// description area, takes all extra vertical space.
		gbl_panel.columnWidths = new int[]{237, 675, 0};
		gbl_panel.rowHeights = new int[]{350, 10, 0};
		gbl_panel.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		JPanel panel_4 = new JPanel();
		panel_4.setBorder(new EmptyBorder(10, 10, 10, 5));
		GridBagConstraints gbc_panel_4 = new GridBagConstraints();
		gbc_panel_4.fill = GridBagConstraints.BOTH;
		gbc_panel_4.insets = new Insets(0, 0, 5, 5);
		gbc_panel_4.gridx = 0;
		gbc_panel_4.gridy = 0;
		panel.add(panel_4, gbc_panel_4);
		panel_4.setLayout(new BoxLayout(panel_4, BoxLayout.X_AXIS));
		
		JScrollPane scrollPane_2 = new JScrollPane();
		scrollPane_2.setPreferredSize(new Dimension(200, 350));
		panel_4.add(scrollPane_2);
		scrollPane_2.setBorder(new LineBorder(SystemColor.inactiveCaption));
		
		panel_3 = new JPanel();
		scrollPane_2.setViewportView(panel_3);
		panel_3.setBorder(new EmptyBorder(0, 0, 0, 0));
		panel_3.setLayout(new BoxLayout(panel_3, BoxLayout.Y_AXIS));
		
		JButton btnPokreniTest = new JButton("Pokreni test");
		panel_4.add(btnPokreniTest);
		
		btnPokreniTest.addActionListener(this);
		
		
		JPanel panel_2 = new JPanel();
		panel_2.setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagConstraints gbc_panel_2 = new GridBagConstraints();
		gbc_panel_2.insets = new Insets(0, 0, 5, 0);
		gbc_panel_2.fill = GridBagConstraints.BOTH;
		gbc_panel_2.gridx = 1;
		gbc_panel_2.gridy = 0;
		panel.add(panel_2, gbc_panel_2);
		panel_2.setLayout(new BorderLayout(0, 0));
		
		scrollPane = new JScrollPane();
		panel_2.add(scrollPane, BorderLayout.CENTER);
		
		txtRezultat = new JTextArea();
		txtRezultat.setEditable(false);
		txtRezultat.setFont(new Font("Monospaced", Font.PLAIN, 11));
		scrollPane.setViewportView(txtRezultat);
		
		JLabel lblRezultatiTestova = new JLabel("Rezultati testova:");
		lblRezultatiTestova.setFont(new Font("Tahoma", Font.BOLD, 11));
		panel_2.add(lblRezultatiTestova, BorderLayout.NORTH);
		
		JPanel panel_1 = new JPanel();
		panel_1.setPreferredSize(new Dimension(10, 400));
		panel_1.setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		// The description panel spans both columns of row 1, below the test list and the results.
		gbc_panel_1.gridwidth = 2;
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 1;
		panel.add(panel_1, gbc_panel_1);
		panel_1.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane_1 = new JScrollPane();
		scrollPane_1.setPreferredSize(new Dimension(200, 200));
		scrollPane_1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane_1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		panel_1.add(scrollPane_1);
		
		textopis = new JTextPane();
		textopis.setEditable(false);
		textopis.setFont(new Font("Monospaced", Font.BOLD, 13));
		
		scrollPane_1.setViewportView(textopis);
		
		JLabel lblFckinLabel = new JLabel("Opis testova:");
		lblFckinLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		panel_1.add(lblFckinLabel, BorderLayout.NORTH);
		
		// If loading fails, the error message is shown but the dialog is still packed. testPool
		// may then hold only the tests loaded before the failure.
		try {
			addTests();
		} catch (ConfigurationException e) {
			JOptionPane.showMessageDialog(this, "Greska u ucitavanju testova", "Greska", JOptionPane.ERROR_MESSAGE);
		}
		
		pack();
		
	}
	
	//ucitavanje testova iz eksternih xml fajlova
	private void addTests() throws ConfigurationException{
		testPool = new Vector<TestCase>();
		
		// The pane is still empty at this point, so opis starts as the empty text and each test's
		// entry is appended to it.
		String opis = textopis.getText();
		
		// A relative path, so it is resolved against the working directory of the JVM.
		File dir = new File("testovi");
		
		FilenameFilter filter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				// Names shorter than four characters are rejected so the substring call below
				// cannot fail. The check compares the last four characters case-insensitively, so
				// "a.XML" passes and "xml" does not.
				if (name.length() < 4) return false;
				String temp = name.substring(name.length()-4);
				String temp1 = ".xml";
				return temp.equalsIgnoreCase(temp1);
			}
		};
		
		File[] file = dir.listFiles(filter);
		// listFiles returns null when the directory is missing or cannot be read; an empty array
		// makes the loop add no tests.
		if (file == null) file = new File[0];
		
		
		for(int i=0;i<file.length;i++)
		{
			TestCase test = loadTest(file[i].getPath());
			
			panel_3.add(test);
			
			opis += "TEST: "+test.getIme()+"\n";
			// Each "|" in the description becomes a line break, so "a|b" is shown as "a" and "b"
			// on separate lines.
			opis += "OPIS: \n\t"+test.getOpis().replace("|", "\n")+"\n";
			opis +="\n";
			
			testPool.add(test);
		}
		
		textopis.setText(opis);
		
	}
	
	/**
	 * Parses the same file twice, once for a bill and once for a control. Each failure is
	 * swallowed and leaves that part null, and a TestCase is always returned.
	 */
	private TestCase loadTest(String resource) {
		
		TestParser tp = new TestParser();
		
		TestCase test = new TestCase(driver);
		
		CashRegisterBill bill = null;
		CashRegisterControl control = null;
		
		try
		{
			bill = tp.loadBill(resource);
		} catch (Exception e) {
			bill = null;
		}
		
		try
		{
			control = tp.loadControl(resource);
		} catch (Exception e) {
			control = null;
		}
		
		// A bill is attached only if it has at least one article, and a control only if its
		// control code is non-null.
		if(bill != null && bill.getArticles()!=null && bill.getArticles().size() > 0)test.setCashRegisterBill(bill);
		if(control != null && control.getControlCode()!= null)test.setCashRegisteControl(control);
		
		
		// The name and description are read from the parser after both load calls, so they reflect
		// the state those calls left in tp.
		test.setIme(tp.getIme());
		test.setOpis(tp.getOpis());
		
		// If neither part is usable, the description is replaced by a warning. The test still
		// appears in the list and in testPool.
		if(
				(bill == null || bill.getArticles()==null || bill.getArticles().size() <= 0) && 
				(control == null || control.getControlCode()==null)
				)		
		{
			test.setOpis("Test nije lepo ucitan. Proveri xml format.");
		}
		
		return test;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		HashMap<String, String> results =  null;
		
		// Clears the results, so the area shows only the output of the current run.
		txtRezultat.setText("");
		
		for (Iterator<TestCase> iterator = testPool.iterator(); iterator.hasNext();) {
			TestCase testCase = iterator.next();
			if(testCase.isSelected())
			{
				//pokreni test
				results = testCase.executeTest();
				
				// Rebuilding from the current text makes each selected test append its entry after
				// the earlier ones.
				String result = txtRezultat.getText();
				// When executeTest returns null, the text is set back unchanged and the test
				// leaves no entry.
				if(results != null)
				{
					String message = results.get("MESSAGE");
					String infos = results.get("INFO");
					String code = results.get("CODE");
					
					result += "TEST: "+testCase.getIme()+"\n";
					result += "CODE: \n\t"+code+"\n";
					result += "MESSAGE: \n\t"+message+"\n";
					// Each ";" in INFO starts a new indented line, so "a;b" becomes "a", then a
					// tab and "b".
					result += "INFOS: \n\t"+ infos.replace(";", "\n\t");
					result += "\n";
				}
				txtRezultat.setText(result);
			}
		}
		
	}

}
