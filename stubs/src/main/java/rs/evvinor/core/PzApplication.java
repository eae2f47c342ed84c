/* Stand-in for the host program's rs.evvinor.core.PzApplication, the ERP workbench the extensions plug into (the host is not part of this repository). */
package rs.evvinor.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

import rs.evvinor.core.gui.defaultWidgets.mainView.MainViewWidget;
import rs.evvinor.core.gui.defaultWidgets.mainView.TreeElement;
import rs.evvinor.core.log.PzLogger;
import rs.evvinor.db.PzDokumentFinalizer;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Parameter;
import rs.evvinor.db.entity.Pzuser;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzMenu;
import rs.evvinor.swing.PzPanelInt;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.util.PzSwingUtility;

/**
 * The host: folders and settings of this machine, the session of the logged-in user, the
 * registries the extensions fill, and the workbench window (menu bar and navigation tree).
 * <p>
 * Start: {@code java [-Dpz.home=DIR] rs.evvinor.core.PzApplication [extension class ...]}. The
 * home folder defaults to ${user.home}/.kasa and holds config/ (local.properties, saved objects)
 * and data/. The user named by the setting LOGIN_USER (default admin) is logged in.
 */
public class PzApplication {
	public static final String LOGIN_USER = "LOGIN_USER";

	private static PzApplication application;

	private final File configFolder;
	private final File dataFolder;
	private PropertiesConfiguration localSettings;
	private final Session session = new Session();
	private final PropManager propManager = new PropManager();
	private final GenericServiceRegistry genericServiceRegistry = new GenericServiceRegistry();
	private final SettingsManager settingsManager = new SettingsManager();
	private final List<TreeElement> treeElementRegistry = new CopyOnWriteArrayList<TreeElement>();
	private final List<PzMenu> menuRegistry = new CopyOnWriteArrayList<PzMenu>();
	private final List<PzDokumentFinalizer> dokumentFinalizerRegistry = new CopyOnWriteArrayList<PzDokumentFinalizer>();
	private final List<PzExtension> extensions = new ArrayList<PzExtension>();
	private Workbench workbench;

	protected PzApplication() {
		PzLogger.getInstance();
		File home = new File(System.getProperty("pz.home", System.getProperty("user.home") + File.separator + ".kasa"));
		configFolder = new File(home, "config");
		dataFolder = new File(home, "data");
		configFolder.mkdirs();
		dataFolder.mkdirs();
		genericServiceRegistry.putService("NBS_GETKOMITENT", new rs.evvinor.core.services.NbsKomitentService());
	}

	/** The running host; made on first use, also when no window was opened. */
	public static synchronized PzApplication getApplication() {
		if (application == null) {
			application = new PzApplication();
		}
		return application;
	}

