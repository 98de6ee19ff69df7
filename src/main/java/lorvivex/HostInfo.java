/*
 * Holds a host name with its IPv4 and IPv6 address strings.
 */
package lorvivex;

public class HostInfo {

    String strHostName;
    String strIPAddress;
    String strIPv6Address;
    
}
