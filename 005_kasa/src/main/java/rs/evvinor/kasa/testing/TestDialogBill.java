/*
 * Test dialog for entering the articles and payments of a cash register bill and returning them as
 * a bill object. The static getBillTest opens the dialog modally. The user fills the table by hand
 * (Novi Artikal adds a blank row) or with four sample rows (Test Artikli), and can recompute the
 * total. On OK the table rows and text fields are copied into a new CashRegisterBill stored in the
 * static bill field, and the dialog is disposed. getBillTest returns that field once the modal
 * call unblocks.
 */
package rs.evvinor.kasa.testing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;

public class TestDialogBill extends JDialog implements ActionListener{
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextField textSifraOperatera;
	private JLabel lblText;
	private JTextField textCheck;
	private JButton btnRefresh;
	private JLabel lblNacinPlacanja;
	private JTextField textNacinPlacanja;
	private JLabel lblSuma;
	private JButton btnTst;
	private JButton btnOK;
	private JButton btnNoviArt;
	private JTextField textUplaceniIznos;
	private JLabel lblUplaceniIznos;
	private JTextField textDeviceCode;
	private JTextField textOperaterPassword;
	private JLabel lblSifraUredjaja;
	private JLabel lblPasword;
	private JLabel lblOperater;
	private JTable table;
	/**
	 * Static so that getBillTest can read the bill built by the OK handler after the modal dialog
	 * closes; each OK replaces it.
	 */
	private static CashRegisterBill bill;
	
