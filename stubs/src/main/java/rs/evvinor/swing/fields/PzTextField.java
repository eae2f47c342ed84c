/* Stand-in for the host program's rs.evvinor.swing.fields.PzTextField (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.persistence.EntityManager;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.event.PzEntityChecker;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.util.PzSwingUtility;

/**
 * Text field; with setFKField it is a code field for an entity. Enter (or leaving the field)
 * resolves the text through the entity checker, or else as the entity's primary key, shows the
 * result on the state indicator and hands a found entity to the owning PzDialog's setEntity;
 * Enter on an unknown code of a mandatory field says so in a message.
 * Enter on an empty field opens the browser dialog: the browser class's public static method
 * taking (PzDialog) or (PzDialog, the param to pass) and returning the entity is called.
 */
public class PzTextField extends PzFieldImpl {
	private static final long serialVersionUID = 1L;
	private boolean toUpperCase;
	protected boolean digitsOnly;
	protected int maxLength;
	private Class<? extends PzEntity> fkEntity;
	private Class<? extends PzDialog> fkBrowser;
	private boolean fkMandatory;
	private Object paramToPass;
	private PzEntityChecker entityChecker;
	private PzEntity entity;
	private String resolvedText;

	public PzTextField() {
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String s, AttributeSet a) throws BadLocationException {
				replace(fb, offset, 0, s, a);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String s, AttributeSet a) throws BadLocationException {
				if (s != null) {
					if (toUpperCase) {
						s = s.toUpperCase();
					}
					if (digitsOnly && !s.matches("\\d*")) {
						return;
					}
					if (maxLength > 0 && fb.getDocument().getLength() - length + s.length() > maxLength) {
						return;
					}
				}
				super.replace(fb, offset, length, s, a);
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (fkEntity != null && !e.isTemporary() && getText().trim().length() > 0 && !getText().equals(resolvedText)) {
					resolve();
				}
			}
		});
	}

	@Override
	public String getVal() {
		return getText();
	}

	public void setToUpperCase(boolean toUpperCase) {
		this.toUpperCase = toUpperCase;
	}

	/** Makes this a code field of entityClass with browserClass as its picker; param goes to the picker. */
	public void setFKField(Class<? extends PzEntity> entityClass, Class<? extends PzDialog> browserClass, boolean mandatory, Object param) {
		this.fkEntity = entityClass;
		this.fkBrowser = browserClass;
		this.fkMandatory = mandatory;
		this.paramToPass = param;
	}

	public void setEntityChecker(PzEntityChecker checker) {
		this.entityChecker = checker;
	}

	public void setParamToPass(Object param) {
		this.paramToPass = param;
	}

	/** The entity the text was last resolved to, or null. */
	public PzEntity getEntity() {
		return getText().equals(resolvedText) ? entity : null;
	}

	@Override
	protected void enterPressed() {
		if (fkEntity == null) {
			super.enterPressed();
		} else if (getText().trim().length() == 0) {
			browse();
		} else if (resolve()) {
			super.enterPressed();
		} else if (fkMandatory) {
			PzSwingUtility.showErrorMessage(this, "Nepostoje\u0107a \u0161ifra: " + getText());
		}
	}

	/** Resolves the text; true when an entity was found (and handed to the owning dialog). */
	public boolean resolve() {
		PzEntity found = null;
		try {
			found = entityChecker != null ? entityChecker.getEntity() : findByKey(getText().trim());
		} catch (RuntimeException e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
		accept(found);
		return found != null;
	}

	private PzEntity findByKey(String text) {
		if (text.length() == 0) {
			return null;
		}
		EntityManager em = PzEntityManager.getEm();
		try {
			Class<?> idType = em.getMetamodel().entity(fkEntity).getIdType().getJavaType();
			Object key = text;
			if (idType == Integer.class || idType == int.class) {
				key = Integer.valueOf(text);
			} else if (idType == Long.class || idType == long.class) {
				key = Long.valueOf(text);
			} else if (idType == Short.class || idType == short.class) {
				key = Short.valueOf(text);
			}
			return em.find(fkEntity, key);
		} catch (NumberFormatException e) {
			return null;
		} finally {
			em.close();
		}
	}

	private void accept(PzEntity found) {
		entity = found;
		resolvedText = getText();
		setState(found != null ? PzFieldIndikator.STATE_OK : PzFieldIndikator.STATE_ERROR);
		Window w = SwingUtilities.getWindowAncestor(this);
		if (found != null && w instanceof PzDialog) {
			((PzDialog) w).setEntity(found, this);
			resolvedText = getText();
		}
	}

	/** Opens the browser dialog; a picked entity is handled as if its code had been typed. */
	public void browse() {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (fkBrowser == null || !(w instanceof PzDialog)) {
			return;
		}
		try {
			for (int arity = 2; arity >= 1; arity--) {
				for (Method m : fkBrowser.getMethods()) {
					Class<?>[] p = m.getParameterTypes();
					if (!Modifier.isStatic(m.getModifiers()) || !fkEntity.isAssignableFrom(m.getReturnType())
							|| p.length != arity || !p[0].isAssignableFrom(w.getClass())
							|| (arity == 2 && !p[1].isInstance(paramToPass))) {
						continue;
					}
					Object picked = arity == 2 ? m.invoke(null, w, paramToPass) : m.invoke(null, w);
					if (picked != null) {
						accept((PzEntity) picked);
						transferFocus();
					}
					return;
				}
			}
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}

	@Override
	public boolean validateField(boolean showMessage) {
		if (fkEntity == null || !fkMandatory || !isEditable()) {
			return true;
		}
		if (getEntity() != null || resolve()) {
			return true;
		}
		if (showMessage) {
			PzSwingUtility.showErrorMessage(this, "Nepostoje\u0107a \u0161ifra: " + getText());
		}
		return false;
	}
}
