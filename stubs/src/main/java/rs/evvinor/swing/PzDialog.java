/* Stand-in for the host program's rs.evvinor.swing.PzDialog (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import rs.evvinor.core.PzApplication;
import rs.evvinor.db.PzEntity;
import rs.evvinor.swing.event.PzShortcutListener;
import rs.evvinor.swing.event.PzShortcutListener.PzShortcutEvent;

/**
 * Dialog base of the host. A dialog made with a PzDialog parent shares the parent's session, so
 * the parent hands values to its child and reads the child's results after showDialog returns.
 * The size is kept per id (default: the class name) in the local settings, key DIALOG_SIZE.<id>.
 */
public class PzDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static final String SIZE_KEY = "DIALOG_SIZE.";

	private Session session;
	private PzShortcutListener shortcutListener;
	private Component firstComponentInFocus;
	private boolean restorable = true;
	private String id = getClass().getName();

	public PzDialog() {
		super();
		init(null);
	}

	public PzDialog(JFrame frame) {
		super(frame);
		init(null);
	}

	public PzDialog(PzDialog parent) {
		super(parent);
		init(parent);
	}

	private void init(PzDialog parent) {
		session = parent != null ? parent.getSession() : new Session();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				if (firstComponentInFocus != null) {
					firstComponentInFocus.requestFocusInWindow();
				}
			}

			@Override
			public void windowClosed(WindowEvent e) {
				if (restorable && getWidth() > 0) {
					PzApplication.getApplication().getLocalMachineUserSettings()
							.setProperty(SIZE_KEY + id, getWidth() + "," + getHeight());
				}
			}
		});
	}

	@Override
	public void setVisible(boolean b) {
		if (b && !isVisible() && restorable) {
			Dimension before = getSize();
			restoreSize();
			if (!before.equals(getSize())) {
				setLocationRelativeTo(getOwner());
			}
		}
		super.setVisible(b);
	}

	public Session getSession() {
		return session;
	}

	/** Called by foreign-key fields when they resolved an entity; dialogs that use one override it. */
	public void setEntity(PzEntity entity, Component source) {
	}

	public void actionPerformed(ActionEvent e) {
	}

	/** Asked by the workbench before it shows a dialog it opened; false keeps the dialog closed. */
	public boolean shouldBeShown() {
		return true;
	}

	/**
	 * Creates the dialog class with its (PzDialog parent) constructor, shows it modally over this
	 * one and returns it once it is closed.
	 */
	public <T> T showDialog(Class<T> dialogClass) {
		try {
			Constructor<?> ctor = null;
			for (Constructor<?> c : dialogClass.getDeclaredConstructors()) {
				Class<?>[] p = c.getParameterTypes();
				if (p.length == 1 && p[0].isAssignableFrom(getClass())
						&& (ctor == null || ctor.getParameterTypes()[0].isAssignableFrom(p[0]))) {
					ctor = c;
				}
			}
			if (ctor == null) {
				throw new IllegalArgumentException(dialogClass.getName() + " has no (PzDialog) constructor");
			}
			ctor.setAccessible(true);
			T dialog = dialogClass.cast(ctor.newInstance(this));
			JDialog d = (JDialog) dialog;
			d.setModal(true);
			d.setLocationRelativeTo(this);
			d.setVisible(true);
			return dialog;
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void setShortcutListener(PzShortcutListener listener) {
		this.shortcutListener = listener;
	}

	/** Binds the shortcuts window-wide; each one is handed to the shortcut listener. */
	public void registerShortcuts(String... shortcuts) {
		for (final String s : shortcuts) {
			KeyStroke ks = PzButton.toKeyStroke(s);
			if (ks == null) {
				continue;
			}
			getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "PzShortcut." + s);
			getRootPane().getActionMap().put("PzShortcut." + s, new AbstractAction() {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					if (shortcutListener != null) {
						shortcutListener.actionPerformed(new PzShortcutEvent(PzDialog.this, s));
					}
				}
			});
		}
	}

	public void setFirstComponentInFocus(Component c) {
		this.firstComponentInFocus = c;
	}

	public void setRestorable(boolean restorable) {
		this.restorable = restorable;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** Applies the size saved for this dialog's id, if there is one. */
	public void restoreSize() {
		String size = PzApplication.getApplication().getLocalMachineUserSettings().getString(SIZE_KEY + id);
		if (size == null) {
			return;
		}
		String[] wh = size.split(",");
		try {
			Dimension d = new Dimension(Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim()));
			Dimension min = getMinimumSize();
			setSize(Math.max(d.width, min.width), Math.max(d.height, min.height));
		} catch (RuntimeException e) {
			// a malformed entry is ignored; the dialog keeps its own size
		}
	}

	/** Named values shared by a dialog and the dialogs it opens. */
	public static class Session {
		private final Map<String, Object> parameters = new HashMap<String, Object>();

		public Object getParameter(String name) {
			return parameters.get(name);
		}

		public void putParameter(String name, Object value) {
			parameters.put(name, value);
		}

		/** Returns the value and removes it. */
		public Object popParameter(String name) {
			return parameters.remove(name);
		}
	}
}
