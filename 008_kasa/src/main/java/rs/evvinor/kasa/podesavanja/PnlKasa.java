/*
 * Settings tab that lets the user choose how the till applies discounts, per line item or on the
 * whole receipt, and maps that choice to the KASA_POPUST parameter. The constructor builds the
 * radio group and then loads the stored value, which overrides the UKUPNO default set during
 * layout. getParameters turns the current choice back into a parameter for saving.
 */
package rs.evvinor.kasa.podesavanja;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Parameter;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzPanelInt;
import rs.evvinor.swing.PzRadioGroup;

public class PnlKasa extends PzPanel implements PzPanelInt {

    public static final String POJEDINACNO = "Po stavci";
    public static final String UKUPNO = "Na ukupan iznos računa";
    private PzRadioGroup<String> panelRBs1;

    public PnlKasa() {
        initGUI();
        loadParamaters(PzEntityManager.getEm());
    }

    private void initGUI() {
        try {
            // With a null layout, the GridBagConstraints passed to add are ignored; the radio
            // group is placed by setBounds.
            setLayout(null);
            setPaintGradient(true);
            setGradient(Color.LIGHT_GRAY, Color.WHITE, GRADIENT_SOUTH_NORTH);
            setPreferredSize(new Dimension(626, 347));
           
            panelRBs1 = new PzRadioGroup<String>(new String[]{UKUPNO, POJEDINACNO});
            BoxLayout panelRBsLayout = new BoxLayout(panelRBs1, BoxLayout.Y_AXIS);
            panelRBs1.setLayout(panelRBsLayout);
            add(panelRBs1, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panelRBs1.setBorder(BorderFactory.createTitledBorder("Način davanja popusta"));
            panelRBs1.setSelectedValue(UKUPNO);
            panelRBs1.setBounds(156, 10, 175, 75);
            panelRBs1.setOpaque(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns exactly one parameter: KASA_POPUST set to racun for the whole-receipt choice,
     * and stavka otherwise.
     */
    public List<Parameter> getParameters() {
        List<Parameter> parametri = new ArrayList<Parameter>();
        Parameter p = new Parameter();
        if (panelRBs1.getSelectedValue().equals(UKUPNO)) {
            p.setName("KASA_POPUST");
            p.setValue("racun");
        } else {
            p.setName("KASA_POPUST");
            p.setValue("stavka");
        }
        parametri.add(p);
        return parametri;
    }

    public  void loadParamaters(EntityManager em) {
        // When no value is stored, stavka is the default, so the per-item choice is selected; any
        // stored value other than stavka, compared ignoring case (racun, for example), selects the
        // whole-receipt choice.
        if (PzParameter.getParameterValue("KASA_POPUST", "stavka", em).equalsIgnoreCase("stavka")) {
            panelRBs1.setSelectedValue(POJEDINACNO);
        } else {
            panelRBs1.setSelectedValue(UKUPNO);
        }
    }

    public String getTabName() {
        return "Kasa";
    }

}
