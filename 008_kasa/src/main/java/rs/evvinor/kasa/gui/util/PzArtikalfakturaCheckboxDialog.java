/*
 * Shows a modal dialog that lists invoice line items (Artikalfaktura) in a table. It checks every
 * line not yet marked STAMPANO and keeps a running total of quantity times price for the checked
 * lines. A static showDialog builds the dialog, whose constructor first lays out the panels in
 * initGUI and then builds the table in instantiateTable, which needs those panels. Pressing OK
 * runs akcija, which copies the selection into two static fields and disposes the dialog;
 * showDialog, blocked on the modal setVisible, then reads and clears those fields. Rows carrying a
 * STAMPANO parameter are greyed out, read-only and left unchecked.
 */
package rs.evvinor.kasa.gui.util;

import com.cloudgarden.layout.AnchorConstraint;
import com.cloudgarden.layout.AnchorLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.eclipse.persistence.queries.ScrollableCursor;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationActionMap;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzManageableTable;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzPanelHeader;
import rs.evvinor.swing.PzScrollableTableEntity;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.data.models.PzTableModel;
import rs.evvinor.swing.event.PzTableCheckboxListener;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.renderers.PzTableCellRenderer;

public class PzArtikalfakturaCheckboxDialog extends PzDialog {

    private static final long serialVersionUID = 726551917242014098L;
    private JScrollPane scp;
    private PzDoubleField dblUkupno;
    private JLabel lblUkupno;
    private JPanel pnlTotal;
    private PzButton btnOK;
    private PzPanel pnlContent;
    private PzPanelHeader header;
    /**
     * Either a List of entities or a ScrollableCursor; instantiateTable picks the table type from
     * it, and builds no table when it is null.
     */
    private Object source;
    private PzManageableTable table;
    private Class<?> entityClass;
    /**
     * Only compared with -1: any other value turns the checkbox column on, and that column is then
     * placed at index 0.
     */
    private int checkBoxColumn;
    private PzEntityFilter filter;
   
    /**
     * Static so that the static showDialog methods can read what akcija stored once the modal
     * dialog has closed; all instances share these two fields.
     */
    private static PzEntity selectedEntity;
    private static java.util.List<PzEntity> selectedEntities;
    
