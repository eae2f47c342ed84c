package rs.evvinor.kasa.cashregister;

import java.util.Arrays;
import java.util.Stack;

import rs.evvinor.kasa.exceptions.BadCharacterException;
import rs.evvinor.kasa.exceptions.BadChecksumException;
import rs.evvinor.kasa.exceptions.ErrorPrinterFailed;
import rs.evvinor.kasa.exceptions.InfoPrinterMalfunctions;
import rs.evvinor.kasa.exceptions.MaxLengthException;
import rs.evvinor.kasa.messages.Messages;

/*
 * FP550 protocol config
 */

public class FP550Protocol implements CashRegisterProtocol {

	public FP550Protocol() {
		messageUp = new byte[MAX_UP_MESSAGE_LENGTH];
		messageDown = new byte[MAX_DOWN_MESSAGE_LENGTH];
		checksum = new byte[4];
	}

	public boolean messageReady = false;

	public static final int MAX_UP_MESSAGE_LENGTH = 215;
	public static final int MAX_DOWN_MESSAGE_LENGTH = 220;

	// N can be from SP(20h) until '~'(7Eh) ie. 32 - 126
	public byte messageSequence = (byte) 0x20;

	public int position = 4;
	public static final int MSG_DOWN_LENGTH = 203; // max data bytes in a sent message
	public static final int MSG_UP_LENGTH = 198;

	// N = 1 byte
	// N is in ASCII, that is if N = 1 in ASCII => 20h + 01h = 21h
	// Command = 1 byte
	// Data = 0-203 bytes of any one of following values: 20h - FFh
	public byte[] checksum;
	public byte[] messageUp;
	public byte[] messageDown;
	public int dataLength = 0;

	private boolean messagePre = false;
	private boolean messageLen = false;
	private boolean messageSeq = false;
	private boolean messageCmd = false;
	private boolean messageData = false;
	private boolean messagePost = false;
	private boolean messageBcc = false;
	private boolean messageTer = false;

	// Error codes returned from protocol
	public static final byte ERROR_CHECK = (byte) 0x20;
	public static final byte ERROR_PRINTER_MECHANICS_FAIL = (byte) 0x10;
	public static final byte ERROR_DISPLAY_NOT_CONNECTED = (byte) 0x08;
	public static final byte ERROR_TIME_DATE_NOT_SET = (byte) 0x04;

	public static final byte ERROR_COMMAND_FORMAT_WRONG = (byte) 0x02;
	public static final byte ERROR_RECEIVED_DATA_SYNTAX = (byte) 0x01;

	public static final byte ERROR_CHASIS_INTRUSION = (byte) 0x20;
	public static final byte ERROR_RAM_CHANGED = (byte) 0x10;
	public static final byte ERROR_UNKNOWN = (byte) 0x08;
	public static final byte ERROR_OPERATING_MEMORY_CLEAR = (byte) 0x04;
	public static final byte ERROR_COMMAND_NOT_ALLOWED = (byte) 0x02;
	public static final byte ERROR_AMOUNT_EXCEED = (byte) 0x01;

	public static final byte ERROR_INFO_BILL_OPEN = (byte) 0x20;
	public static final byte ERROR_SECONDARY_PAPER_ALMOST = (byte) 0x10;
	public static final byte ERROR_FISCAL_BILL_OPEN = (byte) 0x08;
	public static final byte ERROR_SECONDARY_PAPER_OUT = (byte) 0x04;
	public static final byte ERROR_BOTH_CLIPS_ALMOST = (byte) 0x02;
	public static final byte ERROR_BOTH_CLIPS_OUT = (byte) 0x01;

	public static final byte ERROR_BAUD_RATE_SET = (byte) 0x08;
	public static final byte ERROR_TRANSPARENT_DISPLAY = (byte) 0x04;
	public static final byte ERROR_AUTOMATIC_CUT_ALLOWED = (byte) 0x01;

