package rs.evvinor.kasa.utility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXMonthView;

/**
 * Date picker whose value keeps a time of day. The time is typed with the date in the field
 * (formats given by setFormats), or, after setTimeFormat, set in a time spinner under the
 * calendar and joined to the day picked there.
 */
public class DateTimePicker extends JXDatePicker {

	private static final long serialVersionUID = 1L;

	private JSpinner timeSpinner;

	public DateTimePicker() {
		super();
		getMonthView().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only a committed pick joins the time. Without setTimeFormat there is no spinner,
				// and the time typed in the field is kept.
				if (timeSpinner != null && JXMonthView.COMMIT_KEY.equals(e.getActionCommand())) {
					// the picker takes the picked day first; the spinner's time is joined after it
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							joinTime();
						}
					});
				}
			}
		});
	}

	/**
	 * Each call makes a new spinner, starting at the current time, and replaces the link panel.
	 */
	public void setTimeFormat(SimpleDateFormat timeFormat) {
		timeSpinner = new JSpinner(new SpinnerDateModel());
		timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, timeFormat.toPattern()));
		JPanel panel = new JPanel();
		panel.add(new JLabel("Vreme:"));
		panel.add(timeSpinner);
		setLinkPanel(panel);
	}

	private void joinTime() {
		Date day = getDate();
		// No day picked: nothing to join the time to.
		if (day == null) {
			return;
		}
		// Both calendars use the default time zone, so the spinner's hour is taken as shown.
		Calendar time = Calendar.getInstance();
		time.setTime((Date) timeSpinner.getValue());
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		c.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, time.get(Calendar.SECOND));
		// Milliseconds are cleared. Example: day 05.02.2001 with spinner 14:30:15.750 gives
		// 05.02.2001 14:30:15.000.
		c.set(Calendar.MILLISECOND, 0);
		setDate(c.getTime());
	}
}
