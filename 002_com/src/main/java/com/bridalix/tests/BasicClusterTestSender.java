/*
 * Command-line sender that uses the same argument handling and channel configuration as the
 * receiver, sends one ClusterEvent, then returns from start. main stores the configuration in the
 * static channelName, which connect reads. start connects, waits five seconds so the channel can
 * find the current members, then sends a fixed payload through sendEvent. The sender also
 * implements NotificationBus.Consumer, so it prints any notifications and membership changes that
 * arrive while it is connected.
 */
package com.bridalix.tests;

import strings.StringTable;

import com.bridalix.survey.business.ClusterEvent;

import java.io.BufferedReader;
import java.io.Serializable;

import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.blocks.NotificationBus;

public class BasicClusterTestSender implements NotificationBus.Consumer {
    private static final String BUS_NAME = "opinio_test_bus"; // default bus name

    NotificationBus bus=null;
    BufferedReader reader=null;
    String name;
    final long timeout=0;

    private static String channelName=null;
    private NotificationBus channelBus=null;

    public BasicClusterTestSender() {
    }

    public void start(String machineName, String groupName) {
        try {
            // If connect failed, channelBus is still null and sendEvent throws
            // NullPointerException, which the catch below prints.
            connect();
            // give the channel time to discover the current cluster members
            try {
                // An interrupted sleep is ignored and the send goes ahead sooner.
                Thread.sleep(5000);
            } catch (Throwable t) {

            }
            System.out.println(StringTable.get(1538));
            sendEvent(StringTable.get(1565));
        }
        catch(Exception e) {
            // The finally block still runs after this return.
            e.printStackTrace();
            System.out.println(StringTable.get(1567) + e.getMessage());
            return;
        }
        finally {
            if(bus != null) bus.stop();
        }
    }

    public static void main(String[] args) {
        String nodeName = StringTable.get(272);
        String machineName = StringTable.get(280);
        String groupName = StringTable.get(291);

        // print some usage info
        if(args != null && (args.length == 1 || args.length > 2 )) {
            System.out.println(StringTable.get(1353));
            System.exit(0);
        } else if(args != null && args.length == 2) {
            machineName = args[0];
            groupName = args[1];
        } else {
            System.out.println(StringTable.get(445) +
                    machineName + StringTable.get(477) + groupName);
        }

        // build channel configuration
        channelName = StringTable.get(486) +
        machineName + StringTable.get(502) +
        groupName + StringTable.get(515) + StringTable.get(527) + StringTable.get(582) +
        StringTable.get(624) + StringTable.get(670) + StringTable.get(679) + StringTable.get(709) +
        StringTable.get(777) + StringTable.get(800) + StringTable.get(841) + StringTable.get(897) +
        StringTable.get(951);

        System.out.println(StringTable.get(985) + channelName);
        System.out.println(StringTable.get(1499) + nodeName);
        // The sender is started with nodeName and channelName, though start does not read either.
        new BasicClusterTestSender().start(nodeName, channelName);
    }

    /**
     * Connects to the notification bus.
     */
    private void connect() {
        try {
            // Progress is printed around each step, so a hang inside channelBus.start shows where
            // it stopped.
            System.out.println(StringTable.get(1236));
            channelBus = new NotificationBus(StringTable.get(1267), channelName);
            System.out.println(StringTable.get(158));
            channelBus.start();
            System.out.println(StringTable.get(1283));
            // LOCAL false keeps this sender's own event from reaching its own handleNotification.
            channelBus.getChannel().setOpt(Channel.LOCAL, Boolean.FALSE);
            channelBus.getChannel().setOpt(Channel.AUTO_RECONNECT, Boolean.TRUE);
            channelBus.setConsumer(this);
        } catch (Throwable e) {
            // Prints the whole exception rather than only its message, then returns with
            // channelBus possibly unset.
            System.out.println(StringTable.get(1311) +e);
        }
    }

    public void handleNotification(Serializable event)   {
        System.out.println(StringTable.get(1088) + event);
    }

    public Serializable getCache()  {
        return null;
    }

    public void memberJoined(Address address)  {
        System.out.println(StringTable.get(1069) + address);
    }

    public void memberLeft(Address address)  {
        System.out.println(StringTable.get(1052) + address);
    }

     private void sendEvent(String input) {
        System.out.println(StringTable.get(1164) + input);
        // The input is stored under a single string-table key, and sendNotification sends the
        // event to the bus members.
        ClusterEvent clusterEvent = new ClusterEvent(4);
        clusterEvent.putData(StringTable.get(1200), input);
        channelBus.sendNotification(clusterEvent);
    }
}
