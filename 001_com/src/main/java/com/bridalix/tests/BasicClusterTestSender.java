/*
 * Console sender for the same NotificationBus cluster test. main creates the sender, and start
 * joins the bus with protocolConfig, waits five seconds, broadcasts one ClusterEvent carrying a
 * StringTable value, then stops the bus in its finally block. The Consumer callbacks print
 * whatever the bus delivers during that time, including membership changes seen while waiting.
 */
package com.bridalix.tests;

import strings.StringTable;

import com.bridalix.survey.business.ClusterEvent;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.blocks.NotificationBus;

public class BasicClusterTestSender implements NotificationBus.Consumer {
    NotificationBus bus = null;
    BufferedReader reader = null;
    String label;
    final long offset = 0;
    final Vector channels = null;
    private static String activeConfig;
    private NotificationBus out = null;

    /**
     * This string and the bus name used in startBus are identical to the receiver's, and JGroups
     * needs both to match for the two programs to meet in one group.
     */
    private String protocolConfig = "UDP(mcast_addr=228.8.8.6;mcast_port=45566;ip_ttl=32;mcast_send_buf_size=150000;mcast_recv_buf_size=80000):PING(timeout=2000;num_initial_members=3):MERGE2(min_interval=5000;max_interval=10000):FD(timeout=20000):VERIFY_SUSPECT(timeout=1500):pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800):UNICAST(timeout=5000):pbcast.STABLE(desired_avg_gossip=5000):FRAG(frag_size=4096;down_thread=false;up_thread=false):pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=true;print_local_addr=true):pbcast.STATE_TRANSFER";

    public void start(String propArgs, String name) {
        try {
            startBus();

            // wait before sending
            try {
                // The five-second pause lets the bus find other members before the single
                // notification goes out; an interrupt is ignored and sending goes ahead.
                Thread.sleep(5000);
            } catch (Throwable t) {
            }

            System.out.println(StringTable.get(402));
            // If startBus failed before creating the bus, out is null here and sendEvent throws
            // NullPointerException, which the catch below prints with its stack trace.
            sendEvent(StringTable.get(426));
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(StringTable.get(428) + e.getMessage());
        } finally {
            // The bus is stopped right after the one send, so the sender does not stay in the
            // group to hear replies.
            if (out != null) {
                out.stop();
            }
        }
    }

    public static void main(String[] args) {
        String props = StringTable.get(99);

        String name = "UDP(mcast_addr=224.0.0.35;mcast_port=45566;ip_ttl=32;mcast_send_buf_size=150000;mcast_recv_buf_size=80000):PING(timeout=2000;num_initial_members=3):MERGE2(min_interval=5000;max_interval=10000):FD_SOCK:VERIFY_SUSPECT(timeout=1500):pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800):UNICAST(timeout=5000):pbcast.STABLE(desired_avg_gossip=20000):FRAG(frag_size=8096;down_thread=false;up_thread=false):pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=false;print_local_addr=true)";
        System.out.println(StringTable.get(366) + props);
        new BasicClusterTestSender().start(props, name);
    }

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
            // As in the receiver, the failure is printed and swallowed, and start goes on to wait
            // and send regardless.
            System.out.println(StringTable.get(327) + ex.getMessage());
        }
    }

    /* ------------------------- NotificationBus.Consumer interface -------------------- */

    public void handleNotification(Serializable event) {
        System.out.println(StringTable.get(188) + event);
    }

    public Serializable getCache() {
        return null;
    }

    public void memberJoined(Address mbr) {
        System.out.println(StringTable.get(169) + mbr);
    }

    public void memberLeft(Address mbr) {
        System.out.println(StringTable.get(152) + mbr);
    }

    /**
     * The value is stored in a ClusterEvent under a key from StringTable and sent once to the
     * group over the bus. start passes the StringTable value 426, which the receiver's
     * handleNotification prints as part of the event.
     */
    private void sendEvent(String value) {
        System.out.println(StringTable.get(255) + value);
        ClusterEvent cle = new ClusterEvent(4);
        cle.putData(StringTable.get(291), value);
        out.sendNotification(cle);
    }
}
