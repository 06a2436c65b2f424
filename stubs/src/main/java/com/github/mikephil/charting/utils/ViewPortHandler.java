/*
 * Stand-in for the charting library: the drawing area of a chart.
 */
package com.github.mikephil.charting.utils;

/**
 * Empty here, unlike the library's class, which holds the chart's content area and matrices.
 */
public class ViewPortHandler {
}
