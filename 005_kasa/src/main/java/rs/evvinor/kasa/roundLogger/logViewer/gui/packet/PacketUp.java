/*
 * Displays one packet from the device, given as a hex string with two characters per byte, split
 * into its framing fields in a row of text fields. setData cuts the string at fixed offsets: the
 * first eight characters give the 01 marker, len, seq and cmd, while 04, status, 05, bcc and 03
 * sit at fixed distances from the end, leaving data in between. It checks the 04, 05 and 03
 * markers, decodes the data bytes into characters, asks an Fp550CommandHelper for the command's
 * help text and expands the six status bytes into bits. Each set bit is looked up in the static
 * statusmsg table, and its message is shown in a list unless the bit is marked reserved.
 */
package rs.evvinor.kasa.roundLogger.logViewer.gui.packet;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.LineBorder;

import org.apache.commons.lang.StringUtils;

import rs.evvinor.kasa.cashregister.Fp550CommandHelper;

public class PacketUp extends JPanel {
	/**
	 * Shows the 05 marker, or XX when the two characters found at that position are not 05.
	 */
	private JTextField lb05;
	private JTextField lblCommand;//data as text
	private JTextField lblstatus;//status
	private JTextField lbl04;
	private JTextField lbldata;//data
	private JTextField lblcmd;//cmd
	private JTextField lblseq;//seq
	private JTextField lbllen;//len
	private JTextField lbl01;//01
	/**
	 * Shows the bcc field as eight hex characters (four bytes), copied without any check.
	 */
	private JTextField lblbcc;
	/**
	 * Shows the 03 end marker, or XX when the last two characters are not 03.
	 */
	private JTextField lbl03;
	private JLabel lblNewLabel;//alignment
	private Fp550CommandHelper hlp;
	private JLabel lblNewLabel_1;//help
	private JLabel lblNewLabel_2;// status bits
	private JList list;
	/**
	 * Maps a bit position in the 48-bit status string to its message, with key = byte * 8 + (7 -
	 * bit); for example status bit 5.0 is key 5 * 8 + 7 = 47 and bit 0.7 is key 0, because the
	 * binary text lists each byte's highest bit first.
	 */
	private static HashMap<Integer,String> statusmsg=new HashMap<Integer, String>();
		
