/*
 * Holds one shared, constant gradient running white to blue from west to east, for panels to
 * reuse.
 */
package rs.evvinor.kasa.gui.util;

import java.awt.Color;

import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.util.PzGradient;

public class KasaGradientUtil {
    public final static PzGradient MALOPRODAJNI_RACUN_GRADIENT = new PzGradient(Color.WHITE, Color.BLUE, PzPanel.GRADIENT_WEST_EAST);
}
