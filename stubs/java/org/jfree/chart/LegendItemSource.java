/*
 * Stand-in for the legend item source interface of jfreechart 1.0, which jfreechart 0.9.21 (the
 * version the application's charts are written for) lacks. cewolf 1.0's image renderer
 * (de.laures.cewolf.util.Renderer, used by the cewolf servlet and the <cewolf:img>/<cewolf:map>
 * tags) names this type in its code for separate legend images, and the JVM's verifier has to
 * resolve it before the renderer class can be loaded at all. Nothing here implements or calls it:
 * the pages render chart images only, never cewolf's separate legend images.
 */
package org.jfree.chart;

public interface LegendItemSource
{
    LegendItemCollection getLegendItems();
}
