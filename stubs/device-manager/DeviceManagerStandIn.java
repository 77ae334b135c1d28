// Device manager stand-in: the toolkit's device manager is a separate program that can't be had
// here. It starts an RMI registry on a free port of localhost, writes that port into the given
// file, serves a JMX connector under the given context name and registers the DeviceManager MBean,
// whose closeDeviceManager operation prints a line and ends the stand-in.
// Usage: java stubs/device-manager/DeviceManagerStandIn.java <port file> <JMX context name>
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

public class DeviceManagerStandIn {

	public interface DeviceManagerMBean {
		void closeDeviceManager();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		int port;
		try (ServerSocket free = loopback.createServerSocket(0)) {
			port = free.getLocalPort();
		}
		LocateRegistry.createRegistry(port, null, loopback);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		DeviceManagerMBean deviceManager = () -> {
			System.out.println("Device manager stand-in: closeDeviceManager called, closing");
			// the reply goes back to the caller before the stand-in ends
			new Thread(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// end anyway
				}
				System.exit(0);
			}).start();
		};
		mbs.registerMBean(new StandardMBean(deviceManager, DeviceManagerMBean.class),
				new ObjectName(mbs.getDefaultDomain() + ":object=DeviceManager"));
		JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/" + args[1]),
				Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback), mbs).start();
		Files.write(Paths.get(args[0]), Integer.toString(port).getBytes("US-ASCII"));
		System.out.println("Device manager stand-in: RMI registry port " + port + " written to " + args[0]);
	}
}
