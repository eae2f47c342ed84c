/* Stand-in for the host program's rs.evvinor.swing.event.PzShortcutListener (the host ERP is not part of this repository). */
package rs.evvinor.swing.event;

import java.util.EventObject;

/** Receives the shortcuts a PzDialog registered with registerShortcuts. */
public interface PzShortcutListener {
	void actionPerformed(PzShortcutEvent evt);

	class PzShortcutEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private final String shortcut;

		public PzShortcutEvent(Object source, String shortcut) {
			super(source);
			this.shortcut = shortcut;
		}

		/** The shortcut text as it was registered, e.g. "ctrl+alt+b". */
		public String getShortcut() {
			return shortcut;
		}
	}
}
