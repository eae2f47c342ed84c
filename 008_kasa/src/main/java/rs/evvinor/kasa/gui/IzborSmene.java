/*
 * Asks for a shift number from 1 to 3 and a date for one business unit, and records them for the
 * cash register. getSmena stores the unit in the static rj field, shows the dialog, and takes the
 * shift from the static smena field, which the OK button set. It then resets that field to 0 and,
 * when the shift is not zero, stores it in the session's runtime store under "KASA_SMENA". The OK
 * handler itself stores the chosen date under "KASA_DATUM". The title reads rj while the dialog is
 * built, so the unit must be set first.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.jdesktop.application.Application;

import rs.evvinor.core.PzApplication;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzNumericOnlyTextField;
import rs.evvinor.swing.util.PzGradient;
import rs.evvinor.swing.util.PzSwingUtility;

public class IzborSmene extends PzDialog {

    private static final long serialVersionUID = -4734471008231143192L;
    /**
     * These are the only shift numbers the verifier on nfSmena accepts.
     */
    private static int SMENA_1 = 1;
    private static int SMENA_2 = 2;
    private static int SMENA_3 = 3;
    private PzPanel pnlGlavni;
    private static Radnajedinica rj;
    /**
     * Holds 0 when no choice was made. actionPerformed sets it, and getSmena reads it and resets
     * it.
     */
    private static int smena = 0;
    private PzDateField dfDatum;
    private PzNumericOnlyTextField nfSmena;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private PzButton btnOk;

    /**
     * Unlike the dialog-parent constructor, this one does not call paintPanel, so no gradient is
     * applied.
     */
    public IzborSmene(JFrame frame) {
        super(frame);
        initGUI();
    }

    public IzborSmene(PzDialog dialog) {
        super(dialog);
        initGUI();
        paintPanel();
    }

    private void paintPanel() {
        pnlGlavni.setPaintGradient(true);
        if (getSession().getParameter("gradient") != null) {
            pnlGlavni.setGradient((PzGradient) getSession().getParameter("gradient"));
        } else {
            pnlGlavni.setGradient(PzGradient.DEFAULT_GRADIENT);
        }
    }

    private void initGUI() {
        try {
            {
                // Reads the static rj. If it is null, a NullPointerException stops the build here
                // and the catch below handles it.
                setTitle("Izbor smene maloprodajnog računa iz: " + rj.getPunNaziv());
                {
                    pnlGlavni = new PzPanel();
                    GridBagLayout pnlGlavniLayout = new GridBagLayout();
                    {
                        getContentPane().add(pnlGlavni, BorderLayout.CENTER);
                        // Rows 0 and 3 are fixed spacers. Only row 5 and columns 3 and 4 take
                        // extra space.
                        pnlGlavniLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.1};
                        pnlGlavniLayout.rowHeights = new int[]{40, 25, 24, 7, 25, 20};
                        pnlGlavniLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.1, 0.1};
                        pnlGlavniLayout.columnWidths = new int[]{143, 73, 142, 20, 7};
                        pnlGlavni.setLayout(pnlGlavniLayout);
                        pnlGlavni.setPreferredSize(new java.awt.Dimension(584, 155));
                        {
                            btnOk = new PzButton();
                            pnlGlavni.add(btnOk, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                                    0), 0, 0));
                            btnOk.setPreferredSize(new java.awt.Dimension(80, 30));
                            btnOk.setName("btnOk");
                            // The OK button is handled by this dialog's own actionPerformed.
                            btnOk.addActionListener(this);
                        }
                        {
                            dfDatum = new PzDateField();
                            pnlGlavni.add(dfDatum, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                                    0), 0, 0));
                        }
                        {
                            nfSmena = new PzNumericOnlyTextField();
                            pnlGlavni.add(nfSmena, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
                                    0), 0, 0));
                            // Limits the field to one digit, and the verifier narrows it to 1, 2
                            // or 3. Typing 4, for example, shows the message, and because verify
                            // returns false, focus stays in the field.
                            nfSmena.setMaxLength(1);
                            nfSmena.setInputVerifier(new javax.swing.InputVerifier() {
                                @Override
                                public boolean verify(javax.swing.JComponent component) {
                                    int broj = nfSmena.getIntVal();
                                    if (broj != SMENA_1 && broj != SMENA_2 && broj != SMENA_3) {
                                        PzSwingUtility.showErrorMessage(IzborSmene.this, "Za smenu koristite sledeće brojeve: 1, 2 ili 3 ");
                                        return false;
                                    }
                                    return true;
                                }
                            });
                        }
                        {
                            // jLabel1 and jLabel2 get no text in code; the resource map fills it
                            // in by name.
                            jLabel2 = new JLabel();
                            pnlGlavni.add(jLabel2, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
                                    0), 0, 0));
                            jLabel2.setName("jLabel2");
                        }
                        {
                            jLabel1 = new JLabel();
                            pnlGlavni.add(jLabel1, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
                                    0), 0, 0));
                            jLabel1.setName("jLabel1");
                        }
                    }
                }

            }
            pack();
            this.setSize(560, 185);
            this.setResizable(false);
            // Sets the texts of btnOk and both labels from the resource map, matched by the names
            // given above.
            Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
        } catch (Exception e) {
            PzMysqlExceptionHandler.handle(this, e);
        }
    }

    public static int getSmena(Radnajedinica rj, PzDialog parent) {
        int res = 0;
        setRJ(rj);
        parent.showDialog(IzborSmene.class);
        res = smena;
        // Reset so that a later call whose dialog closes without OK returns 0.
        smena = 0;
        // A result of 0 leaves any earlier "KASA_SMENA" value in the runtime store unchanged.
        if (res != 0) {
            PzApplication.getApplication().getSession().getRuntimeStore().put("KASA_SMENA", res);
        }
        return res;


    }

    public static void setRJ(Radnajedinica radnajedinica) {
        rj = radnajedinica;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The date is stored whenever OK is pressed, before smena is read from the field.
        PzApplication.getApplication().getSession().getRuntimeStore().put("KASA_DATUM", dfDatum.getVal());
        smena = nfSmena.getIntVal();
        dispose();
    }

    /**
     * Returns an instance whose GUI is not initialized, for the GUI builder.
     */
    @SuppressWarnings("unused")
    public static Object getGUIBuilderInstance() {
        // Builds an instance through the constructor below, which creates no components and does
        // not read rj.
        return new IzborSmene(Boolean.FALSE);
    }

    @SuppressWarnings("unused")
    public IzborSmene(Boolean initGUI) {
    }
}
