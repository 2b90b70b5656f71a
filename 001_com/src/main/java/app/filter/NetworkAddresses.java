/*
 * Finds local IP addresses by looking up the host name first and enumerating every network
 * interface when that lookup yields only a loopback address. getLocalAddress and getAllAddresses
 * both rely on collectAddresses for that fallback, and both report failures as
 * UnknownHostException.
 */
package app.filter;

import app.strings.StringTable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkAddresses {
	
	public static InetAddress getLocalAddress() throws UnknownHostException {
		InetAddress address = InetAddress.getLocalHost();
		if (address.isLoopbackAddress()) {
			// try other addresses
			InetAddress[] array = collectAddresses();
			// Takes the first non-loopback IPv4 address in interface order; if there is none, the
			// loopback local-host address is returned unchanged.
			for (int i = 0; i < array.length; i++) {
				if (!array[i].isLoopbackAddress() && array[i] instanceof Inet4Address) {
					address = array[i];
					break;
				}
			}
		}
		return address;
	}
	
	public static InetAddress[] getAllAddresses() throws UnknownHostException {
		InetAddress[] array = InetAddress.getAllByName(StringTable.get(114329));
		// Any result count other than one is returned as is, so only a single loopback result
		// leads to the interface scan.
		if (array.length != 1) {
			return array;
		}
		if (!array[0].isLoopbackAddress()) {
			return array;
		}
		// try other addresses
		return collectAddresses();
	}
	
	// collects the addresses of all network interfaces
	private static InetAddress[] collectAddresses() throws UnknownHostException {
        ArrayList addressList = new ArrayList();
        Enumeration e = null;
        try {
            e = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException se) {
            // A failure to list interfaces is rethrown as UnknownHostException so the method keeps
            // its declared exception type.
            throw new UnknownHostException(StringTable.get(114329));
        }
        while (e.hasMoreElements()) {
            Enumeration ee = ((NetworkInterface)e.nextElement()).getInetAddresses();
            while (ee.hasMoreElements()) {
                addressList.add(ee.nextElement());
            }	
        }
        InetAddress[] array = new InetAddress[addressList.size()];
        for (int i = 0; i < array.length; i++) {
			array[i] = (InetAddress)addressList.get(i);
		}
		return array;
	}
	
}
