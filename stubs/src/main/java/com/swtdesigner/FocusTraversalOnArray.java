/* Stand-in for the WindowBuilder helper class com.swtdesigner.FocusTraversalOnArray (not published in a Maven registry). */
package com.swtdesigner;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/** Focus moves through the given components in array order, skipping those that cannot take it. */
public class FocusTraversalOnArray extends FocusTraversalPolicy {
	private final Component[] components;

	public FocusTraversalOnArray(Component[] components) {
		this.components = components;
	}

	private int indexOf(Component c) {
		for (int i = 0; i < components.length; i++) {
			if (components[i] == c) {
				return i;
			}
		}
		return -1;
	}

	private static boolean accepts(Component c) {
		return c.isEnabled() && c.isVisible() && c.isDisplayable() && c.isFocusable();
	}

	private Component step(Component from, int direction) {
		int start = indexOf(from);
		for (int n = 1; n <= components.length; n++) {
			int i = Math.floorMod((start < 0 ? (direction > 0 ? -1 : 0) : start) + direction * n, components.length);
			if (accepts(components[i])) {
				return components[i];
			}
		}
		return null;
	}

	@Override
	public Component getComponentAfter(Container root, Component c) {
		return step(c, 1);
	}

	@Override
	public Component getComponentBefore(Container root, Component c) {
		return step(c, -1);
	}

	@Override
	public Component getFirstComponent(Container root) {
		return components.length == 0 ? null : step(components[components.length - 1], 1);
	}

	@Override
	public Component getLastComponent(Container root) {
		return components.length == 0 ? null : step(components[0], -1);
	}

	@Override
	public Component getDefaultComponent(Container root) {
		return getFirstComponent(root);
	}
}