	public static final byte ERROR_MEMORY_CHECK = (byte) 0x20;
	public static final byte ERROR_FISCAL_MEMORY_FULL = (byte) 0x10;
	public static final byte ERROR_FISCAL_MEMORY_LESS_50 = (byte) 0x08;
	public static final byte ERROR_NO_FISCAL_MODULE = (byte) 0x04;
	public static final byte ERROR_FISCAL_MEMORY_WRITE = (byte) 0x01;

	public static final byte ERROR_SERIAL_NR_FISCAL_NR = (byte) 0x20;
	public static final byte ERROR_TAX_RATE_ALREADY_SET = (byte) 0x10;
	public static final byte ERROR_FISCAL_ON = (byte) 0x08;
	public static final byte ERROR_LAST_DAILY_REPORT_FAIL = (byte) 0x04;
	public static final byte ERROR_FISCAL_MEM_CLEARED = (byte) 0x02;
	public static final byte ERROR_FISCAL_MEM_READ_ONLY = (byte) 0x01;

	public static final byte SYN_SYNC = (byte) 0x16;
	public static final byte SYN_NAK = (byte) 0x15;
	public static final byte MSG_ERROR = (byte) 0xFF;

	@Override
	public byte GetMessageTERMINATOR() {
		return MSG_TERMINATOR;
	}

	@Override
	public byte GetMessageNAK() {
		return SYN_NAK;
	}

	@Override
	public byte GetMessageSYNC() {
		return SYN_SYNC;
	}

	@Override
	public byte GetMessageERROR() {
		return MSG_ERROR;
	}

	@Override
	public byte[] GetMessageDown() {
		return messageDown;
	}

	public static final byte MSG_PREAMBLE = 0x01;
	public static final byte MSG_DELIMITER = 0x04;
	public static final byte MSG_POSTAMBLE = 0x05;
	public static final byte MSG_TERMINATOR = 0x03;

	// Info from printer about operator actions
	public static String INFO_TEXT_BILL_OPEN = "[code=0x0005]";
	public static String INFO_FISCAL_BILL_OPEN = "[code=0x000A]";

	private Stack<Byte> sequence = new Stack<Byte>();

	@Override
	public void FormMessage(byte command, String data) throws Exception {
		ResetSteps();
		InitMessage();
		InsertSequenceNumber();
		InsertCommand(command);
		if (data != null)
			InsertData(data.getBytes(), data.getBytes().length);

		AppendPostamble();
		// The length byte depends on dataLength, which is only known after InsertData, so this
		// must run after the data and postamble are placed.
		InsertLength();
		// The checksum covers bytes 1 through the postamble, so the length byte must already be
		// written before it is calculated.
		AppendChecksum();
		AppendTerminator();
	}

	@Override
	public void FormMessage(byte command, byte[] data, int dataLength)
			throws Exception {
		ResetSteps();
		InitMessage();
		InsertSequenceNumber();
		InsertCommand(command);
		if (data != null)
			InsertData(data, dataLength);

		AppendPostamble();
		InsertLength();
		AppendChecksum();
		AppendTerminator();
	}

	// PRE = 1 byte = 01h
	private void InitMessage() {
		messagePre = true;
		messageDown[0] = MSG_PREAMBLE;
	}

	public void PrintMessage() {
		for (int i = 0; i < 220; i++) {
			System.out.println((byte) messageDown[i]);
		}
	}

	// N = 1 byte
	// N is in ASCII, that is if N = 1 in ASCII => 20h + 01h = 21h
	private void InsertSequenceNumber() {
		messageSeq = true;
		// Byte 2 carries the current sequence value; the counter then advances and wraps from 0x7E
		// back to 0x20, so sent values stay within 0x20-0x7E.
		this.messageDown[2] = messageSequence;
		messageSequence++;
		if (this.messageSequence > (byte) 0x7e)
			this.messageSequence = (byte) 0x20;
		// The value pushed is the next sequence number, after the increment, not the one just
		// written into the frame.
		sequence.push(messageSequence);
	}

	private byte Sequence() {
		return this.sequence.pop();
	}

