/*
 * Command-line listener that joins a JGroups NotificationBus and prints every notification and
 * membership change it receives. main picks the machine and group names and builds the channel
 * configuration into the static channelName, which connect reads. For that reason channelName must
 * be set before start runs. start connects and then sleeps indefinitely, while the Consumer
 * callbacks print events as JGroups delivers them.
 */
package com.bridalix.tests;

import strings.StringTable;

import java.io.BufferedReader;
import java.io.Serializable;

import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.blocks.NotificationBus;

public class BasicClusterTestReceiver implements NotificationBus.Consumer {
    private static final String BUS_NAME = "opinio_test_bus"; // default bus name

    NotificationBus bus=null;
    BufferedReader reader=null;
    String name;
    final long timeout=0;

    private static String channelName=null;
    private NotificationBus channelBus=null;

    public BasicClusterTestReceiver() {
    }

    /**
     * Neither parameter is read here; connect uses the static channelName. The sleep loop ends
     * only through an exception, such as an interruption, which is printed.
     */
    public void start(String machineName, String groupName) {
        try {
            connect();

            System.out.println(StringTable.get(1096));
            // keep listening until the process is stopped
            while (true) {
                Thread.sleep(1000);
            }


        }
        catch(Exception e) {
            System.out.println(StringTable.get(1126) + e.getMessage());
        }
        finally {
            if(bus != null) bus.stop();
        }
    }

    public void handleNotification(Serializable event)   {
        System.out.println(StringTable.get(1088) + event);
    }

    /**
     * Returns no cache state, so this member supplies none to the bus.
     */
    public Serializable getCache()  {
        return null;
    }

    public void memberJoined(Address address)  {
        System.out.println(StringTable.get(1069) + address);
    }

    public void memberLeft(Address address)  {
        System.out.println(StringTable.get(1052) + address);
    }

    public static void main(String[] args) {
        String nodeName = StringTable.get(272);
        String machineName = StringTable.get(280);
        String groupName = StringTable.get(291);

        // print some usage info
        if(args != null && (args.length == 1 || args.length > 2 )) {
            System.out.println(StringTable.get(297));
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
        System.out.println(StringTable.get(1004) + nodeName);
        // nodeName is handed to start, which does not read it.
        new BasicClusterTestReceiver().start(nodeName, channelName);
    }

    /**
     * Connects to the notification bus.
     */
    private void connect() {
        try {
            System.out.println(StringTable.get(158));

            // Creates the bus with the configuration in channelName and joins the group on start.
            channelBus = new NotificationBus(StringTable.get(212), channelName);
            channelBus.start();
            // With LOCAL false, the channel does not deliver this member's own messages back to
            // it. AUTO_RECONNECT makes the channel reconnect if the stack shuts it down.
            channelBus.getChannel().setOpt(Channel.LOCAL, Boolean.FALSE);
            channelBus.getChannel().setOpt(Channel.AUTO_RECONNECT, Boolean.TRUE);
            // The consumer is registered only after the channel is started.
            channelBus.setConsumer(this);
        } catch (Throwable e) {
            // Every failure, Errors included, is printed and swallowed, so start still enters its
            // wait loop even without a connected bus.
            System.out.println(StringTable.get(228) +e.getMessage());
        }
    }
}