	public static void main(final String[] args) throws Exception {
		final PzApplication app = getApplication();
		try {
			app.getSession().getLoggedUser();
		} catch (RuntimeException e) {
			PzLogger.getInstance().logException(e);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Workbench wb = app.getWorkbench();
				for (String className : args) {
					try {
						app.loadExtension(className);
					} catch (Exception e) {
						PzMysqlExceptionHandler.handle(wb.frame, e);
					}
				}
				wb.frame.setVisible(true);
			}
		});
		if (app.session.loggedUser == null) {
			SwingUtilities.invokeLater(() -> PzSwingUtility.showErrorMessage(app.workbench.frame,
					"Korisnik '" + app.getLoginUserName() + "' nije prijavljen."));
		}
	}

	/** Loads an extension by class name: load(), then initExtension(this), then shows what it registered. */
	public PzExtension loadExtension(String className) throws Exception {
		PzExtension extension = (PzExtension) Class.forName(className).getDeclaredConstructor().newInstance();
		extension.load();
		extension.initExtension(this);
		extensions.add(extension);
		if (workbench != null) {
			workbench.install();
		}
		return extension;
	}

	/** Unloads every loaded extension, the last loaded first. */
	private void unloadExtensions() {
		for (int i = extensions.size() - 1; i >= 0; i--) {
			extensions.remove(i).unload();
		}
	}

	/** Ends the program: unloads the extensions, then exits. */
	public void exit() {
		try {
			unloadExtensions();
		} catch (RuntimeException e) {
			PzLogger.getInstance().logException(e);
		}
		System.exit(0);
	}

	public File getConfigFolder() {
		return configFolder;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	/** Settings of this machine, saved at once to config/local.properties on every change. */
	public synchronized PropertiesConfiguration getLocalMachineUserSettings() {
		if (localSettings == null) {
			PropertiesConfiguration c = new PropertiesConfiguration();
			c.setDelimiterParsingDisabled(true);
			c.setEncoding("UTF-8");
			File file = new File(configFolder, "local.properties");
			try {
				if (file.exists()) {
					c.load(file);
				}
			} catch (ConfigurationException e) {
				PzLogger.getInstance().logException(e);
			}
			c.setFile(file);
			c.setAutoSave(true);
			localSettings = c;
		}
		return localSettings;
	}

	private String getLoginUserName() {
		return getLocalMachineUserSettings().getString(LOGIN_USER, "admin");
	}

	public Session getSession() {
		return session;
	}

	public PropManager getPropManager() {
		return propManager;
	}

	public GenericServiceRegistry getGenericServiceRegistry() {
		return genericServiceRegistry;
	}

	public SettingsManager getSettingsManager() {
		return settingsManager;
	}

	public List<TreeElement> getTreeElementRegistry() {
		return treeElementRegistry;
	}

	public List<PzMenu> getMenuRegistry() {
		return menuRegistry;
	}

	public List<PzDokumentFinalizer> getDokumentFinalizerRegistry() {
		return dokumentFinalizerRegistry;
	}

	/** The workbench window, made on first use (needs a display). */
	public synchronized Workbench getWorkbench() {
		if (workbench == null) {
			workbench = new Workbench();
			workbench.install();
		}
		return workbench;
	}

	/**
	 * Opens a dialog class of an extension the way the workbench does: constructor (JFrame, String)
	 * when a parameter is given and the class has one, else (JFrame); shown only if shouldBeShown().
	 */
	public void openDialog(String className, String parameter, ClassLoader loader) {
		Window frame = workbench != null ? workbench.frame : null;
		try {
			Class<?> type = Class.forName(className, true, loader);
			Object dialog = null;
			if (parameter != null) {
				try {
					Constructor<?> c = type.getConstructor(JFrame.class, String.class);
					dialog = c.newInstance(frame, parameter);
				} catch (NoSuchMethodException e) {
					// falls back to the (JFrame) constructor
				}
			}
			if (dialog == null) {
				dialog = type.getConstructor(JFrame.class).newInstance(frame);
			}
			JDialog d = (JDialog) dialog;
			if (dialog instanceof PzDialog && !((PzDialog) dialog).shouldBeShown()) {
				d.dispose();
				return;
			}
			d.setLocationRelativeTo(frame);
			d.setVisible(true);
		} catch (java.lang.reflect.InvocationTargetException e) {
			PzMysqlExceptionHandler.handle(frame, e.getCause());
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(frame, e);
		}
	}

	/** The logged-in user and values kept while the program runs. */
	public class Session {
		private Pzuser loggedUser;
		private final Map<String, Object> runtimeStore = new ConcurrentHashMap<String, Object>();

		/** The user named by the setting LOGIN_USER, read from the database on first use. */
		public synchronized Pzuser getLoggedUser() {
			if (loggedUser == null) {
				EntityManager em = PzEntityManager.getEm();
				try {
					List<?> users = em.createQuery("SELECT u FROM Pzuser u WHERE u.pzusername = :name")
							.setParameter("name", getLoginUserName()).getResultList();
					if (users.isEmpty()) {
						throw new IllegalStateException("Nema korisnika '" + getLoginUserName() + "' u bazi");
					}
					loggedUser = (Pzuser) users.get(0);
				} finally {
					em.close();
				}
			}
			return loggedUser;
		}

		public Map<String, Object> getRuntimeStore() {
			return runtimeStore;
		}
	}

	/** Java-serialised objects kept as files in the config folder. */
	public class PropManager {
		public void saveObject(Object object, String name) throws IOException {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(configFolder, name)));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		}

		/** The saved object, or null when nothing was saved under that name. */
		public Object loadObject(String name) throws IOException, ClassNotFoundException {
			File file = new File(configFolder, name);
			if (!file.exists()) {
				return null;
			}
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		}
	}

	/** Services that extensions publish by id. */
	public static class GenericServiceRegistry {
		private final Map<String, PzGenericService> services = new ConcurrentHashMap<String, PzGenericService>();

		/** The service, or null when no loaded extension offers it. */
		public PzGenericService getService(String id) {
			return services.get(id);
		}

		public void putService(String id, PzGenericService service) {
			services.put(id, service);
		}
	}

	/** The panels shown as tabs of the settings window. */
	public class SettingsManager {
		private final List<PzPanelInt> panelIntList = new CopyOnWriteArrayList<PzPanelInt>();

		public List<PzPanelInt> getPanelIntList() {
			return panelIntList;
		}

		/** Shows the registered panels; "Snimi" stores the parameters every panel returns. */
		public void showSettings(Window owner) {
			final JDialog dlg = new JDialog(owner, "Pode\u0161avanja", JDialog.ModalityType.APPLICATION_MODAL);
			final List<PzPanelInt> panels = new ArrayList<PzPanelInt>(panelIntList);
			JTabbedPane tabs = new JTabbedPane();
			EntityManager em = PzEntityManager.getEm();
			try {
				for (PzPanelInt p : panels) {
					p.loadParamaters(em);
					tabs.addTab(p.getTabName(), (Component) p);
				}
			} finally {
				em.close();
			}
			JButton save = new JButton("Snimi");
			save.addActionListener(e -> {
				EntityManager tx = PzEntityManager.getEm();
				try {
					tx.getTransaction().begin();
					for (PzPanelInt p : panels) {
						for (Parameter parameter : p.getParameters()) {
							tx.merge(parameter);
						}
					}
					tx.getTransaction().commit();
					dlg.dispose();
				} catch (Exception ex) {
					if (tx.getTransaction().isActive()) {
						tx.getTransaction().rollback();
					}
					PzMysqlExceptionHandler.handle(dlg, ex);
				} finally {
					tx.close();
				}
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(save);
			dlg.getContentPane().add(tabs, BorderLayout.CENTER);
			dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
			dlg.pack();
			dlg.setLocationRelativeTo(owner);
			dlg.setVisible(true);
		}
	}

	/** The main window: menu bar and, in the work area, the navigation tree. */
	public class Workbench {
		private final JFrame frame = new JFrame("Kasa");
		private final WorkArea workArea = new WorkArea();
		private final WorkbenchMenuBar menuBar = new WorkbenchMenuBar();
		private final List<Object> installed = new ArrayList<Object>();

		Workbench() {
			JMenu system = new JMenu("Sistem");
			JMenuItem settings = new JMenuItem("Pode\u0161avanja");
			settings.addActionListener(e -> {
				try {
					settingsManager.showSettings(frame);
				} catch (RuntimeException ex) {
					PzMysqlExceptionHandler.handle(frame, ex);
				}
			});
			JMenuItem fiskalizuj = new JMenuItem("Fiskalizacija fakture");
			fiskalizuj.addActionListener(e -> fiskalizujFakturu());
			JMenuItem exit = new JMenuItem("Izlaz");
			exit.addActionListener(e -> exit());
			system.add(settings);
			system.add(fiskalizuj);
			system.add(exit);
			menuBar.add(system);
			frame.setJMenuBar(menuBar);
			frame.getContentPane().add(workArea.mainView, BorderLayout.CENTER);
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosing(java.awt.event.WindowEvent e) {
					exit();
				}
			});
			frame.setSize(new Dimension(1024, 700));
			frame.setLocationRelativeTo(null);
		}

		/** Hands the invoice of the number asked for to the service KASA_SERVICE, as the host's invoice module does. */
		private void fiskalizujFakturu() {
			String broj = JOptionPane.showInputDialog(frame, "Broj fakture:");
			if (broj == null) {
				return;
			}
			EntityManager em = PzEntityManager.getEm();
			try {
				List<Faktura> l = em.createQuery("SELECT f FROM Faktura f WHERE f.tip = 'FAKTURA' AND f.oznDokumenta = :broj", Faktura.class)
						.setParameter("broj", broj.trim()).getResultList();
				if (l.isEmpty()) {
					throw new PzInfoException("Nema fakture broj " + broj.trim() + ".");
				}
				Faktura f = l.get(0);
				Map<Object, Object> parameters = new HashMap<Object, Object>();
				parameters.put("DOKUMENT", f);
				parameters.put("EntityManager", em);
				parameters.put("DIALOG_PARENT", new PzDialog(frame));
				em.getTransaction().begin();
				genericServiceRegistry.getService("KASA_SERVICE").run(parameters);
				em.getTransaction().commit();
				PzSwingUtility.showInformationMessage(frame, "Faktura " + f.getOznDokumenta() + " je fiskalizovana: "
						+ f.getFakturaParameterValue("LPFR_BROJ"));
			} catch (Exception ex) {
				if (em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
				PzMysqlExceptionHandler.handle(frame, ex);
			} finally {
				em.close();
			}
		}

		/** Adds the registered tree elements and menus that are not shown yet. */
		void install() {
			for (TreeElement e : treeElementRegistry) {
				if (e != null && !installed.contains(e)) {
					workArea.mainView.addElement(e);
					installed.add(e);
				}
			}
			for (PzMenu m : menuRegistry) {
				if (m != null && !installed.contains(m)) {
					menuBar.addMenu(m);
					installed.add(m);
				}
			}
			menuBar.revalidate();
		}

		public WorkArea getWorkArea() {
			return workArea;
		}

		public WorkbenchMenuBar getWorkbenchMenuBar() {
			return menuBar;
		}
	}

	/** The widgets of the work area, by id. */
	public static class WorkArea {
		private final MainViewWidget mainView = new MainViewWidget();
		private final Map<String, Object> widgets = new HashMap<String, Object>();

		WorkArea() {
			widgets.put(MainViewWidget.ID, mainView);
		}

		public Object getWidgetById(String id) {
			return widgets.get(id);
		}
	}

	/** The menu bar; menus of several extensions with the same id are merged into one. */
	public static class WorkbenchMenuBar extends JMenuBar {
		private static final long serialVersionUID = 1L;
		private final Map<String, PzMenu> menus = new HashMap<String, PzMenu>();

		void addMenu(PzMenu menu) {
			PzMenu present = menus.get(menu.getId());
			if (present == null) {
				menus.put(menu.getId(), menu);
				add(menu);
			} else {
				for (JMenuItem item : menu.getItems()) {
					present.add(item);
				}
			}
		}

		public PzMenu getMenuById(String id) {
			return menus.get(id);
		}
	}
}