	private void ResetSteps() {
		messagePre = false;
		messageLen = false;
		messageSeq = false;
		messageCmd = false;
		messageData = false;
		messagePost = false;
		messageBcc = false;
		messageTer = false;
		// Data starts at index 4, after preamble [0], length [1], sequence [2] and command [3], so
		// every append step writes relative to this position.
		position = 4;
		this.dataLength = 0;

		// The buffer is zeroed on every call so that bytes from a longer earlier frame cannot leak
		// past the new terminator.
		for (int i = 0; i < this.MAX_DOWN_MESSAGE_LENGTH; i++)
			this.messageDown[i] = 0;
	}

	private void CalculateChecksum() throws Exception {
		char sum = 0;
		int current = 0;
		char nibble = 0;

		// This throws only when none of these steps ran; a single set flag is enough to pass.
		if (!(messageLen | messageSeq | messageCmd | messageData | messagePost)) {
			throw new Exception();
		}

		int i = 1; // start at [1] because of message begin

		// start sum of all bytes
		for (i = 1; i < this.dataLength + 5; i++) {
			// Masking with 0xff makes each byte count as 0-255; without it, bytes of 0x80 or more
			// would be added as negative values.
			current = (int) 0xff & this.messageDown[i];
			// The sum is a char and wraps at 16 bits, and only those 16 bits go into the four
			// checksum digits.
			sum += current;
		}

		// split the 16 bit sum into 4 nibbles
		nibble = (char) (sum & 0xf000);
		nibble = (char) (nibble >> 12); // signed shift
		nibble += (char) 0x30; // add 0x30
		this.checksum[0] = (byte) nibble;

		nibble = (char) (sum & 0x0f00);
		nibble = (char) (nibble >> 8); // signed shift
		nibble += (char) 0x30; // add 0x30
		this.checksum[1] = (byte) nibble;

		nibble = (char) (sum & 0x00f0);
		nibble = (char) (nibble >> 4); // signed shift
		nibble += (char) 0x30; // add 0x30
		this.checksum[2] = (byte) nibble;

		nibble = (char) (sum & 0x000f);
		nibble += (char) 0x30; // add 0x30
		this.checksum[3] = (byte) nibble;
	}

	private void InsertData(byte[] data, int length)
			throws MaxLengthException, BadCharacterException {
		// Data may hold at most MSG_DOWN_LENGTH (203) bytes. With the 4 header bytes, postamble, 4
		// checksum bytes and terminator, the frame is 213 bytes, which fits in the 220-byte
		// buffer.
		if (length > MSG_DOWN_LENGTH) {
			throw new MaxLengthException();
		}
		this.dataLength = length;

		int value;
		// Reads data[0] before the loop only when there is at least one data byte.
		value = length > 0 ? data[0] : 0;
		value = value << 24;
		value >>>= 24;
		/* check bytes if they are allowed */
		for (int i = 0; i < length; i++) {
			// Shifting left then unsigned right by 24 turns the signed byte into 0-255, so bytes
			// 0x80-0xFF pass the check below and only control characters under 0x20 are rejected.
			value = data[i];
			value = value << 24;
			value >>>= 24;

			if (value < 32) {
				throw new BadCharacterException();
			}
		}

		System.arraycopy(data, 0, this.messageDown, 4, length);
		position += length;
		messageData = true;
	}

	// POST = 1 byte = 05h
	private void AppendPostamble() {
		this.messageDown[position++] = MSG_POSTAMBLE;
		messagePost = true;
	}

	// BCC = 4 bytes ASCII representation
	private void AppendChecksum() throws Exception {
		CalculateChecksum();
		System.arraycopy(this.checksum, 0, this.messageDown, position, 4);
		messageBcc = true;
		position += 4;
	}

	// TER = 1 byte = 03h
	private void AppendTerminator() {
		this.messageDown[position] = this.MSG_TERMINATOR;
		messageTer = true;
		position++;
	}

	// LEN = 1 byte
	// LEN is in ASCII, that is if LEN = 9 in ASCII => 20h + 09h = 29h
	// LEN counted as data length + 4
	private void InsertLength() {
		// LEN is dataLength + 4, offset by 0x20 into printable range. For example, 3 data bytes
		// give 0x27.
		this.messageDown[1] = (byte) (this.dataLength + 4 + 0x20);
		messageBcc = true;
	}