	public TestDialogBill() {
		super();
		initGUI();
	}
	
	
	private void initGUI() {
		try {
			setTitle("Test za stampanje racuna");
			{
				jPanel1 = new JPanel();
				getContentPane().add(jPanel1, BorderLayout.CENTER);
				// With absolute positioning the panel computes no preferred size of its own, so it
				// is set here; pack() at the end sizes the dialog from it.
				jPanel1.setLayout(null);
				jPanel1.setPreferredSize(new java.awt.Dimension(623, 580));
				{
					jScrollPane1 = new JScrollPane();
					jPanel1.add(jScrollPane1);
					jScrollPane1.setBounds(12, 21, 597, 325);
					{
						// The model starts empty; its six columns are read by position (0 to 5) in
						// the OK handler and in refreshSum, so their order must stay as listed.
						TableModel tableModel = new DefaultTableModel(
							     null,
							     new String[] { "PLU", "Ime Artikla","Cena Artikla","Kolicina","Jedinica mere","Poreska stopa" });
						table = new JTable();
						jScrollPane1.setViewportView(table);
						table.setModel(tableModel);
						table.setBounds(195, 150, 150, 32);
					}
				}
				{
					lblOperater = new JLabel();
					jPanel1.add(lblOperater);
					lblOperater.setText("Sifra operatera:");
					lblOperater.setBounds(19, 381, 112, 14);
				}
				{
					lblPasword = new JLabel();
					jPanel1.add(lblPasword);
					lblPasword.setText("Operater lozinka:");
					lblPasword.setBounds(19, 408, 112, 14);
				}
				{
					lblSifraUredjaja = new JLabel();
					jPanel1.add(lblSifraUredjaja);
					lblSifraUredjaja.setText("Sifra uredjaja:");
					lblSifraUredjaja.setBounds(19, 438, 112, 14);
				}
				{
					textSifraOperatera = new JTextField();
					jPanel1.add(textSifraOperatera);
					textSifraOperatera.setText("1");
					textSifraOperatera.setBounds(136, 378, 116, 21);
				}
				{
					textOperaterPassword = new JTextField();
					jPanel1.add(textOperaterPassword);
					textOperaterPassword.setText("0000");
					textOperaterPassword.setBounds(136, 405, 116, 21);
				}
				{
					textDeviceCode = new JTextField();
					jPanel1.add(textDeviceCode);
					textDeviceCode.setText("00000");
					textDeviceCode.setBounds(136, 435, 116, 21);
				}
				{
					lblUplaceniIznos = new JLabel();
					jPanel1.add(lblUplaceniIznos);
					lblUplaceniIznos.setText("Kesh");
					lblUplaceniIznos.setBounds(264, 408, 108, 14);
				}
				{
					textUplaceniIznos = new JTextField();
					jPanel1.add(textUplaceniIznos);
					textUplaceniIznos.setBounds(384, 405, 142, 21);
					textUplaceniIznos.setText("0.00");
				}
				{
					btnNoviArt = new JButton();
					jPanel1.add(btnNoviArt);
					btnNoviArt.setText("Novi Artikal");
					btnNoviArt.setBounds(434, 548, 92, 21);
					btnNoviArt.addActionListener(this);
				}
				{
					btnOK = new JButton();
					jPanel1.add(btnOK);
					btnOK.setText("OK");
					btnOK.setBounds(537, 548, 77, 21);
					btnOK.addActionListener(this);
				}
				{
					btnTst = new JButton();
					jPanel1.add(btnTst);
					btnTst.setText("Test Artikli");
					btnTst.setBounds(434, 516, 92, 21);
					btnTst.addActionListener(this);
				}
				{
					lblSuma = new JLabel();
					jPanel1.add(lblSuma);
					lblSuma.setText("Suma: ");
					lblSuma.setBounds(264, 378, 262, 14);
				}
				{
					textNacinPlacanja = new JTextField();
					jPanel1.add(textNacinPlacanja);
					textNacinPlacanja.setBounds(384, 435, 142, 21);
					textNacinPlacanja.setText("0.00");
					textNacinPlacanja.setToolTipText("P -kes, D - Kartica, C - cek");
				}
				{
					lblNacinPlacanja = new JLabel();
					jPanel1.add(lblNacinPlacanja);
					lblNacinPlacanja.setText("Kartica");
					lblNacinPlacanja.setBounds(264, 438, 69, 14);
				}
				{
					btnRefresh = new JButton();
					jPanel1.add(btnRefresh);
					btnRefresh.setText("Osvezi sumu");
					btnRefresh.setBounds(336, 548, 87, 21);
					btnRefresh.addActionListener(this);
				}
				{
					textCheck = new JTextField();
					jPanel1.add(textCheck);
					textCheck.setText("0.00");
					textCheck.setBounds(384, 468, 142, 21);
				}
				{
					lblText = new JLabel();
					jPanel1.add(lblText);
					lblText.setText("Chek");
					lblText.setBounds(264, 471, 24, 14);
				}
			}
			this.pack();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Dispatches on which button fired; each button registered this dialog as its listener in
	 * initGUI.
	 */
	public void actionPerformed(ActionEvent arg0) {
		if(arg0.getSource().equals(btnNoviArt)){
			onNoviArt();
		}else			
		if(arg0.getSource().equals(btnOK)){
			//ako je ok napravi sacuvaj tabelu u bill
			bill = new CashRegisterBill();
			
			// Every cell of each row must hold text before OK: PLU an integer, price and quantity
			// decimals, tax rate at least one character, since a blank row from Novi Artikal
			// cannot be parsed.
			for (int i = 0; i < table.getModel().getRowCount(); i++) {
				Article article = new Article();
				article.setPLU(Integer.parseInt( (String)table.getModel().getValueAt(i, 0) ) );
				article.setName((String)table.getModel().getValueAt(i, 1));
				article.setPrice(new BigDecimal((String)table.getModel().getValueAt(i, 2)));
				article.setQuantity(new BigDecimal((String)table.getModel().getValueAt(i, 3)));
				article.setUnit((String)table.getModel().getValueAt(i, 4));
				// The tax rate is the first byte of the cell's text in the default charset, cast
				// to char; the sample rows give 'd'.
				article.setTaxRate( (char) ((String)table.getModel().getValueAt(i, 5)).getBytes()[0]);
				
				bill.addArticle(article);
			}
			
			//setuj sifru uredjaja i svu drugu sranju
			bill.setCashRegisterCode(textDeviceCode.getText());
			bill.setOperaterCode(textSifraOperatera.getText());
			bill.setOperaterPassword(textOperaterPassword.getText());
			// Amounts are parsed as float and then widened, so the BigDecimal holds that float's
			// exact binary value rather than the typed digits; "0.00" gives exactly zero.
			bill.setPaidAmountCash(new BigDecimal(Float.parseFloat(textUplaceniIznos.getText())));
			bill.setPaidAmountCard(new BigDecimal(Float.parseFloat(textNacinPlacanja.getText())));
			bill.setPaidAmountCheck(new BigDecimal(Float.parseFloat(textCheck.getText())));
			bill.setBillIdString("test:0001-00357/2012");
			// Disposing ends the modal setVisible call in getBillTest, which then returns the bill
			// built above.
			this.dispose();
		} else
		if(arg0.getSource().equals(btnTst)){
			init();
		} else	
		if(arg0.getSource().equals(btnRefresh)){
			refreshSum();
		}
	}
	
	/**
	 * Sums price times quantity over all rows in float; with the four sample rows 100·1 + 105·6 +
	 * 200·1 + 100·1 = 1030, shown as "1030.0". The label changes only when this runs, not when
	 * cells are edited.
	 */
	private void refreshSum(){
		float cena=0,kolicina=0, suma=0;
		for (int i = 0; i < table.getRowCount(); i++) {
			cena = Float.parseFloat( (String)table.getModel().getValueAt(i, 2));
			kolicina = Float.parseFloat((String)table.getModel().getValueAt(i, 3));
			suma += cena*kolicina;
		}
		lblSuma.setText(String.valueOf(suma));
	}

	/**
	 * Appends a row with no values; its cells stay null until edited.
	 */
	private void onNoviArt(){
		((DefaultTableModel)table.getModel()).addRow(new Vector<String>());
	}
	
	/**
	 * Appends four sample rows each time it runs, so two clicks give eight rows, then refreshes
	 * the total.
	 */
	private void init(){
		String []temp1 = { "3",   "tst67",  "100.00", "1.00","", "d" };
		String []temp2 = { "523", "tst65",  "105.00", "6.00","", "d" };
		String []temp3 = { "634", "tst67",  "200.00", "1.00","", "d" };
		String []temp4 = { "459", "tst459", "100.00", "1.00","", "d" };
		 ((DefaultTableModel)table.getModel()).addRow(temp1);
		 ((DefaultTableModel)table.getModel()).addRow(temp2);
		 ((DefaultTableModel)table.getModel()).addRow(temp3);
		 ((DefaultTableModel)table.getModel()).addRow(temp4);
		refreshSum();
	}
	
	/**
	 * setVisible blocks because the dialog is modal, returning once OK disposes it or the window
	 * is closed; if it was closed without OK, the previous bill, or null on first use, is
	 * returned.
	 */
	public static BillInterface getBillTest(){
		 TestDialogBill newBill = new TestDialogBill();
		 newBill.setModal(true);
		 newBill.setVisible(true);
		 return bill;
	}
}
