/* Stand-in for the host program's code-list pickers (rs.evvinor.sifarnici.gui; the host ERP is not part of this repository). */
package rs.evvinor.sifarnici.gui;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;
import rs.evvinor.swing.PzDialog;

/**
 * A modal pick list over entities: columns from a filter, a search field narrowing the rows,
 * Enter, a double click or "Izaberi" picks the selected row, Escape closes without a pick.
 */
public class PzSifarnikDialog extends PzDialog {
	private static final long serialVersionUID = 1L;
	private final JTable table = new JTable();
	private final JTextField pretraga = new JTextField();
	private List<? extends PzEntity> lista;
	private PzEntity izabran;

	protected PzSifarnikDialog(PzDialog parent, String naslov) {
		super(parent);
		setTitle(naslov);
		setModal(true);
		JPanel dno = new JPanel();
		JButton izaberi = new JButton("Izaberi");
		izaberi.addActionListener(e -> izaberi());
		dno.add(izaberi);
		getContentPane().add(pretraga, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(dno, BorderLayout.SOUTH);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					izaberi();
			}
		});
		akcija(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), this::izaberi);
		akcija(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), this::dispose);
		setSize(700, 450);
	}

	private void akcija(KeyStroke k, Runnable r) {
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k, k.toString());
		getRootPane().getActionMap().put(k.toString(), new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				r.run();
			}
		});
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(k, k.toString());
		table.getActionMap().put(k.toString(), getRootPane().getActionMap().get(k.toString()));
	}

	/** Fills the list with the entities, the filter giving the columns. */
	protected void setLista(List<? extends PzEntity> lista, PzEntityFilter filter) {
		this.lista = lista;
		table.setModel(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() { return lista.size(); }

			@Override
			public int getColumnCount() { return filter.getColumnNames().length; }

			@Override
			public String getColumnName(int c) { return filter.getColumnNames()[c]; }

			@Override
			public Object getValueAt(int r, int c) { return filter.getValues(lista.get(r))[c]; }
		});
		TableRowSorter<AbstractTableModel> sorter = new TableRowSorter<>((AbstractTableModel) table.getModel());
		table.setRowSorter(sorter);
		pretraga.getDocument().addDocumentListener(new DocumentListener() {
			void filtriraj() {
				String t = pretraga.getText().trim();
				sorter.setRowFilter(t.isEmpty() ? null : RowFilter.regexFilter("(?iu)" + java.util.regex.Pattern.quote(t)));
				if (table.getRowCount() > 0)
					table.setRowSelectionInterval(0, 0);
			}

			public void insertUpdate(DocumentEvent e) { filtriraj(); }
			public void removeUpdate(DocumentEvent e) { filtriraj(); }
			public void changedUpdate(DocumentEvent e) { filtriraj(); }
		});
		if (!lista.isEmpty())
			table.setRowSelectionInterval(0, 0);
		setFirstComponentInFocus(pretraga);
	}

	private void izaberi() {
		int r = table.getSelectedRow();
		if (r < 0)
			return;
		izabran = lista.get(table.convertRowIndexToModel(r));
		dispose();
	}

	/** Shows the list and returns the picked entity, or null when closed without a pick. */
	protected PzEntity izaberiEntitet() {
		setLocationRelativeTo(getParent());
		setVisible(true);
		return izabran;
	}

	protected PzEntity getIzabran() {
		return izabran;
	}
}
