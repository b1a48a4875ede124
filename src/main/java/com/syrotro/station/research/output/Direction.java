/*
 * Names the two column layout directions, horizontal and vertical.
 */
package com.syrotro.station.research.output;

/**
 * 列布局方向
 *
 */
public enum Direction {
    horizontal,vertical
}