	// Command = 1 byte
	private void InsertCommand(byte command) {
		messageCmd = true;
		this.messageDown[3] = command;
	}

	// returns 0 if the checksum matches, otherwise throws
	@Override
	public int CheckMessageIntegrity(byte[] message) throws BadChecksumException {
		char sum = 0;
		int current = 0;
		char nibble = 0;
		int i = 0;
		// In a reply, message[1] - 0x20 is the offset of the postamble, so the checksum starts one
		// byte after it and the terminator sits at offset +5. The frame length up to the
		// terminator is that offset + 6.
		int length = (byte) (message[1] - 0x20 + 6);
		// Shifting the value through a byte and back keeps only its low 8 bits as 0-255, so a
		// length byte below 0x20 wraps instead of going negative.
		length = length << 24;
		length >>>= 24;
		int checkStart = (byte) (message[1] - 0x20 + 1);
		checkStart = checkStart << 24;
		checkStart >>>= 24;
		byte checksumUp[] = new byte[4];

		// reset checksum buffer
		Arrays.fill(checksum, (byte) 0);

		// first byte is message begin
		if (message[0] != this.MSG_PREAMBLE) {
			throw new BadChecksumException(new String(
					"Communication error, message begins with unaccepted character, possibly synchronisation error"));
		}

		// fill buffer with message
		messageUp = Arrays.copyOf(message, length);

		// copy checksum from device
		// from index of message[1] - 0x20 + 1
		// to index of message[1] - 0x20 + 5
		checksumUp = Arrays.copyOfRange(messageUp, checkStart, length - 1);

		// start sum of all bytes
		for (i = 1; i < checkStart; i++) {
			current = (int) 0xff & messageUp[i];
			sum += current;
		}

		// split the 16 bit sum into 4 nibbles
		nibble = (char) (sum & 0xf000);
		nibble = (char) (nibble >> 12); // signed shift
		nibble += (char) 0x30; // add 0x30
		checksum[0] = (byte) nibble;

		nibble = (char) (sum & 0x0f00);
		nibble = (char) (nibble >> 8); // signed shift
		nibble += (char) 0x30; // add 0x30
		checksum[1] = (byte) nibble;

		nibble = (char) (sum & 0x00f0);
		nibble = (char) (nibble >> 4); // signed shift
		nibble += (char) 0x30; // add 0x30
		checksum[2] = (byte) nibble;

		nibble = (char) (sum & 0x000f);
		nibble += (char) 0x30; // add 0x30
		checksum[3] = (byte) nibble;

		if (Arrays.equals(checksum, checksumUp)) {
			return 0;
		} else {
			throw new BadChecksumException(new String(
					"Bad checksum returned in message!"));
		}
	}

