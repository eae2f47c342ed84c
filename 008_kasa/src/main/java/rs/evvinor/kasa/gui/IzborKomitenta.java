/*
 * Lets the user choose a customer (Komitent) by code and returns it to the caller. getKomitent
 * clears the static entKomitent field, shows the dialog through the parent, and returns that field
 * afterwards. setEntity fills entKomitent when it receives a Komitent, and it also puts that
 * customer's code and name into the two text fields. The confirm button closes the dialog only
 * when the form validates. Label and button texts that the code does not set come from the
 * application's resource map, matched by component name.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.application.Application;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.sifarnici.gui.PzDialogKomintenti;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.fields.PzFieldIndikator;
import rs.evvinor.swing.fields.PzTextField;
import rs.evvinor.swing.util.PzGradient;

public class IzborKomitenta extends PzDialog {

    private PzPanel mainPanel;
    private PzTextField tfNaziv;
    private PzButton btnPotvrdi;
    private PzFieldIndikator indSifra;
    private PzTextField tfSifraKom;
    private JLabel lblKomitent;

    /**
     * Static and therefore shared by all instances. getKomitent resets it to null, and setEntity
     * fills it.
     */
    private static Komitent entKomitent;

    public IzborKomitenta(PzDialog dialog) {
        super(dialog);

        initGUI();
        paintPanel();
    }

    private void paintPanel() {
        mainPanel.setPaintGradient(true);
        if (getSession().getParameter("gradient") != null) {
            mainPanel.setGradient((PzGradient) getSession().getParameter("gradient"));
        } else {
            mainPanel.setGradient(PzGradient.DEFAULT_GRADIENT);
        }
    }

    private void initGUI() {
        try {
            setTitle("Izbog komitenta");
            BorderLayout bLayout = new BorderLayout();
            // On a JDialog, setLayout is forwarded to the content pane, which the main panel is
            // added to next.
            setLayout(bLayout);

            {
                mainPanel = new PzPanel();
                GridBagLayout mainPanelLayout = new GridBagLayout();

                getContentPane().add(mainPanel, BorderLayout.CENTER);
                // Row 0 is a 7-pixel top spacer. Only row 2 and columns 2 and 3 take extra space.
                mainPanelLayout.rowWeights = new double[]{0.0, 0.0, 0.1};
                mainPanelLayout.rowHeights = new int[]{7, 7, 7};
                mainPanelLayout.columnWeights = new double[]{0.0, 0.0, 0.1, 0.1};
                mainPanelLayout.columnWidths = new int[]{90, 130, 7, 7};
                mainPanel.setLayout(mainPanelLayout);
                {
                    lblKomitent = new JLabel();
                    mainPanel.add(lblKomitent, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0,
                            0), 0, 0));
                    lblKomitent.setName("lblKomitent");
                }
                {
                    tfSifraKom = new PzTextField();
                    mainPanel.add(tfSifraKom, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                            0), 0, 0));
                    // Links the code field to the Komitent entity and to the PzDialogKomintenti
                    // dialog.
                    tfSifraKom.setFKField(Komitent.class, PzDialogKomintenti.class, true, null);

                }
                {
                    tfNaziv = new PzTextField();
                    mainPanel.add(tfNaziv, new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 20, 0,
                            10), 0, 0));
                }
                {
                    // Shares cell (2,1) with tfNaziv and is anchored to the west, so it sits
                    // inside the 20-pixel left inset kept clear by tfNaziv.
                    indSifra = new PzFieldIndikator();
                    mainPanel.add(indSifra, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0,
                            0), 0, 0));
                }
                {
                    btnPotvrdi = new PzButton();
                    mainPanel.add(btnPotvrdi, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 0,
                            0, 0), 0, 0));
                    btnPotvrdi.setText("Potvrdi");
                    // Under GridBagLayout, these bounds are replaced whenever the panel is laid
                    // out.
                    btnPotvrdi.setBounds(195, 12, 130, 30);
                    btnPotvrdi.setFont(new java.awt.Font("Tahoma", Font.BOLD, 12));
                    // The icon path is resolved by the class loader from the root of the
                    // classpath.
                    btnPotvrdi.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
                    btnPotvrdi.setActionCommand("potvrdi");
                    btnPotvrdi.addActionListener(this);
                }
            }

            // Links the indicator to the code field.
            tfSifraKom.setStateIndikator(indSifra);
            pack();
            this.setResizable(false);
            this.setSize(527, 126);
            // Sets values from the resource map on components by their names. This is how
            // lblKomitent, which the code leaves blank, gets its text.
            Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Validation runs before the action command is checked, so an invalid form keeps the
        // dialog open whatever was pressed.
        if (!mainPanel.validateForm(true)) {
            return;
        }
        // The cast relies on the source being a PzButton, and btnPotvrdi is the only component
        // that registers this listener.
        PzButton button = (PzButton) e.getSource();
        String actionCommand = button.getActionCommand();
        if (actionCommand.equals("potvrdi")) {
            this.dispose();
        }

    }

    /**
     * Ignores anything that is not a Komitent. For a customer, it stores the entity as the result
     * and copies its code and name into the fields.
     */
    public void setEntity(PzEntity entity, java.awt.Component component) {
        if (entity instanceof Komitent) {

            // getting entity upon selected cell
            entKomitent = (Komitent) entity;
            // assigning entity values to correspondent fields
            if (entKomitent != null) {
                tfSifraKom.setVal(entKomitent.getSfrKomitent());
                tfNaziv.setVal(entKomitent.getNaziv());
            }
        }

    }

    /**
     * Clears the result first, so closing the dialog without a choice returns null instead of an
     * earlier customer.
     */
    public static Komitent getKomitent(PzDialog parent) {
        entKomitent = null;
        parent.showDialog(IzborKomitenta.class);
        return entKomitent;
    }
}
