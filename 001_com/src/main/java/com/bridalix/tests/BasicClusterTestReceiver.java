/*
 * Console listener for a JGroups NotificationBus cluster test. main creates the receiver, and
 * start joins the bus with the fixed protocol stack in protocolConfig, then sleeps in an endless
 * loop so the process keeps receiving. Notifications and membership changes arrive through the
 * NotificationBus.Consumer callbacks, which only print them. The bus is stopped in start's finally
 * block once the loop is left by an exception.
 */
package com.bridalix.tests;

import strings.StringTable;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.blocks.NotificationBus;

public class BasicClusterTestReceiver implements NotificationBus.Consumer {
    NotificationBus bus = null;
    BufferedReader reader = null;
    String label;
    final long offset = 0;
    final Vector channels = null;
    private static String activeConfig;
    private NotificationBus out = null;

    /**
     * JGroups protocol stack: layers separated by colons, each with its parameters in parentheses;
     * startBus hands it to the bus.
     */
    private String protocolConfig = "UDP(mcast_addr=228.8.8.6;mcast_port=45566;ip_ttl=32;mcast_send_buf_size=150000;mcast_recv_buf_size=80000):PING(timeout=2000;num_initial_members=3):MERGE2(min_interval=5000;max_interval=10000):FD(timeout=20000):VERIFY_SUSPECT(timeout=1500):pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800):UNICAST(timeout=5000):pbcast.STABLE(desired_avg_gossip=5000):FRAG(frag_size=4096;down_thread=false;up_thread=false):pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=true;print_local_addr=true):pbcast.STATE_TRANSFER";

    /**
     * The loop ends only through an exception, such as an interrupted sleep. Because startBus
     * swallows its own failures, the loop also runs when no bus was joined, and the null check in
     * finally covers a failed constructor.
     */
    public void start(String propArgs, String name) {
        try {
            startBus();
            System.out.print(StringTable.get(193));

            while (true) {
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            System.out.println(StringTable.get(220) + e.getMessage());
        } finally {
            if (out != null) {
                out.stop();
            }
        }
    }

    /* ------------------------- NotificationBus.Consumer interface -------------------- */

    public void handleNotification(Serializable event) {
        System.out.println(StringTable.get(188) + event);
    }

    /**
     * Returning null offers no state to members that join later.
     */
    public Serializable getCache() {
        return null;
    }

    public void memberJoined(Address mbr) {
        System.out.println(StringTable.get(169) + mbr);
    }

    public void memberLeft(Address mbr) {
        System.out.println(StringTable.get(152) + mbr);
    }

    public static void main(String[] args) {
        String props = StringTable.get(99);

        String name = "UDP(mcast_addr=224.0.0.35;mcast_port=45566;ip_ttl=32;mcast_send_buf_size=150000;mcast_recv_buf_size=80000):PING(timeout=2000;num_initial_members=3):MERGE2(min_interval=5000;max_interval=10000):FD_SOCK:VERIFY_SUSPECT(timeout=1500):pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800):UNICAST(timeout=5000):pbcast.STABLE(desired_avg_gossip=20000):FRAG(frag_size=8096;down_thread=false;up_thread=false):pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=false;print_local_addr=true)";
        System.out.println(StringTable.get(107) + props);
        new BasicClusterTestReceiver().start(props, name);
    }

    /**
     * The config is copied into the static activeConfig, and the bus is created under a
     * StringTable name and started before channel options are set and this object is registered as
     * consumer. Any Throwable is printed and swallowed, so start cannot tell whether the bus is
     * running.
     */
    private void startBus() {
        activeConfig = protocolConfig;

        try {
            System.out.println(StringTable.get(1));
            out = new NotificationBus(StringTable.get(47), activeConfig);
            out.start();

            // configure channel options
            out.getChannel().setOpt(3, Boolean.FALSE);
            out.getChannel().setOpt(5, Boolean.TRUE);
            out.setConsumer(this);
        } catch (Throwable ex) {
            System.out.println(StringTable.get(58) + ex.getMessage());
        }
    }

}