	@Override
	public void CheckReturnedErrors(byte[] message)
			throws ErrorPrinterFailed {
		// length of message in DEC
		int length = message[1];
		length = length << 24;
		length >>>= 24;
		// The six status bytes are taken as the last six before the postamble, since length - 0x20
		// is the postamble offset.
		int checkStart = (byte) (length - 0x20 - 6);
		checkStart = checkStart << 24;
		checkStart >>>= 24;
		byte status[] = new byte[6];
		ErrorPrinterFailed exception = new ErrorPrinterFailed();

		// copy status bytes from device message
		// from index of message[1] - 0x20 - 6
		// to index of length
		status = Arrays.copyOfRange(message, checkStart, length);
		/*
		 * Check device errors
		 */
		// check byte 0 & 20h ie. general error flag of byte 0
		if ((status[0] & ERROR_CHECK) == ERROR_CHECK) {
			// check byte 0, position 3 of displey
			if ((status[0] & ERROR_DISPLAY_NOT_CONNECTED) == ERROR_DISPLAY_NOT_CONNECTED) {
				exception.AddError(ERROR_DISPLAY_NOT_CONNECTED,
						"H|Displej nije povezan! [code=0x0001]", true);
			}
			// check byte 0, position 4 of printer mech fail
			if ((status[0] & ERROR_PRINTER_MECHANICS_FAIL) == ERROR_PRINTER_MECHANICS_FAIL) {
				exception
						.AddError(
								ERROR_PRINTER_MECHANICS_FAIL,
								"H|Doslo je do mehanickog kvara na printeru(0.4) [code=0x0015]",
								false);
			}
			// check byte 0, position 1 of unknown command
			if ((status[0] & ERROR_COMMAND_FORMAT_WRONG) == ERROR_COMMAND_FORMAT_WRONG) {
				exception
						.AddError(
								ERROR_COMMAND_FORMAT_WRONG,
								"H|Printer je primio komandu koju ne raspoznaje(0.1) [code=0x0016]",
								false);
			}
			// check byte 0, position 0 of syntax error
			if ((status[0] & ERROR_RECEIVED_DATA_SYNTAX) == ERROR_RECEIVED_DATA_SYNTAX) {
				exception
						.AddError(
								ERROR_RECEIVED_DATA_SYNTAX,
								"H|Printer je primio poruku sa greskom u sintaksi(0.0) [code=0x0017]",
								false);
			}
			// check byte 1, position 4 of RAM changed
			if ((status[1] & ERROR_RAM_CHANGED) == ERROR_RAM_CHANGED) {
				exception
						.AddError(
								ERROR_RAM_CHANGED,
								"H|Detektovane su promene u operativnoj memoriji, obratite se serviseru(1.4) [code=0x0018]",
								false);
			}
			// check byte 1, position 2 of operating memory cleared
			if ((status[1] & ERROR_OPERATING_MEMORY_CLEAR) == ERROR_OPERATING_MEMORY_CLEAR) {
				exception
						.AddError(
								ERROR_OPERATING_MEMORY_CLEAR,
								"L|Operativna memorija printera je obrisana(1.2) [code=0x0019]",
								false);
			}
			// check byte 1, position 1 of command not allowed
			if ((status[1] & ERROR_COMMAND_NOT_ALLOWED) == ERROR_COMMAND_NOT_ALLOWED) {
				exception
						.AddError(
								ERROR_COMMAND_NOT_ALLOWED,
								"H|Komanda nije dozvoljena u ovom printer modu(1.1) [code=0x001A]",
								false);
			}
			// check byte 2, position 0 bothClipsEmpty
			if ((status[2] & this.ERROR_BOTH_CLIPS_OUT) == this.ERROR_BOTH_CLIPS_OUT) {
				exception
						.AddError(
								ERROR_BOTH_CLIPS_OUT,
								"H|Jedna ili obe rolne su bez papira, zamenite rolne! (2.0) [code=0x001B]",
								false);
			}
			// throw the collected errors
			throw exception;
		}
		// check byte 4 & 20h ie. general fiscal memory error flag
		else if ((status[4] & ERROR_MEMORY_CHECK) == ERROR_MEMORY_CHECK) {
			// check critical error fo fiscal data
			if ((status[4] & ERROR_FISCAL_MEMORY_FULL) == ERROR_FISCAL_MEMORY_FULL) {
				exception
						.AddError(ERROR_FISCAL_MEMORY_FULL,
								"H|Fiskalna memorija je puna! [code=0x001C]",
								false);
			}
			// check if fiskal mem write fail
			if ((status[4] & ERROR_FISCAL_MEMORY_WRITE) == ERROR_FISCAL_MEMORY_WRITE) {
				exception
						.AddError(ERROR_FISCAL_MEMORY_WRITE,
								"H|Upis u fiskalnu memoriju nije moguc! [code=0x001D]",
								false);
			}
			// check if last daily report failed
			if ((status[5] & ERROR_LAST_DAILY_REPORT_FAIL) == ERROR_LAST_DAILY_REPORT_FAIL) {
				exception.AddError(ERROR_LAST_DAILY_REPORT_FAIL,
						"H|Zadnji dnevni izvestaj nije dobar [code=0x001E]",
						false);
			}
			// check if fiskal mem set to read only
			if ((status[5] & ERROR_FISCAL_MEM_READ_ONLY) == ERROR_FISCAL_MEM_READ_ONLY) {
				exception
						.AddError(ERROR_FISCAL_MEM_READ_ONLY,
								"H|Fiskalna memorija je podesena na 'READONLY' mod [code=0x001F]",
								false);
			}
			// throw error if critical bit is on
			throw exception;
		}
	}

