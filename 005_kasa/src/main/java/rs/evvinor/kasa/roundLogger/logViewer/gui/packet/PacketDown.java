/*
 * Displays one hex-logged frame sent to the device as a two-column grid of captions and read-only
 * fields. setData cuts the string at fixed offsets from the start (01, LEN, SEQ, CMD) and from the
 * end (05, four-byte BCC, 03), leaving DATA in between. It shows a wrong 05 or 03 as XX and sums
 * that up as alignment. It also decodes DATA to characters, looks up help for the command code
 * and, for command 0x6B, decodes the article data.
 */
package rs.evvinor.kasa.roundLogger.logViewer.gui.packet;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

import rs.evvinor.kasa.cashregister.Fp550CommandHelper;
import rs.evvinor.kasa.roundLogger.logViewer.gui.cmds.CmdInputArticleData;

/**
 * Shows one frame sent to the device as hex text, split into its fields:
 * 01 LEN SEQ CMD DATA 05 BCC(4) 03, with the frame markers checked and the command explained.
 */
public class PacketDown extends JPanel {

	private static final long serialVersionUID = 1L;
	private final JTextField lbl01 = field(), lbllen = field(), lblseq = field(), lblcmd = field(), lbldata = field(),
			lbl05 = field(), lblbcc = field(), lbl03 = field(), lblCommand = field();
	private final JLabel lblAlignment = new JLabel(), lblHelp = new JLabel(), lblArticle = new JLabel();
	private final Fp550CommandHelper hlp = new Fp550CommandHelper();
	private final CmdInputArticleData articleData = new CmdInputArticleData();

	public PacketDown() {
		setLayout(new GridLayout(0, 2, 5, 2));
		add(new JLabel("Origin:"));
		add(new JLabel("To Device"));
		// Captions and components pair by index, so both arrays need the same order and length;
		// each caption is added just before its value to share a grid row.
		String[] names = { "01", "LEN", "SEQ", "CMD", "DATA", "05", "BCC", "03", "Tekst", "Poravnanje", "Komanda", "Artikal" };
		java.awt.Component[] values = { lbl01, lbllen, lblseq, lblcmd, lbldata, lbl05, lblbcc, lbl03, lblCommand, lblAlignment,
				lblHelp, lblArticle };
		for (int i = 0; i < names.length; i++) {
			add(new JLabel(names[i]));
			add(values[i]);
		}
	}

	private static JTextField field() {
		JTextField f = new JTextField();
		f.setEditable(false);
		return f;
	}

	/** data: the frame as hex pairs, as the device logger writes it. */
	public void setData(String data) {
		int len = data.length();
		lbl01.setText(StringUtils.substring(data, 0, 2));
		lbllen.setText(StringUtils.substring(data, 2, 4));
		lblseq.setText(StringUtils.substring(data, 4, 6));
		String cmd = StringUtils.substring(data, 6, 8);
		lblcmd.setText(cmd);
		// The tail is 12 hex digits: 05 (2), BCC (8) and 03 (2); e.g. a 30-digit frame gives DATA
		// as digits 8 to 17.
		String strdata = StringUtils.substring(data, 8, len - 12);
		lbldata.setText(strdata);
		lbl05.setText(marker(StringUtils.substring(data, len - 12, len - 10), "05"));
		lblbcc.setText(StringUtils.substring(data, len - 10, len - 2));
		lbl03.setText(marker(StringUtils.substring(data, len - 2, len), "03"));
		lblAlignment.setText(lbl05.getText().equals("XX") || lbl03.getText().equals("XX") ? "Failed" : "Ok");
		lblCommand.setText(hexToAscii(strdata));
		// Two hex digits give 0 to 255; the byte cast keeps the bit pattern, so 0xC0 arrives as
		// -64. An empty or non-hex CMD throws NumberFormatException.
		int code = Integer.parseInt(cmd, 16);
		lblHelp.setText("[0x" + cmd + "]" + hlp.getHelp((byte) code));
		// Any other command clears the label, so an earlier frame's article text does not linger.
		lblArticle.setText(code == 0x6B && strdata.length() > 0 ? articleData.getMsgs(strdata, "D") : "");
	}

	/**
	 * Yields "XX" on any mismatch, which the alignment check then reads as "Failed".
	 */
	private static String marker(String found, String expected) {
		return found.equals(expected) ? expected : "XX";
	}

	/**
	 * Each hex pair becomes one character, e.g. "414243" gives "ABC"; an odd trailing digit is
	 * dropped because the loop needs a full pair.
	 */
	private static String hexToAscii(String s) {
		StringBuilder sb = new StringBuilder(s.length() / 2);
		for (int i = 0; i + 1 < s.length(); i += 2) {
			sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
		}
		return sb.toString();
	}
}
