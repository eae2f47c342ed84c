/*
 * Provides a small Swing test window that sends XML requests to a server on localhost port 3535
 * and shows the reply. The static initializer builds and shows the window when the class loads,
 * and main then attaches the button listeners. A button sends one of three things: free text
 * wrapped in a NEFISKALNI_TEKST document, a whole XML file chosen from disk, or a KOMANDE document
 * naming one command. Every send runs on its own thread by constructing a Client, whose
 * constructor performs one full exchange and writes progress, request and reply into the shared
 * text area.
 */
package rs.evvinor.kasa;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class Client {

	/**
	 * Every widget is static and is built by the static initializer below, so the window exists
	 * and is visible as soon as the class loads, before main runs; each Client instance writes its
	 * log into this one text area.
	 */
	static JFrame frame = new JFrame();
	static JTextArea text = new JTextArea();
	static JButton send = new JButton("SEND TEXT");
	static JButton reset = new JButton("RESET TEXT");
	static JButton sendXml = new JButton("SEND XML");
	static JButton zReport = new JButton("Z report");
	static JButton xReport = new JButton("X report");
	static JButton dayStarted = new JButton("fisc.day started");
	static JButton readVats = new JButton("read vats");
	static JButton readJournal = new JButton("read journal");
	static JButton stateZ = new JButton("read Z state");
	static JButton stateBill = new JButton("read Bill state");
	static JButton PLUall = new JButton("read all PLU");
	static JButton PLUsold = new JButton("read sold PLU");

	/**
	 * Receive buffer of 1024 * 1024 = 1,048,576 bytes; being static, it is one array for every
	 * Client instance, and each reply is copied out of it into a String once reading ends.
	 */
	private static byte[] buffer = new byte[1024 * 1024];

	static {

		JPanel pp = new JPanel(new BorderLayout(10, 10));
		pp.setBorder(new TitledBorder("testing panel"));
		pp.setPreferredSize(new Dimension(800, 600));

		frame.setContentPane(pp);

		text.setLineWrap(true);
		pp.add(new JScrollPane(text), BorderLayout.CENTER);

		frame.pack();

		// Fifteen rows with 5-pixel gaps; the JLabels given empty text only take up a row, which
		// visually separates the button groups.
		JPanel bp = new JPanel(new GridLayout(15, 1, 5, 5));
		bp.add(send);
		bp.add(reset);
		JLabel label;
		bp.add(label = new JLabel());
		label.setText("");
		bp.add(sendXml);

		JPanel ert = new JPanel(new BorderLayout());
		// Putting the grid NORTH with an empty panel in CENTER keeps the buttons at their
		// preferred height at the top instead of stretching them down the whole column.
		ert.add(bp, BorderLayout.NORTH);
		ert.add(new JPanel(), BorderLayout.CENTER);

		pp.add(ert, BorderLayout.WEST);

		JPanel commPanel = new JPanel(new GridLayout(15, 1, 5, 5));
		commPanel.add(zReport);
		commPanel.add(xReport);
		JLabel label2;
		commPanel.add(label2 = new JLabel());
		label2.setText("");
		commPanel.add(dayStarted);
		JLabel label3;
		commPanel.add(label3 = new JLabel());
		label3.setText("");
		commPanel.add(readVats);
		commPanel.add(readJournal);
		JLabel label4;
		commPanel.add(label4 = new JLabel());
		label4.setText("");
		commPanel.add(stateZ);
		commPanel.add(stateBill);
		JLabel label5;
		commPanel.add(label5 = new JLabel());
		label5.setText("");
		commPanel.add(PLUall);
		commPanel.add(PLUsold);

		JPanel ppp = new JPanel(new BorderLayout());
		ppp.setBorder(new TitledBorder("commands"));
		// Same NORTH-plus-filler arrangement as the left column, here for the command buttons.
		ppp.add(commPanel, BorderLayout.NORTH);
		ppp.add(new JPanel(), BorderLayout.CENTER);

		pp.add(ppp, BorderLayout.EAST);

		frame.setTitle("RS CLIENT");
		frame.setLocationRelativeTo(null);
		frame.setAlwaysOnTop(true);
		// Closing the window ends the JVM, including any request thread still waiting for a reply.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

	}

	/**
	 * The static initializer has already built and shown the frame by the time main starts, so
	 * main only attaches listeners.
	 */
	public static void main(String[] arg) {

		send.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The send runs on its own thread because the constructor can block on the socket
				// for up to 60 seconds; the text area content is placed as it stands inside the
				// TXT attribute.
				new Thread() {
					@Override
					public void run() {

						new Client(3535,
								"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><NEFISKALNI_TEKST><DATA TXT=\""
										+ text.getText()
										+ "\"/></NEFISKALNI_TEKST>");
					}
				}.start();

			}
		});

		reset.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				text.setText("");
			}
		});

		sendXml.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				String readString = "";

				try {

					JFileChooser fc = new JFileChooser();
					fc = new JFileChooser(".");
					fc.setAcceptAllFileFilterUsed(true);
					int retVal = fc.showOpenDialog(frame);

					// Cancelling or closing the dialog returns without sending or touching the
					// text area.
					if (retVal != JFileChooser.APPROVE_OPTION)
						return;

					File f = fc.getSelectedFile();

					if (f == null)
						return;

					String str = "";
					String in;

					BufferedReader br = new BufferedReader(new FileReader(f));

					try {
						// readLine strips line terminators and nothing adds them back, so a file
						// with the lines "<a>" and "</a>" is sent as "<a></a>".
						while ((in = br.readLine()) != null)
							str += in;
					} finally {
						br.close();
					}

					readString = str;

				} catch (Exception ee) {
					text.append("Exception reading file: " + ee);
					text.append("\r\n");
					return;
				}

				// The anonymous thread can only capture a final variable, hence this copy of the
				// file content.
				final String readString2 = readString;
				new Thread() {
					@Override
					public void run() {

						new Client(3535, readString2);
					}
				}.start();
			}

		});

		zReport.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				sendCommand("DNEVNI_IZVESTAJ");
			}
		});

		xReport.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				sendCommand("PRESEK_STANJA");
			}
		});

		dayStarted.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				sendCommand("PROVERI_FISKALNI_DAN");
			}

		});

		readVats.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				readVats();
			}

		});

		readJournal.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				sendCommand("ZURNAL");
			}

		});

		stateZ.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				sendCommand("STANJE_KASE");
			}

		});

		stateBill.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				sendCommand("STANJE_RACUNA");
			}

		});

		PLUall.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				sendCommand("ARTIKLI");
			}

		});

		PLUsold.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				sendCommand("PRODATI_ARTIKLI");
			}

		});

		frame.setVisible(true);

	}

	/**
	 * Sends a USER_COMMAND request whose COMMAND_BYTE attribute is fixed and whose DATA element
	 * holds a single space, on a background thread like the other requests.
	 */
	protected static void readVats() {
		new Thread() {
			@Override
			public void run() {

				new Client(
						3535,
						"<?xml version='1.0' encoding='UTF-8' standalone='yes'?><KOMANDE><DATA CMD='USER_COMMAND' COMMAND_BYTE='32'> </DATA></KOMANDE>");
			}
		}.start();

	}

	/**
	 * Wraps cmd as the CMD attribute of a single-quoted request, so "ZURNAL" yields <KOMANDE><DATA
	 * CMD='ZURNAL'/></KOMANDE> after the XML header, and sends it on a new thread.
	 */
	private static void sendCommand(final String cmd) {

		new Thread() {
			@Override
			public void run() {

				new Client(
						3535,
						"<?xml version='1.0' encoding='UTF-8' standalone='yes'?><KOMANDE><DATA CMD='"
								+ cmd + "'/></KOMANDE>");
			}
		}.start();
	}

	/*
	 * konekcija
	 */
	InputStream Sinput;
	/**
	 * Set by the constructor in order; if a step fails the constructor returns early and the later
	 * fields stay null.
	 */
	OutputStream Soutput;
	Socket socket;

	/**
	 * Performs the whole exchange inside the constructor: connect, send, half-close, read to end
	 * of stream, close. Each failing step appends a message and returns, so an instance carries
	 * exactly one request. The text area is reset at the start, so only the latest request's log
	 * stays visible.
	 */
	Client(final int port, final String txt) {

		text.setText(">>>");

		try {

			socket = new Socket("localhost", port);
			// Any single blocking read waits at most 60 seconds before throwing
			// SocketTimeoutException, which the read block below reports.
			socket.setSoTimeout(60000);

		} catch (Exception E) {

			text.setText("Error connectiong to server:" + E);
			text.append("\r\n");

			return;
		}

		text.setText("Connection accepted " + socket.getInetAddress() + ":"
				+ socket.getPort());
		text.append("\r\n");

		try {

			Soutput = socket.getOutputStream();
			Sinput = socket.getInputStream();

		} catch (IOException E) {

			text.append("Exception creating new Input/output Streams: " + E);
			text.append("\r\n");

			return;
		}

		text.append("\r\n");
		text.append("SENDING:\"" + txt);
		text.append("\r\n");

		try {

			// Encoded in UTF-8, the charset the XML header declares.
			Soutput.write(txt.getBytes("UTF-8"));
			Soutput.flush();
			// Half-closing output lets the server see end of stream, so it knows the request is
			// complete, while input stays open for the reply.
			socket.shutdownOutput();

		} catch (IOException E) {

			text.append("Error writting to the socket: " + E);
			text.append("\r\n");

			return;
		}

		try {
			int pos = 0;// trenutna pozicija u bajt nizu
			int t = 0;// broj procitanih bajtova
			String system;

			long time = System.currentTimeMillis();
			// sve dok nemamo rezultat ili time out
			while ((t = Sinput.read(buffer, pos, buffer.length - pos)) >= 0) {

				pos += t;// ako smo procitali nesto povecamo poziciju za broj
							// procitanih bajtova

				if (System.currentTimeMillis() - time > 60000) {
					throw new Exception("TIMEOUT!");
				}

			}

			// Only the first pos bytes are decoded; a reply with no bytes gives an empty string.
			system = new String(buffer, 0, pos);

			text.append("\r\n");
			text.append("RECEIVED: " + system);
			text.append("\r\n");

		} catch (Exception e) {
			text.append("Exception reading error: " + e);
			text.append("\r\n");

		}
		// Closing is attempted after both a successful read and a read failure; an error while
		// closing is ignored.
		try {
			socket.close();
		} catch (IOException e) {
		}

	}
}