	static{
		statusmsg.put(40,"5.7 = 1 Rezervisan.");
		statusmsg.put(41,"5.6 = 1 Rezervisan.");
		statusmsg.put(42,"5.5 = 1 Ukoliko su programirani serijski broj i broj fiskalne memorije.");
		statusmsg.put(43,"5.4 = 1 Ukoliko su bar jednom zadate poreske stope.");
		statusmsg.put(44,"5.3 = 1 Ukoliko je štampac u fiskalnom modu.");
		statusmsg.put(45,"5.2 = 1* Poslednji dnevni fiskalni izveštaj nije uspešno uraden. ");
		statusmsg.put(46,"5.1 = 1 Ukoliko je fiskalna memorija formatirana. ");
		statusmsg.put(47,"5.0 = 1* Ukoliko je fiskalna memorija u režimu READONLY. ");
		statusmsg.put(32,"4.7 = 1 Rezervisan. ");
		statusmsg.put(33,"4.6 = 1  Rezervisan.");
		statusmsg.put(34,"4.5 = 1 OR svih grešaka markiranih sa ‘*’ 4 i 5 bajtova. ");
		statusmsg.put(35,"4.4 = 1* Fiskalna memorija je popunjena. ");
		statusmsg.put(36,"4.3 = 1  Ukoliko ima mesta za manje od 50 upisa u FM. ");
		statusmsg.put(37,"4.2 = 1  Ukoliko ne postoji modul fiskalne memorije. ");
		statusmsg.put(38,"4.1 = 1  Ne koristi se. ");
		statusmsg.put(39,"4.0 = 1* Ukoliko je došlo do greške prilikom upisa podataka u fiskalnu memoriju. ");
		statusmsg.put(24,"3.7 = 1 Rezervisan. ");
		statusmsg.put(25,"3.6 = 1 Rezervisan. ");
		statusmsg.put(26,"3.5 = 1 Ne koristi se. ");
		statusmsg.put(27,"3.4 = 1 Ne koristi se. ");
		statusmsg.put(28,"3.3 = 1 Brzina prenosa na serijski port je zadata. ");
		statusmsg.put(29,"3.2 = 1 Zadaje režim - transparentni displej. ");
		statusmsg.put(30,"3.1 = 1 Ne koristi se. ");
		statusmsg.put(31,"3.0 = 1 Dozvoljava automatsko secenje fiskalnog isecka. ");
		statusmsg.put(16,"2.7 = 1 Rezervisan. ");
		statusmsg.put(17,"2.6 = 1  Rezervisan. ");
		statusmsg.put(18,"2.5 = 1 Kada je otvoren nefiskalni isecak. ");
		statusmsg.put(19,"2.4 = 1 Na kontrolnoj traci papir pri kraju. ");
		statusmsg.put(20,"2.3 = 1 Kada je otvoren fiskalni isecak. ");
		statusmsg.put(21,"2.2 = 1 Na kontrolnoj traci nema papira. ");
		statusmsg.put(22,"2.1 = 1 Preostalo je malo papira. Daje opšte podatke o dve rolne papira – za isecke i kontrolnu traku. ");
		statusmsg.put(23,"2.0 = 1# Ukoliko nema papira. Daje opšte podatke o dve rolne papira – za isecke i kontrolnu traku. Ako za vreme komande vezane za štampanje taj fleg dode u logicko stanje 1, komanda je odbacena i nije promenila stanje štampaca. ");
		statusmsg.put(8,"1.7 = 1 Rezervisan. ");
		statusmsg.put(9,"1.6 = 1 Rezervisan. ");
		statusmsg.put(10,"1.5 = 1 Poklopac štampaca je otvoren. ");
		statusmsg.put(11,"1.4 = 1# Ukoliko je nakon ukljucivanja konstatovana bitna promenasadržaja operativne memorije (RAM). ");
		statusmsg.put(12,"1.3 = 1#  Ne koristi se. ");
		statusmsg.put(13,"1.2 = 1# U slucaju nuliranja operativne memorije. ");
		statusmsg.put(14,"1.1 = 1# Ukoliko izvodenje komande nije dozvoljeno u zadatom fiskalnom modu. ");
		statusmsg.put(15,"1.0 = 1  Ukoliko prilikom izvodenja komande u kolone iznosa bude upisan veci broj znakova od dozvoljenog. Status 1.1 ce biti u logickom stanju 1, a komanda nece izazvati promenu podataka u štampacu. ");
		statusmsg.put(0,"0.7 = 1 Rezervisan. ");
		statusmsg.put(1,"0.6 = 1  Rezervisan. ");
		statusmsg.put(2,"0.5 = 1 Opšta greška - to je OR svih grešaka koje su markirane sa ‘#’. ");
		statusmsg.put(3,"0.4 = 1# Ukoliko se radi o neispravnosti mehanizma štampackog uredaja. ");
		statusmsg.put(4,"0.3 = 1 Nije povezan sa displejem. ");
		statusmsg.put(5,"0.2 = 1 Ukoliko datum i vreme nisu zadati. ");
		statusmsg.put(6, "0.1 = 1# Ukoliko kod primljene komande nije ispravan. ");
		statusmsg.put(7,"0.0 = 1# Ukoliko dobijeni podaci sadrže grešku u pogledu sintakse. ");
				
	}
	
	
	
