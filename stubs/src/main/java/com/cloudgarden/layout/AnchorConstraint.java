/* Stand-in for the Jigloo layout class com.cloudgarden.layout.AnchorConstraint (not published in a Maven registry). */
package com.cloudgarden.layout;

/**
 * Where a component's edges sit in its parent. Per edge: ANCHOR_REL = value in thousandths of
 * the parent's size, ANCHOR_ABS = value in pixels from that edge of the parent, ANCHOR_NONE =
 * the edge follows from the component's preferred size.
 */
public class AnchorConstraint {
	public static final int ANCHOR_NONE = 0;
	public static final int ANCHOR_REL = 1;
	public static final int ANCHOR_ABS = 2;

	public final int top, right, bottom, left;
	public final int topType, rightType, bottomType, leftType;

	public AnchorConstraint(int top, int right, int bottom, int left, int topType, int rightType, int bottomType, int leftType) {
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
		this.topType = topType;
		this.rightType = rightType;
		this.bottomType = bottomType;
		this.leftType = leftType;
	}
}
