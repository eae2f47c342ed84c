/*
 * Builds a dialog that pairs each Tarifnagrupa row with one of the tax rates returned by
 * LPFRClient and saves each pairing as a TaxMap entity. initGUI lays out a title, a scrollable
 * vertical panel and an OK button, then calls populateRates. populateRates adds one label and
 * combo box per Tarifnagrupa and preselects the rate whose label matches a stored TaxMap, or else
 * the first rate. Each combo box writes its choice into a shared TaxRateBinding, and the OK
 * listener merges every binding in one transaction. checkRates opens the dialog modally only when
 * ratesExist finds a Tarifnagrupa with no TaxMap.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Tarifnagrupa;
import rs.evvinor.db.entity.TaxMap;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.model.TaxGroup.TaxCategory.TaxRate;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;

/**
 * Povezivanje tarifnih grupa sa poreskim stopama koje vraca L-PFR.
 */

public class PzDialogTaxMap extends PzDialog {

	private JPanel pnlContent;
	private JScrollPane jScrollPane1;
	private JPanel pnlStope;
	private PzButton btnOk;
	private JLabel lblTitle;

	/**
	 * Main method to display this JDialog
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				PzDialogTaxMap inst = new PzDialogTaxMap(frame);
				inst.setVisible(true);
			}
		});
	}

	public PzDialogTaxMap(JFrame frame) {
		super(frame);
		initGUI();
	}

	public PzDialogTaxMap(PzDialog frame) {
		super(frame);
		initGUI();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		try {
			pnlContent = new JPanel();
			GridBagLayout pnlContentLayout = new GridBagLayout();
			getContentPane().add(pnlContent, BorderLayout.CENTER);
			// Row 1, which holds the scroll pane, has the only non-zero weight, so it takes any
			// extra height when the dialog is resized.
			pnlContentLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
			pnlContentLayout.rowHeights = new int[] { 7, 7, 20 };
			pnlContentLayout.columnWeights = new double[] { 0.1 };
			pnlContentLayout.columnWidths = new int[] { 7 };
			pnlContent.setLayout(pnlContentLayout);
			{
				lblTitle = new JLabel();
				pnlContent.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
				lblTitle.setName("lblTitle");
			}
			{
				jScrollPane1 = new JScrollPane();
				pnlContent.add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
				{
					pnlStope = new JPanel();
					BoxLayout pnlStopeLayout = new BoxLayout(pnlStope, javax.swing.BoxLayout.Y_AXIS);
					pnlStope.setLayout(pnlStopeLayout);
					jScrollPane1.setViewportView(pnlStope);
				}
			}
			{
				btnOk = new PzButton();
				btnOk.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
				btnOk.addActionListener(createActionListener());
				pnlContent.add(btnOk, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
				btnOk.setName("btnOk");
			}
			this.setSize(312, 362);
			// Resource values are applied by component name, which is why lblTitle and btnOk get
			// setName calls. populateRates runs last because it needs pnlStope to exist.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
			populateRates();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ActionListener createActionListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// If a merge or the commit throws, dispose is skipped and the dialog stays open,
				// while the finally block still closes the EntityManager.
				EntityManager em = PzEntityManager.getEm();
				try {
					em.getTransaction().begin();
					for (TaxRateBinding binding : bindings) {
						// merge is used rather than persist, so a TaxMap whose identity already
						// exists is updated instead of inserted twice.
						TaxMap tm = new TaxMap(binding.tg.getOznTarGr(), binding.rate.getLabel());
						em.merge(tm);
					}
					em.getTransaction().commit();
					dispose();
				} finally {
					em.close();
				}
			}
		};
	}

	/**
	 * Holds one entry per Tarifnagrupa, in query order, and the OK listener reads it. It stays
	 * null if populateRates fails before it is created.
	 */
	private ArrayList<TaxRateBinding> bindings;

