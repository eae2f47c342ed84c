/*
 * Shows a small dialog for picking a business partner (`Komitent`) by code and returns the chosen
 * entity. The code field is set up as a foreign-key field tied to the `PzDialogKomintenti` lookup,
 * with an indicator beside it. When `setEntity` receives a `Komitent`, the entity goes into the
 * static `entKomitent` and its code and name fill the fields. "Potvrdi" closes the dialog only if
 * the form validates, and `getKomitent` clears the static, opens the dialog through the parent and
 * returns what is stored.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Component;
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

public class IzborKomitenta extends PzDialog{
	private PzPanel mainPanel;
	private PzTextField tfNaziv;
	private PzButton btnPotvrdi;
	private PzFieldIndikator indSifra;
	private PzTextField tfSifraKom;
	private JLabel lblKomitent;
	/**
	 * Static so the static `getKomitent` can read the choice made in the dialog instance that
	 * `showDialog` creates.
	 */
	private static Komitent entKomitent;
	
	public IzborKomitenta(PzDialog parent) {
		super(parent);
		initGUI();
		paintPanel();
	}
	
	private void paintPanel() {
		mainPanel.setPaintGradient(true);
		if (getSession().getParameter("gradient") != null)
		mainPanel.setGradient((PzGradient) getSession().getParameter("gradient"));
		else
		mainPanel.setGradient(PzGradient.DEFAULT_GRADIENT);
	}

	private void initGUI() {
		try {
			this.setTitle("Izbog komitenta");
			BorderLayout bLayout = new BorderLayout();
			this.setLayout(bLayout);
			
			mainPanel = new PzPanel();
			GridBagLayout mainPanelLayout = new GridBagLayout();
			getContentPane().add(mainPanel, BorderLayout.CENTER);
			mainPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.1};
			mainPanelLayout.rowHeights = new int[] {7, 7, 7};
			mainPanelLayout.columnWeights = new double[] {0.0, 0.0, 0.1, 0.1};
			mainPanelLayout.columnWidths = new int[] {90, 130, 7, 7};
			mainPanel.setLayout(mainPanelLayout);
			{
				lblKomitent = new JLabel();
				mainPanel.add(lblKomitent, new GridBagConstraints(0, 1, 1, 1, 0.0, 
						0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
						new Insets(0,10,0,0), 0, 0));
				// The component name is the key that the resource map injection at the end of
				// `initGUI` uses, which is how this label, created empty, gets its text.
				lblKomitent.setName("lblKomitent");
			}
			{
				tfSifraKom = new PzTextField();
				mainPanel.add(tfSifraKom, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				tfSifraKom.setFKField(Komitent.class, PzDialogKomintenti.class, true, null);
			}
			{
				tfNaziv = new PzTextField();
				tfNaziv.setFocusable(false);
				tfNaziv.setEditable(false);
				mainPanel.add(tfNaziv, new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
						new Insets(0, 20, 0, 10), 0, 0));
			}
			{
				indSifra = new PzFieldIndikator();
				// Shares column 2 with the name field, which leaves a 20-pixel left inset so this
				// indicator, anchored WEST, sits in that gap.
				mainPanel.add(indSifra, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
			}
			{
				btnPotvrdi = new PzButton();
				mainPanel.add(btnPotvrdi, new GridBagConstraints(1, 2, 1, 1,
						0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
				btnPotvrdi.setText("Potvrdi");
				btnPotvrdi.setBounds(195, 12, 130, 30);
				btnPotvrdi.setFont(new java.awt.Font("Tahoma",1,12));
				btnPotvrdi.setIcon(new ImageIcon(getClass().getClassLoader().
						getResource("rs/evvinor/kasa/resource/img/check.png")));
				btnPotvrdi.setActionCommand("potvrdi");
				// The dialog itself handles the button through `actionPerformed`, which tells
				// actions apart by the "potvrdi" command set above.
				btnPotvrdi.addActionListener(this);
			}
			tfSifraKom.setStateIndikator(indSifra);
			pack();
			this.setResizable(false);
			this.setSize(527, 126);
			
			// Sets properties of components found by name from the resource bundle of this class;
			// it has to run after all components are added.
			Application.getInstance().getContext()
	        	.getResourceMap(getClass()).injectComponents(getContentPane());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The form is validated before anything else, so an invalid entry keeps the dialog open.
		if (!mainPanel.validateForm(true)) {
            return;
        }

	    // The cast holds because `btnPotvrdi` is the only component registered with this listener
	    // here.
	    PzButton button = (PzButton) e.getSource();
	    String actionCommand = button.getActionCommand();

	    if (actionCommand.equals("potvrdi")) {
	    	dispose();
	    }
	}
	
	public void setEntity(PzEntity entity, Component src) {
		// Entities of other types are ignored and leave `entKomitent` unchanged.
		if(entity instanceof Komitent){
			entKomitent = (Komitent)entity;
			if(entKomitent != null){
				tfSifraKom.setVal(entKomitent.getSfrKomitent());
				tfNaziv.setVal(entKomitent.getNaziv());
			}
		}
	}
	
	public static Komitent getKomitent(PzDialog parent){
		// Cleared first, so a choice left over from an earlier call is not returned and null means
		// nothing was picked.
		entKomitent = null;
		parent.showDialog(IzborKomitenta.class);
		return entKomitent;
	}
}