	/**
	 * Create the panel.
	 */
	public PacketUp() {
		// The outer layout has one cell with weight 1.0 in both directions, so the bordered inner
		// panel fills the whole component.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{154, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		// Created once and reused by every setData call to look up help text for the command byte.
		hlp=new Fp550CommandHelper();
		
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setBorder(new LineBorder(new Color(0, 0, 0)));
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 0;
		add(panel, gbc_panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		// The ten columns match the ten packet fields from 01 to 03; only column 4 (data) and
		// column 9 have weight 1.0, so extra width goes to them.
		gbl_panel.columnWidths = new int[] {45, 36, 33, 39, 423, 40, 90, 27, 64, 28,0};
		gbl_panel.rowHeights = new int[] {0, 0, 24, 27, 0, 0, 33, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		// Only row 7 has weight, so the status message list at the bottom absorbs extra height.
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		JLabel lblOriginToDevice = new JLabel("Origin: From Device");
		lblOriginToDevice.setFont(new Font("Tahoma", Font.BOLD, 11));
		GridBagConstraints gbc_lblOriginToDevice = new GridBagConstraints();
		// The heading spans columns 0 to 8 of row 0.
		gbc_lblOriginToDevice.gridwidth = 9;
		gbc_lblOriginToDevice.insets = new Insets(0, 0, 5, 5);
		gbc_lblOriginToDevice.gridx = 0;
		gbc_lblOriginToDevice.gridy = 0;
		panel.add(lblOriginToDevice, gbc_lblOriginToDevice);
		
		// Row 1 holds the header labels; each one sits in the same column as the text field below
		// it in row 2 that shows its field.
		JLabel label = new JLabel("01");
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.insets = new Insets(0, 0, 5, 5);
		gbc_label.gridx = 0;
		gbc_label.gridy = 1;
		panel.add(label, gbc_label);
		
		JLabel lblLen = new JLabel("len");
		GridBagConstraints gbc_lblLen = new GridBagConstraints();
		gbc_lblLen.insets = new Insets(0, 0, 5, 5);
		gbc_lblLen.gridx = 1;
		gbc_lblLen.gridy = 1;
		panel.add(lblLen, gbc_lblLen);
		
		JLabel lblSeq = new JLabel("seq");
		GridBagConstraints gbc_lblSeq = new GridBagConstraints();
		gbc_lblSeq.insets = new Insets(0, 0, 5, 5);
		gbc_lblSeq.gridx = 2;
		gbc_lblSeq.gridy = 1;
		panel.add(lblSeq, gbc_lblSeq);
		
		JLabel lblCmd = new JLabel("cmd");
		GridBagConstraints gbc_lblCmd = new GridBagConstraints();
		gbc_lblCmd.insets = new Insets(0, 0, 5, 5);
		gbc_lblCmd.gridx = 3;
		gbc_lblCmd.gridy = 1;
		panel.add(lblCmd, gbc_lblCmd);
		
		JLabel lblData = new JLabel("data");
		GridBagConstraints gbc_lblData = new GridBagConstraints();
		gbc_lblData.insets = new Insets(0, 0, 5, 5);
		gbc_lblData.gridx = 4;
		gbc_lblData.gridy = 1;
		panel.add(lblData, gbc_lblData);
		
		JLabel label_1 = new JLabel("04");
		GridBagConstraints gbc_label_1 = new GridBagConstraints();
		gbc_label_1.insets = new Insets(0, 0, 5, 5);
		gbc_label_1.gridx = 5;
		gbc_label_1.gridy = 1;
		panel.add(label_1, gbc_label_1);
		
		// The header in column 6 reads status, above lblstatus.
		JLabel lblBcc = new JLabel("status");
		GridBagConstraints gbc_lblBcc = new GridBagConstraints();
		gbc_lblBcc.insets = new Insets(0, 0, 5, 5);
		gbc_lblBcc.gridx = 6;
		gbc_lblBcc.gridy = 1;
		panel.add(lblBcc, gbc_lblBcc);
		
		JLabel label_2 = new JLabel("05");
		GridBagConstraints gbc_label_2 = new GridBagConstraints();
		gbc_label_2.insets = new Insets(0, 0, 5, 5);
		gbc_label_2.gridx = 7;
		gbc_label_2.gridy = 1;
		panel.add(label_2, gbc_label_2);
		
		JLabel lblBcc_1 = new JLabel("bcc");
		GridBagConstraints gbc_lblBcc_1 = new GridBagConstraints();
		gbc_lblBcc_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblBcc_1.gridx = 8;
		gbc_lblBcc_1.gridy = 1;
		panel.add(lblBcc_1, gbc_lblBcc_1);
		
		JLabel label_3 = new JLabel("03");
		GridBagConstraints gbc_label_3 = new GridBagConstraints();
		gbc_label_3.insets = new Insets(0, 0, 5, 0);
		gbc_label_3.gridx = 9;
		gbc_label_3.gridy = 1;
		panel.add(label_3, gbc_label_3);
		
		// Row 2 holds the text fields that setData fills; their grid column is the only link to
		// the header label above them.
		lbl01 = new JTextField("");
		lbl01.setBackground(Color.WHITE);
		lbl01.setBorder(new LineBorder(new Color(0, 0, 0)));
		
		GridBagConstraints gbc_lbl01 = new GridBagConstraints();
		gbc_lbl01.fill = GridBagConstraints.HORIZONTAL;

		gbc_lbl01.insets = new Insets(0, 0, 5, 5);
		gbc_lbl01.gridx = 0;
		gbc_lbl01.gridy = 2;
		panel.add(lbl01, gbc_lbl01);
		
		lbllen = new JTextField("");
		lbllen.setBackground(Color.WHITE);
		lbllen.setBorder(new LineBorder(new Color(0, 0, 0)));
		GridBagConstraints gbc_lbllen = new GridBagConstraints();
		gbc_lbllen.fill = GridBagConstraints.HORIZONTAL;
		gbc_lbllen.insets = new Insets(0, 0, 5, 5);
		gbc_lbllen.gridx = 1;
		gbc_lbllen.gridy = 2;
		panel.add(lbllen, gbc_lbllen);
		
		lblseq = new JTextField("");
		lblseq.setBorder(new LineBorder(new Color(0, 0, 0)));
		lblseq.setBackground(Color.WHITE);
		GridBagConstraints gbc_lblseq = new GridBagConstraints();
		gbc_lblseq.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblseq.insets = new Insets(0, 0, 5, 5);
		gbc_lblseq.gridx = 2;
		gbc_lblseq.gridy = 2;
		panel.add(lblseq, gbc_lblseq);
		
		lblcmd = new JTextField("");
		lblcmd.setBorder(new LineBorder(new Color(0, 0, 0)));
		lblcmd.setBackground(Color.WHITE);
		GridBagConstraints gbc_lblcmd = new GridBagConstraints();
		gbc_lblcmd.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblcmd.insets = new Insets(0, 0, 5, 5);
		gbc_lblcmd.gridx = 3;
		gbc_lblcmd.gridy = 2;
		panel.add(lblcmd, gbc_lblcmd);
		
		lbldata = new JTextField("");
		lbldata.setBorder(new LineBorder(new Color(0, 0, 0)));
		lbldata.setBackground(Color.WHITE);
		GridBagConstraints gbc_lbldata = new GridBagConstraints();
		gbc_lbldata.fill = GridBagConstraints.HORIZONTAL;
		gbc_lbldata.fill = GridBagConstraints.HORIZONTAL;
		gbc_lbldata.insets = new Insets(0, 0, 5, 5);
		gbc_lbldata.gridx = 4;
		gbc_lbldata.gridy = 2;
		panel.add(lbldata, gbc_lbldata);
		
		lbl04 = new JTextField("");
		lbl04.setBackground(Color.WHITE);
		lbl04.setBorder(new LineBorder(new Color(0, 0, 0)));
		
		GridBagConstraints gbc_lbl04 = new GridBagConstraints();
		gbc_lbl04.fill = GridBagConstraints.HORIZONTAL;
		gbc_lbl04.insets = new Insets(0, 0, 5, 5);
		gbc_lbl04.gridx = 5;
		gbc_lbl04.gridy = 2;
		panel.add(lbl04, gbc_lbl04);
		
		lblstatus = new JTextField("");
		lblstatus.setBorder(new LineBorder(new Color(0, 0, 0)));
		lblstatus.setBackground(Color.WHITE);
		GridBagConstraints gbc_lblstatus = new GridBagConstraints();
		gbc_lblstatus.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblstatus.insets = new Insets(0, 0, 5, 5);
		gbc_lblstatus.gridx = 6;
		gbc_lblstatus.gridy = 2;
		panel.add(lblstatus, gbc_lblstatus);
		
		lb05 = new JTextField("");
		lb05.setBorder(new LineBorder(new Color(0, 0, 0)));
		lb05.setBackground(Color.WHITE);
		GridBagConstraints gbc_lb05 = new GridBagConstraints();
		gbc_lb05.fill = GridBagConstraints.HORIZONTAL;
		gbc_lb05.insets = new Insets(0, 0, 5, 5);
		gbc_lb05.gridx = 7;
		gbc_lb05.gridy = 2;
		panel.add(lb05, gbc_lb05);
		
		lblbcc = new JTextField("");
		lblbcc.setBorder(new LineBorder(new Color(0, 0, 0)));
		lblbcc.setBackground(Color.WHITE);
		GridBagConstraints gbc_lblbcc = new GridBagConstraints();
		gbc_lblbcc.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblbcc.insets = new Insets(0, 0, 5, 5);
		gbc_lblbcc.gridx = 8;
		gbc_lblbcc.gridy = 2;
		panel.add(lblbcc, gbc_lblbcc);
		
		lbl03 = new JTextField("");
		lbl03.setBorder(new LineBorder(new Color(0, 0, 0)));
		lbl03.setBackground(Color.WHITE);
		GridBagConstraints gbc_lbl03 = new GridBagConstraints();
		gbc_lbl03.fill = GridBagConstraints.HORIZONTAL;
		gbc_lbl03.insets = new Insets(0, 0, 5, 0);
		gbc_lbl03.gridx = 9;
		gbc_lbl03.gridy = 2;
		panel.add(lbl03, gbc_lbl03);
		
		// Rows 3 to 6 pair a caption in column 0 with a result label or field starting in column
		// 4.
		JLabel lblAlignment = new JLabel("alignment:");
		GridBagConstraints gbc_lblAlignment = new GridBagConstraints();
		gbc_lblAlignment.anchor = GridBagConstraints.WEST;
		gbc_lblAlignment.gridwidth = 2;
		gbc_lblAlignment.insets = new Insets(0, 0, 5, 5);
		gbc_lblAlignment.gridx = 0;
		gbc_lblAlignment.gridy = 3;
		panel.add(lblAlignment, gbc_lblAlignment);
		
		lblNewLabel = new JLabel("");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 4;
		gbc_lblNewLabel.gridy = 3;
		panel.add(lblNewLabel, gbc_lblNewLabel);
		
		JLabel lblCmd_1 = new JLabel("data");
		GridBagConstraints gbc_lblCmd_1 = new GridBagConstraints();
		gbc_lblCmd_1.anchor = GridBagConstraints.WEST;
		gbc_lblCmd_1.gridwidth = 2;
		gbc_lblCmd_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblCmd_1.gridx = 0;
		gbc_lblCmd_1.gridy = 4;
		panel.add(lblCmd_1, gbc_lblCmd_1);
		
		// Spans columns 4 to 8 and shows the data field decoded from hex into characters.
		lblCommand = new JTextField("");
		GridBagConstraints gbc_lblCommand = new GridBagConstraints();
		gbc_lblCommand.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCommand.gridwidth = 5;
		gbc_lblCommand.insets = new Insets(0, 0, 5, 5);
		gbc_lblCommand.gridx = 4;
		gbc_lblCommand.gridy = 4;
		panel.add(lblCommand, gbc_lblCommand);
		
		JLabel lblCmd_2 = new JLabel("cmd:");
		GridBagConstraints gbc_lblCmd_2 = new GridBagConstraints();
		gbc_lblCmd_2.anchor = GridBagConstraints.WEST;
		gbc_lblCmd_2.insets = new Insets(0, 0, 5, 5);
		gbc_lblCmd_2.gridx = 0;
		gbc_lblCmd_2.gridy = 5;
		panel.add(lblCmd_2, gbc_lblCmd_2);
		
		// The placeholder text stays until setData replaces it with the command code and its help
		// text.
		lblNewLabel_1 = new JLabel("New label");
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel_1.gridx = 4;
		gbc_lblNewLabel_1.gridy = 5;
		panel.add(lblNewLabel_1, gbc_lblNewLabel_1);
		
		JLabel lblStatusDecoded = new JLabel("status decoded:");
		GridBagConstraints gbc_lblStatusDecoded = new GridBagConstraints();
		gbc_lblStatusDecoded.gridwidth = 2;
		gbc_lblStatusDecoded.anchor = GridBagConstraints.WEST;
		gbc_lblStatusDecoded.insets = new Insets(0, 0, 5, 5);
		gbc_lblStatusDecoded.gridx = 5;
		gbc_lblStatusDecoded.gridy = 5;
		panel.add(lblStatusDecoded, gbc_lblStatusDecoded);
		
		JLabel lblStatus = new JLabel("status:");
		GridBagConstraints gbc_lblStatus = new GridBagConstraints();
		gbc_lblStatus.anchor = GridBagConstraints.WEST;
		gbc_lblStatus.insets = new Insets(0, 0, 5, 5);
		gbc_lblStatus.gridx = 0;
		gbc_lblStatus.gridy = 6;
		panel.add(lblStatus, gbc_lblStatus);
		
		// The placeholder text stays until setData replaces it with the status bytes in binary.
		lblNewLabel_2 = new JLabel("New label");
		GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
		gbc_lblNewLabel_2.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_2.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel_2.gridx = 4;
		gbc_lblNewLabel_2.gridy = 6;
		panel.add(lblNewLabel_2, gbc_lblNewLabel_2);
		
		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		// The list spans columns 5 to 9 and rows 6 and 7, so it takes the right-hand side of the
		// bottom area.
		gbc_scrollPane.gridheight = 2;
		gbc_scrollPane.gridwidth = 5;
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 5;
		gbc_scrollPane.gridy = 6;
		panel.add(scrollPane, gbc_scrollPane);
		
		list = new JList();
		// setData casts this model to DefaultListModel to clear and fill it, so it must stay a
		// DefaultListModel.
		ListModel model=new DefaultListModel();
		list.setModel(model);
		scrollPane.setViewportView(list);
		
		
	}
	
	/**
	 * Needs a hex string of at least 34 characters: 8 at the start and 26 at the end. For a
	 * 38-character input 01 2A 20 4A 3132 04 + 12 status chars + 05 + 8 bcc chars + 03, the
	 * offsets from the end give 04 = [12,14), status = [14,26), 05 = [26,28), bcc = [28,36), 03 =
	 * [36,38), and data = [8,12) = 3132. With fewer than 8 characters, charAt throws
	 * StringIndexOutOfBoundsException.
	 */
	public void setData(String data){
		//01
		StringUtils.substringBetween(data, "01", "04");
		// The 01, len and seq fields are shown as read, with no check of their values.
		lbl01.setText(String.valueOf(data.charAt(0))+String.valueOf(data.charAt(1)));
		//len
		lbllen.setText(String.valueOf(data.charAt(2))+String.valueOf(data.charAt(3)));
		//seq
		lblseq.setText(String.valueOf(data.charAt(4))+String.valueOf(data.charAt(5)));
		//cmd
		String cmd= String.valueOf(data.charAt(6))+String.valueOf(data.charAt(7));
		//04
		String str04=StringUtils.substring(data, data.length()-26, data.length()-24);
		//data
		String strdata=StringUtils.substring(data, 8, data.length()-26);
		//status
		String strStatus=StringUtils.substring(data, data.length()-24, data.length()-12);
		//bcc
		String strbcc=StringUtils.substring(data, data.length()-10, data.length()-2);
		//03
		String str03=StringUtils.substring(data, data.length()-2, data.length());
		//05
		String str05=StringUtils.substring(data, data.length()-12, data.length()-10);
		
		
		//cmd
		lblcmd.setText(cmd);
		//data
		lbldata.setText(strdata);
		//status
		lblstatus.setText(strStatus);
		//bcc
		lblbcc.setText(strbcc);
		
		// Each marker field is shown only when it holds the expected value, otherwise XX, and the
		// alignment check below reads these texts back.
		if (str04.equals("04")) {
			lbl04.setText("04");
		}else{
			lbl04.setText("XX");
		}
		
		if (str03.equals("03")) {
			lbl03.setText("03");
		}else{
			lbl03.setText("XX");
		}
		
		if (str05.equals("05")) {
			lb05.setText("05");
		}else{
			lb05.setText("XX");
		}
		
		// Alignment is Ok only when all three of 04, 05 and 03 are found at their positions. A
		// packet whose data length makes the end offsets slip shows Failed and XX in at least one
		// marker.
		if (!lbl03.getText().equals("XX") && !lbl04.getText().equals("XX") && !lb05.getText().equals("XX")) {
			lblNewLabel.setText("Ok");
		}else{
			lblNewLabel.setText("Failed");
		}
		
		
		// hexToAscii turns each pair of hex digits into one character, so 3132 shows as 12. An
		// odd-length data field or a non-hex digit throws.
		lblCommand.setText(new String(hexToAscii(strdata)));
		// The cmd text is read as base 16 for the helper lookup, and the label reads, for example,
		// [0x4A] followed by the helper's text.
		lblNewLabel_1.setText("[0x"+cmd+"]"+hlp.getHelp(Byte.parseByte(cmd, 16)));
		
		// Each of the six status bytes becomes eight binary digits, separated by spaces; a status
		// of 000400000000 shows 00000000 00000100 00000000 ...
		lblNewLabel_2.setText(
				HexToBinary(
				StringUtils.substring(strStatus, 0, 2))+" "+
				HexToBinary(StringUtils.substring(strStatus, 2, 4))+" "+
				HexToBinary(StringUtils.substring(strStatus, 4, 6))+" "+
				HexToBinary(StringUtils.substring(strStatus, 6, 8))+" "+
				HexToBinary(StringUtils.substring(strStatus, 8, 10))+" "+
				HexToBinary(StringUtils.substring(strStatus, 10, 12)));
		
		
		((DefaultListModel)list.getModel()).removeAllElements();
		// Removing the spaces gives one 48-character string in which character i is the bit with
		// statusmsg key i.
		String strstr= getstatusMessages(lblNewLabel_2.getText().replaceAll(" ", ""));
		// The messages come back joined by colons. When no listed bit is set the string is empty,
		// and split returns one empty element, so the list shows one blank row.
		String [] temp=strstr.split(":");
		// The list is cleared above first, so it holds only the messages for the current packet.
		for (int i = 0; i < temp.length; i++) {
			((DefaultListModel)list.getModel()).add(i, temp[i]);
			
		}
		
		
	}
	
	/**************************************
	* Functions
	***************************************/
	String hexToAscii(String s) {
		// Reads the string in pairs, so n must be even. For example "4A" gives 4 * 16 + 10 = 74,
		// the character J.
		int n = s.length();
		StringBuilder sb = new StringBuilder(n / 2);
		for (int i = 0; i < n; i += 2) {
			char h = s.charAt(i);
			char l = s.charAt(i + 1);
			int d = hexToInt(h) * 16 + hexToInt(l);
			sb.append((char) d);
		}
		return sb.toString();
	}
	/**
	 * Accepts upper and lower case hex digits, so 'c' and 'C' both give 12; any other character
	 * throws IllegalArgumentException with that character as its message.
	 */
	private static int hexToInt(char ch) {
		if ('a' <= ch && ch <= 'f')
			return (ch - 'a' + 10);
		if ('A' <= ch && ch <= 'F')
			return (ch - 'A' + 10);
		if ('0' <= ch && ch <= '9')
			return (ch - '0');
		throw new IllegalArgumentException(String.valueOf(ch));
	}
	/**
	 * Parses one status byte as base 16. For example "0A" gives 10, which is 1010 in binary and is
	 * padded to 00001010.
	 */
	String HexToBinary(String Hex){
		Integer i = Integer.parseInt(Hex, 16);
		// padded to 8 bits so that bit positions line up with statusmsg keys
		String Bin = StringUtils.leftPad(Integer.toBinaryString(i), 8, '0');
		return Bin;
	}
	/**
	 * Walks the bit string and, for each '1', appends the message stored under that position
	 * followed by a colon. For example a 1 at position 13 adds the 1.2 memory reset message.
	 * Positions past 47 have no entry in statusmsg.
	 */
	String getstatusMessages(String status){
		String statuses="";
		for (int i = 0; i < status.length(); i++) {
			if (status.charAt(i)=='1') {
				// Bits whose message contains Rezervisan. are set but left out of the list.
				if (!statusmsg.get(i).contains("Rezervisan.")) {
					statuses+=statusmsg.get(i)+":";
				}
				
			}
		}
		
		// Each message ends with a colon, so the caller can split the result back into single
		// messages.
		return statuses;
	}
	
	

}