	private void populateRates() {
		try {
			LPFRClient client = new LPFRClient();
			List<TaxRate> rates = client.getTaxRates();
			// The ORDER BY fixes the top-to-bottom order of the rows in the panel.
			List tarife = PzEntityManager.getList("SELECT e FROM Tarifnagrupa e ORDER BY e.sfrTarGr");
			List taxMap = PzEntityManager.getList("SELECT t FROM TaxMap t");
			bindings = new ArrayList<PzDialogTaxMap.TaxRateBinding>();
			for (Object object : tarife) {
				Tarifnagrupa tg = (Tarifnagrupa) object;
				final TaxRateBinding binding = new TaxRateBinding(null, tg);
				bindings.add(binding);
				JPanel pnl = new JPanel();
				JLabel lblStopa = new JLabel(tg.getOznTarGr() + "   =   ");
				lblStopa.setFont(new Font("SansSerif", Font.PLAIN, 18));
				pnl.add(lblStopa);
				JComboBox<TaxRateObject> cbRates = new JComboBox<TaxRateObject>();
				cbRates.setFont(new Font("SansSerif", Font.PLAIN, 18));
				for (TaxRate rate : rates) {
					cbRates.addItem(new TaxRateObject(rate));
				}
				// Clearing the selection lets the check further down tell whether any stored label
				// matched.
				cbRates.setSelectedIndex(-1);
				// The listener is added before any selection is made, so the preselection below
				// also fires it. Swing sends DESELECTED for the old item and then SELECTED for the
				// new one, which leaves binding.rate equal to the shown choice.
				cbRates.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						TaxRateObject o = (TaxRateObject) e.getItem();
						binding.rate = o.rate;
					}
				});
				TaxMap found = null;
				// If several TaxMap rows share the key, the last one in the list wins.
				for (Object object2 : taxMap) {
					TaxMap tm = (TaxMap) object2;
					if (tm.getOznTarGr().equals(tg.getOznTarGr()))
						found = tm;
				}
				if (found != null) {
					// Combo index i matches rates index i because the items were added in list
					// order.
					for (int i = 0; i < rates.size(); i++) {
						if (rates.get(i).getLabel().equals(found.getLabel())) {
							cbRates.setSelectedIndex(i);
						}
					}
				}
				// With no rates at all, setSelectedIndex(0) throws on the empty combo box, and the
				// generic catch below shows the loading error.
				if (cbRates.getSelectedIndex() < 0) {
					cbRates.setSelectedIndex(0);
				}
				pnl.add(cbRates);
				pnlStope.add(pnl);
				pnlStope.add(new JSeparator(SwingConstants.HORIZONTAL));
			}

		} catch (LPFRException e) {
			JOptionPane.showMessageDialog(this, e.getFullMessage(), "L-PFR greska", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Greška prilikom učitavanja stopa", "Problem sa stopama", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Wraps a TaxRate so the combo box shows its label followed by the rate and a percent sign in
	 * parentheses.
	 */
	private static class TaxRateObject {
		private TaxRate rate;

		public TaxRateObject(TaxRate rate) {
			this.rate = rate;
		}

		public String toString() {
			return rate.getLabel() + " (" + rate.getRate() + "%)";
		}
	}

	/**
	 * A mutable pair whose rate is filled in by the combo box listener and read when OK is
	 * pressed.
	 */
	private static class TaxRateBinding {
		private TaxRate rate;
		private Tarifnagrupa tg;

		public TaxRateBinding(TaxRate rate, Tarifnagrupa tg) {
			super();
			this.rate = rate;
			this.tg = tg;
		}
	}

	/**
	 * The OK button has its own listener, so this dialog-level handler does nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Returns at once when every Tarifnagrupa already has a TaxMap. Otherwise setVisible blocks
	 * until the modal dialog closes.
	 */
	public static void checkRates(PzDialog parent) {
		if (ratesExist())
			return;
		PzDialogTaxMap dlg = new PzDialogTaxMap(parent);
		dlg.setLocationRelativeTo(parent);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	@SuppressWarnings("unchecked")
	private static boolean ratesExist() {
		try {
			List<PzEntity> tarife = PzEntityManager.selectAll("Tarifnagrupa");
			List map = PzEntityManager.getList("Select t FROM TaxMap t");
			for (PzEntity e : tarife) {
				Tarifnagrupa rg = (Tarifnagrupa) e;
				TaxMap found = null;
				for (Object object : map) {
					TaxMap tm = (TaxMap) object;
					if (rg.getOznTarGr().equals(tm.getOznTarGr()))
						found = tm;
				}
				if (found == null)
					return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
