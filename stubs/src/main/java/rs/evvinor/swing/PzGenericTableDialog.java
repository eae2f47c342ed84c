/* Stand-in for the host program's rs.evvinor.swing.PzGenericTableDialog (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;

/** Modal pick list over a list of entities; every row starts checked. */
public class PzGenericTableDialog extends PzDialog {
	private static final long serialVersionUID = 1L;
	private final PzTable table = new PzTable();
	private List<PzEntity> result;

	private PzGenericTableDialog(PzDialog parent, Class<?> type, List<?> list, String title, String text, int checkBoxColumn, PzEntityFilter filter) {
		super(parent);
		setTitle(title);
		PzPanelHeader header = new PzPanelHeader();
		header.setTitle(title);
		header.setText(text);
		getContentPane().add(header, BorderLayout.NORTH);
		table.setFilter(filter);
		table.setData(list, type);
		table.setCheckboxColumn(checkBoxColumn, KeyStroke.getKeyStroke("SPACE"), null, null, null);
		table.checkAll();
		if (table.getRowCount() > 0) {
			table.setRowSelectionInterval(0, 0);
		}
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		PzButton ok = new PzButton("OK");
		ok.addActionListener(this);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setId(type.getName() + "_generic");
		setSize(700, 400);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
		result = table.getCheckedEntities();
		dispose();
	}

	/** The checked entities, or null when the dialog was closed without OK. */
	public static List<PzEntity> showDialog(PzDialog parent, Class<?> type, List<?> list, String title, String text, int checkBoxColumn, PzEntityFilter filter) {
		PzGenericTableDialog dlg = new PzGenericTableDialog(parent, type, list, title, text, checkBoxColumn, filter);
		dlg.setModal(true);
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
		return dlg.result;
	}
}
