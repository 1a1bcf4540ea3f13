package com.alnelia.publi;

/**
 * One stored highlight of a chapter, in CSS px: the start and end points of the selection, each
 * with the page's scroll at the time, and its colour ("#rrggbb", or "transparent" for an erase).
 */
public class TextSelection {
	private float startX, startY, startScroll;
	private float endX, endY, endScroll;
	private String color = "transparent";

	public TextSelection (float startX, float startY, float startScroll) {
		this.startX = startX;
		this.startY = startY;
		this.startScroll = startScroll;
		// a tap without a move is stored as is, so the end starts at the start
		moveTo(startX, startY, startScroll);
	}

	public void moveTo (float endX, float endY, float endScroll) {
		this.endX = endX;
		this.endY = endY;
		this.endScroll = endScroll;
	}

	public void setColor (String color) {
		this.color = color == null ? "transparent" : color;
	}

	public String getColor () {
		return this.color;
	}

	public float getStartX () {
		return this.startX;
	}

	public float getStartY () {
		return this.startY;
	}

	public float getStartScroll () {
		return this.startScroll;
	}

	public float getEndX () {
		return this.endX;
	}

	public float getEndY () {
		return this.endY;
	}

	public float getEndScroll () {
		return this.endScroll;
	}
}