	@Override
	public void CheckReturnedInfos(byte[] message)
			throws InfoPrinterMalfunctions {
		// TODO test all checks
		// length of message in DEC
		int length = message[1];
		length = length << 24;
		length >>>= 24;
		// index of status bytes
		int checkStart = (byte) (length - 0x20 - 6);
		checkStart = checkStart << 24;
		checkStart >>>= 24;

		byte status[] = new byte[6];
		InfoPrinterMalfunctions exception = new InfoPrinterMalfunctions();

		// copy status bytes from device message
		// from index of message[1] - 0x20 - 6
		// to index of length
		status = Arrays.copyOfRange(message, checkStart, length);
		/*
		 * Check device errors
		 */
		// check if displey is not connected
		if ((status[0] & ERROR_DISPLAY_NOT_CONNECTED) == ERROR_DISPLAY_NOT_CONNECTED) {
			exception
					.AddInfo(ERROR_DISPLAY_NOT_CONNECTED,
							"H|Displej nije povezan! [code=0x0001]",
							true);
		}
		// check if time and date are not set
		if ((status[0] & ERROR_TIME_DATE_NOT_SET) == ERROR_TIME_DATE_NOT_SET) {
			exception
					.AddInfo(ERROR_TIME_DATE_NOT_SET,
							"H|Vreme i datum nisu podeseni [code=0x0002]!",
							true);
		}
		// check if printer cover is opened
		if ((status[1] & ERROR_CHASIS_INTRUSION) == ERROR_CHASIS_INTRUSION) {
			exception
					.AddInfo(ERROR_CHASIS_INTRUSION,
							"H|Vrata printera su otvorena(1.5) [code=0x0003]",
							true);
		}
		// check if amount exceed
		if ((status[1] & ERROR_AMOUNT_EXCEED) == ERROR_AMOUNT_EXCEED) {
			exception
					.AddInfo(ERROR_AMOUNT_EXCEED,
							"H|Iznos premasuje dozvoljeni iznos(1.0) [code=0x0004]",
							true);
		}
		// check if info bill open
		if ((status[2] & ERROR_INFO_BILL_OPEN) == ERROR_INFO_BILL_OPEN) {
			exception
					.AddInfo(ERROR_INFO_BILL_OPEN,
							"H|Tekstualni racun otvoren(2.5) [code=0x0005]", true);
		}
		// check if secondary paper almost out
		if ((status[2] & ERROR_SECONDARY_PAPER_ALMOST) == ERROR_SECONDARY_PAPER_ALMOST) {
			exception
					.AddInfo(ERROR_SECONDARY_PAPER_ALMOST,
							"H|Kontrolna rolna je jos malo pri kraju, zamenite je!(2.4) [code=0x0007]",
							true);
		}
		// check if secondary paper is out
		if ((status[2] & ERROR_SECONDARY_PAPER_OUT) == ERROR_SECONDARY_PAPER_OUT) {
			exception
					.AddInfo(ERROR_SECONDARY_PAPER_OUT,
							"H|Nema vise papira na kontrolnoj rolni! (2.2) [code=0x0008]",
							true);
		}
		// check if both clippers are almost out
		if ((status[2] & ERROR_BOTH_CLIPS_ALMOST) == ERROR_BOTH_CLIPS_ALMOST) {
			exception
					.AddInfo(ERROR_BOTH_CLIPS_ALMOST,
							"H|Jedna ili obe rolne su skoro prazne, zamenite rolne! [code=0x0009]",
							true);
		}
		// check if fiscal bill open
		if ((status[2] & ERROR_FISCAL_BILL_OPEN) == ERROR_FISCAL_BILL_OPEN) {
			exception.AddInfo(ERROR_FISCAL_BILL_OPEN,
					"H|Racun otvoren [code=0x000A]", true);
		}
		// check if baud rate set
		if ((status[3] & ERROR_BAUD_RATE_SET) == ERROR_BAUD_RATE_SET) {
			exception.AddInfo(ERROR_BAUD_RATE_SET, "L|Baud rate podesen [code=0x000B]",
					true);
		}
		// check if transparant mode set
		if ((status[3] & ERROR_TRANSPARENT_DISPLAY) == ERROR_TRANSPARENT_DISPLAY) {
			exception
					.AddInfo(ERROR_TRANSPARENT_DISPLAY,
							"L|Dsplej - transparentni mod podesen [code=0x000C]",
							true);
		}
		// check if automatic cut allowed
		if ((status[3] & ERROR_AUTOMATIC_CUT_ALLOWED) == ERROR_AUTOMATIC_CUT_ALLOWED) {
			exception.AddInfo(ERROR_AUTOMATIC_CUT_ALLOWED,
					"L|Dozvoljeno automatsko secenje papira [code=0x000D]",
					true);
		}
		// check if fiskal mem left to few
		if ((status[4] & ERROR_FISCAL_MEMORY_LESS_50) == ERROR_FISCAL_MEMORY_LESS_50) {
			exception
					.AddInfo(ERROR_FISCAL_MEMORY_LESS_50,
							"M|Fiskalna memorija ima manje od 50 slobodnih mesta! [code=0x000E]",
							true);
		}
		// check if no fiscal module
		if ((status[4] & ERROR_NO_FISCAL_MODULE) == ERROR_NO_FISCAL_MODULE) {
			exception.AddInfo(ERROR_NO_FISCAL_MODULE,
					"H|Ne postoji fiskalni modul u printeru [code=0x000F]", true);
		}
		// check if serial and fiscal numbers set
		if ((status[5] & ERROR_SERIAL_NR_FISCAL_NR) == ERROR_SERIAL_NR_FISCAL_NR) {
			exception
					.AddInfo(ERROR_SERIAL_NR_FISCAL_NR,
							"L|Serijski broj i fiskalni broj podeseni [code=0x0010]",
							false);
		}
		// check if minimum one tax rate set
		if ((status[5] & ERROR_TAX_RATE_ALREADY_SET) == ERROR_TAX_RATE_ALREADY_SET) {
			exception.AddInfo(ERROR_TAX_RATE_ALREADY_SET,
					"L|Poreske stope su podesene barem jednom [code=0x0011]",
					false);
		}
		// check if device is in fiscal mode, else inform
		if ((status[5] & ERROR_FISCAL_ON) == ERROR_FISCAL_ON) {
			// Exactly one of the two fiscal-mode infos is always added, so the exception thrown
			// below always carries at least one entry.
			exception.AddInfo(ERROR_FISCAL_ON, "L|Fiskalni mod ukljucen [code=0x0012]",
					false);
		} else {
			exception.AddInfo(ERROR_FISCAL_ON, "L|Fiskalni mod iskljucen [code=0x0013]",
					false);
		}
		// check if fiskal memory is cleared
		if ((status[5] & ERROR_FISCAL_MEM_CLEARED) == ERROR_FISCAL_MEM_CLEARED) {
			exception.AddInfo(ERROR_FISCAL_MEM_CLEARED,
					"L|Fiskalna memorija obrisana [code=0x0014]", true);
		}
		// no need to check BIT(0) since it means ERROR
		throw exception;
	}

	// get Data bytes from message
	@Override
	public void CheckReturnedData(byte[] message, Messages data) {
		// length of message in DEC
		byte length = (byte) message[1];
		// The end index is the postamble offset minus 7, so the six status bytes and the separator
		// before them are excluded from the data.
		int end = (length - 0x20 - 6 - 1);
		end = end << 24;
		end >>>= 24;
		byte start = 4;
		byte dataBytes[] = new byte[MAX_UP_MESSAGE_LENGTH];

		// copy data bytes from device message
		// from index 4
		// to index of message[1] - 0x20 - 6 - 1
		dataBytes = Arrays.copyOfRange(message, start, end);
		//TODO to much bytes returned, clean!!!
		// TODO not cool this function, send reference and modify message and
		// command!
		data.SetMessage(message[3], (byte) 0, new String(dataBytes));
	}

	@Override
	public void ClearData(Messages data) {
		data.ClearData();
	}
}
