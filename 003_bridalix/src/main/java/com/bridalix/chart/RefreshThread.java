/*
 * Runs one of two background loops for a ChartApplet, chosen by mode: 0 periodically repaints the
 * applet's current chart component, 1 periodically reloads chart data from the owner's dataSource
 * and reapplies it. Each loop keeps going only while the owner's matching thread field
 * (refreshThread or dataIntervalThread) still points at this thread, so replacing or clearing that
 * field stops it. An interrupt during a sleep ends the thread quietly through the caught
 * InterruptedException.
 */
package com.bridalix.chart;

import java.awt.Dimension;
import java.util.Hashtable;

class RefreshThread extends Thread {

    /**
     * Only 0 and 1 start a loop; any other value makes run return at once.
     */
    int  mode = -1;
    final ChartApplet owner;


    public RefreshThread(ChartApplet owner, int mode, String name) {
        super(name);
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void run() {

        try {
            switch (mode) {
                case 0: // periodic repaint
                    Thread currentThread = currentThread();
                    // A random delay of 0 to just under 1000 ms comes before the first
                    // fixed-interval sleep.
                    sleep((int)(Math.random()*1000));

                    while (owner.refreshThread == currentThread) {

                        sleep(owner.automaticRefreshTime);

                        // Checked again after the sleep because the owner may have replaced the
                        // thread meanwhile; a stale thread then exits without repainting.
                        if (owner.refreshThread == currentThread) {
                            // Plotter and gauge charts repaint their own component, skipped when
                            // it is null; every other type repaints activeChart.
                            if (owner.chartType.equals("plotter") || owner.chartType.equals("gauge")) {
                                if (owner.chartType.equals("plotter") && owner.plotterChart != null)
                                    owner.plotterChart.repaint();
                                else if (owner.chartType.equals("gauge") && owner.gaugeComponent != null)
                                    owner.gaugeComponent.repaint();
                            }
                            else
                                owner.activeChart.repaint();
                        }
                    }
                    break;

                case 1: // periodic data reload
                    currentThread = currentThread();
                    // The interval is in seconds, so 5 gives sleep(5000); a value of zero or below
                    // ends the loop before the next sleep.
                    while (owner.dataIntervalSeconds > 0 && owner.dataIntervalThread == currentThread) {
                        sleep(owner.dataIntervalSeconds*1000);

                        if (owner.dataIntervalThread == currentThread) {
                            if (!owner.chartType.equals("plotter")) {
                                // Auto repaint stays off while the data is reapplied and is
                                // restored at 553, followed by one explicit repaint.
                                owner.activeChart . setAutoRepaint(false);
                                Dimension size = owner.activeChart.getSize();

                                Hashtable<String, String> params = new Hashtable<String, String>();

                                // With dataIntervalReset, the owner is reset and its collected
                                // parameters go into params first, so values loaded from the URL
                                // are added to that same table.
                                if (owner.dataIntervalReset) {
                                    owner.reset();
                                    owner.applyOverlayParameters();
                                    owner.collectParameters(params);
                                }

                                owner.loadParametersFromUrl(owner.dataSource, params);

                                owner.chartDataLoader.applyProperties(params);
                                owner.applyRefreshParameters(params);

                                owner.activeChart.setSize(size);
                                owner.activeChart . setAutoRepaint(true);

                                owner.activeChart.repaint();
                            }
                            else {
                                // The plotter path saves and restores the size like the branch
                                // above but does not toggle auto repaint.
                                Dimension size = owner.plotterChart.getSize();
                                Hashtable<String, String> params = new Hashtable<String, String>();
                                if (owner.dataIntervalReset) {
                                    owner.reset();
                                    owner.applyOverlayParameters();
                                    owner.collectParameters(params);
                                }

                                owner.loadParametersFromUrl(owner.dataSource, params);

                                owner.chartDataLoader.applyProperties(params);
                                owner.applyRefreshParameters(params);

                                owner.plotterChart.setSize(size);
                                owner.plotterChart.repaint();
                            }
                        }
                    }
                    break;
            }
        } catch (InterruptedException e2) {
        }
    }
}
