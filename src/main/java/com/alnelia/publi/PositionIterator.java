/*
 * Mutable pair of counters, a position and a level, both starting at zero.
 */
package com.alnelia.publi;

public class PositionIterator
{
	public int	position	= 0;
	public int	level		= 0;
}
