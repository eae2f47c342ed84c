/* Stand-in for the Jigloo layout class com.cloudgarden.layout.AnchorLayout (not published in a Maven registry). */
package com.cloudgarden.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/** Places each child by its AnchorConstraint (children without one keep their preferred size at 0,0). */
public class AnchorLayout implements LayoutManager2 {
	private final Map<Component, AnchorConstraint> constraints = new HashMap<Component, AnchorConstraint>();

	public void addLayoutComponent(Component comp, Object constraint) {
		if (constraint instanceof AnchorConstraint) {
			constraints.put(comp, (AnchorConstraint) constraint);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	/** Position of an edge measured from the near side, or -1 when the edge is free. */
	private static int edge(int value, int type, int size, boolean far) {
		if (type == AnchorConstraint.ANCHOR_REL) {
			return size * value / 1000;
		}
		if (type == AnchorConstraint.ANCHOR_ABS) {
			return far ? size - value : value;
		}
		return -1;
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int w = parent.getWidth() - in.left - in.right;
		int h = parent.getHeight() - in.top - in.bottom;
		for (Component c : parent.getComponents()) {
			AnchorConstraint a = constraints.get(c);
			Dimension p = c.getPreferredSize();
			if (a == null) {
				c.setBounds(in.left, in.top, p.width, p.height);
				continue;
			}
			int x1 = edge(a.left, a.leftType, w, false), x2 = edge(a.right, a.rightType, w, true);
			int y1 = edge(a.top, a.topType, h, false), y2 = edge(a.bottom, a.bottomType, h, true);
			if (x1 < 0 && x2 < 0) {
				x1 = 0;
			}
			if (y1 < 0 && y2 < 0) {
				y1 = 0;
			}
			int x = x1 >= 0 ? x1 : x2 - p.width;
			int width = x1 >= 0 && x2 >= 0 ? x2 - x1 : p.width;
			int y = y1 >= 0 ? y1 : y2 - p.height;
			int height = y1 >= 0 && y2 >= 0 ? y2 - y1 : p.height;
			c.setBounds(in.left + x, in.top + y, Math.max(0, width), Math.max(0, height));
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		int w = 0, h = 0;
		for (Component c : parent.getComponents()) {
			Dimension p = c.getPreferredSize();
			w = Math.max(w, p.width);
			h = Math.max(h, p.height);
		}
		return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