    /**
     * Opens the dialog over an empty frame; with this constructor source stays null, so no table
     * is built.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                PzArtikalfakturaCheckboxDialog inst = new PzArtikalfakturaCheckboxDialog(frame);
                inst.setVisible(true);
            }
        });
    }

    public PzArtikalfakturaCheckboxDialog(JFrame frame) {
        super(frame);
        initGUI();
    }

    public PzArtikalfakturaCheckboxDialog(PzDialog parent, Object source, Class<?> type, int checkBoxColumn, PzEntityFilter filter) {
        super(parent);
        // The id set here is replaced by showDialog before restoreSize is called.
        this.setId(parent.getClass().getName() + this.getClass().getName());
        this.source = source;
        this.entityClass = type;
        this.filter = filter;
        initGUI();
        // initGUI must run before instantiateTable, because instantiateTable adds the total field
        // to pnlTotal and the scroll pane to pnlContent.
        this.checkBoxColumn = checkBoxColumn;
        instantiateTable();
    }

    private void initGUI() {
        try {
            pnlContent = new PzPanel();
            AnchorLayout pnlContentLayout = new AnchorLayout();
            pnlContent.setLayout(pnlContentLayout);
            getContentPane().add(pnlContent, BorderLayout.CENTER);

            pnlTotal = new JPanel();
            FlowLayout pnlTotalLayout = new FlowLayout();
            pnlTotalLayout.setAlignment(FlowLayout.LEFT);
            pnlTotal.setLayout(pnlTotalLayout);
            pnlContent.add(pnlTotal, new AnchorConstraint(835, 743, 965, 16, 1, 1, 1, 1));
            pnlTotal.setPreferredSize(new java.awt.Dimension(563, 44));
            lblUkupno = new JLabel("Ukupno:");
            pnlTotal.add(lblUkupno);

            btnOK = new PzButton();
            pnlContent.add(btnOK, new AnchorConstraint(842, 11, 11, 812, 0, 2, 2, 0));
            btnOK.setPreferredSize(new java.awt.Dimension(135, 39));
            btnOK.setName("btnOK");
            // Binds the button to the @Action method akcija through the application action map.
            btnOK.setAction(getAppActionMap().get("akcija"));
            header = new PzPanelHeader();
            header.setName("header");
            getContentPane().add(header, BorderLayout.NORTH);
            this.setSize(782, 416);
            // Fills the named components (btnOK, header) with values from this class's resource
            // map, matched by component name.
            Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void instantiateTable() {
        if (source == null) {
            return;
        }
        if (source instanceof List) {
            table = new PzTable();
            table.setFilter(filter);
            table.setId(entityClass.getName());
            table.setModel(new PzTableModel() {
                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex) {
                    Artikalfaktura af = (Artikalfaktura)getEntity(rowIndex);
                    // ako je vec stampan, ne dozvoljava promenu
                    if (af.getArtikalfakturaparameter("STAMPANO") == null)
                        return true;
                    else
                        return false;
                }
                
                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                    Artikalfaktura af = (Artikalfaktura)getEntity(rowIndex);
                    // Each time row 0 is read while it is marked STAMPANO, its entry in the
                    // model's selected vector is forced to false, which unchecks it even if it was
                    // set earlier.
                    if (rowIndex == 0) {
                        // prvi red se odcekira ako je vec stampan
                        if (af.getArtikalfakturaparameter("STAMPANO") != null)
                            selected.setElementAt(false, rowIndex);
                    }
                    return super.getValueAt(rowIndex, columnIndex);
                }
            });
            ((PzTable)table).setData((List) source, entityClass);
            // Recomputes the total from scratch on every checkbox change: for checked lines with
            // quantity 2 at 150.0 and quantity 1 at 40.0, the field shows 340.0.
            table.addCheckboxListener(new PzTableCheckboxListener() {
                public void valueChanged(int rowIndex, PzEntity entity, boolean newValue) {
                    double iznos = 0;
                    for (Artikalfaktura af : (java.util.List<Artikalfaktura>) table.getCheckedEntities()) {
                        iznos += af.getKolicina() * af.getCena();
                    }
                    dblUkupno.setVal(iznos);
                }
            });
            table.setSortable(false);
            // Created before the rows are checked further down, because checking fires the
            // listener that writes to this field.
            dblUkupno = (PzDoubleField) ((PzTable) table).createExpresionField("$4$");
            dblUkupno.setColumns(15);
           
            pnlTotal.add(dblUkupno);
            table.setDefaultRenderer(Object.class, new PzTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    // Greys out every cell of a STAMPANO row; the renderer component is reused
                    // across cells, so enabled must be reset for the other rows.
                    Artikalfaktura af = (Artikalfaktura)((PzTable)table).getEntity(row);
                    Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    if (af.getArtikalfakturaparameter("STAMPANO") != null) {
                        renderer.setEnabled(false);
                    } else {
                        renderer.setEnabled(true);
                    }
                    return renderer;
                }
            });
        } else if (source instanceof ScrollableCursor) {
            // A cursor-backed table gets no total field, no checkbox listener and no STAMPANO
            // rendering; only its filter and data are set.
            table = new PzScrollableTableEntity((Class) entityClass);
            table.setFilter(filter);
            ((PzScrollableTableEntity) table).read((ScrollableCursor) source);
        }
        if (checkBoxColumn != -1) {
            table.setCheckboxColumn(0);
        }
        // Selects the first row, then checks each row that maps to a view index and is not
        // STAMPANO; in both branches every entity is cast to Artikalfaktura here.
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
            for (int i = 0; i < table.getRowCount(); i++) {
                if (table.convertRowIndexToView(i) != -1) {
                    // ako je STAMPANO, onda ne selektuj red
                    if (((Artikalfaktura)table.getEntity(i)).getArtikalfakturaparameter("STAMPANO") == null) {
                        table.setRowChecked(i, true);
                    }
                }
            }
        }
        scp = new JScrollPane();
        scp.setViewportView(table);
        scp.setPreferredSize(new Dimension(750, 240));
        pnlContent.add(scp, new AnchorConstraint(12, 12, 62, 12, 2, 2, 2, 2));
    }

    /**
     * Single-selection variant: it passes -1, so no checkbox column is set, and it returns the row
     * that akcija recorded as selected, or null if akcija did not run since the fields were last
     * cleared.
     */
    public static PzEntity showDialog(PzDialog parent, Class<?> type, java.util.List<?> list, String title, String text, PzEntityFilter filter) {
        PzArtikalfakturaCheckboxDialog dlg = new PzArtikalfakturaCheckboxDialog(parent, list, type, -1, filter);
        dlg.setHeaderTitle(title, text);
        dlg.setModal(true);
        dlg.setLocationRelativeTo(parent);
        dlg.setId(type.getName());
        dlg.restoreSize();
        // Blocks here until the modal dialog is disposed.
        dlg.setVisible(true);
        PzEntity selectedEntity = PzArtikalfakturaCheckboxDialog.selectedEntity;
        // Both static results are cleared so that a later call cannot return stale values.
        PzArtikalfakturaCheckboxDialog.selectedEntity = null;
        selectedEntities = null;
        return selectedEntity;
    }

    public static java.util.List<PzEntity> showDialog(PzDialog parent, Class<?> type, java.util.List<?> list, String title, String text, int checkBoxColumn, PzEntityFilter filter) {
        PzArtikalfakturaCheckboxDialog dlg = new PzArtikalfakturaCheckboxDialog(parent, list, type, checkBoxColumn, filter);
        dlg.setHeaderTitle(title, text);
        dlg.setModal(true);
        dlg.setLocationRelativeTo(parent);
        // The _checkbox suffix keeps this variant's id distinct from the one set by the
        // single-selection showDialog.
        dlg.setId(type.getName() + "_checkbox");
        dlg.restoreSize();
        dlg.setVisible(true);
        List<PzEntity> selectedEntities = PzArtikalfakturaCheckboxDialog.selectedEntities;
        selectedEntity = null;
        PzArtikalfakturaCheckboxDialog.selectedEntities = null;
        // Returns the checked rows that akcija stored, or null if the dialog closed without it.
        return selectedEntities;
    }

    public void actionPerformed(ActionEvent e) {
    }

    @Action
    public void akcija() {
        selectedEntity = table.getSelectedEntity();
        selectedEntities = (List<PzEntity>) table.getCheckedEntities();
        dispose();
    }

    private ApplicationActionMap getAppActionMap() {
        return org.jdesktop.application.Application.getInstance().getContext().getActionMap(this);
    }

    private void setHeaderTitle(String title, String subtitle) {
        header.setTitle(title);
        header.setText(subtitle);
    }

}
