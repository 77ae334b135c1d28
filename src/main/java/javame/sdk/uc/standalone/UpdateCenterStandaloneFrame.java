/*
 * Opens the update center as a standalone Swing window, using toolkit paths and device manager
 * connection details passed on the command line. create first builds the provider and asks it for
 * the update-center lock; the frame is built only when that succeeds, and the frame releases the
 * lock once its window is closed. The provider's constructor changes process-wide state: it sets
 * an RMI system property, installs a security manager and replaces the default proxy selector with
 * one that skips proxies for loopback hosts. closeDeviceManager reads the device manager's RMI
 * port from a small file and asks it over JMX to shut down.
 */
package javame.sdk.uc.standalone;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class UpdateCenterStandaloneFrame extends JFrame {
	
	public static UpdateCenterStandaloneFrame create(File toolkitHome, File releaseDir, String deviceManagerHost, File rmiRegistryFile, String deviceManagerContext, AtomicBoolean running) {
		final UpdateCenterProviderStandalone ucProvider = new UpdateCenterProviderStandalone(toolkitHome, releaseDir, deviceManagerHost, rmiRegistryFile, deviceManagerContext);
		// A failed lock leaves no frame to hold or release it, and the null result makes main exit
		// with status 1.
		if (!ucProvider.tryUpdateCenterLock((Window) null)) {
			return null;
		}
		return new UpdateCenterStandaloneFrame(ucProvider, running);
	}
	
	/**
	 * Arguments: toolkit home, release dir, device manager host, device manager RMI registry port
	 * file, device manager JMX context name. Exits with 1 when the update center cannot start,
	 * and with 0 once its window is closed.
	 */
	public static void main(String[] args) {
		// All five arguments are required; with fewer, indexing args throws before any window
		// exists.
		UpdateCenterStandaloneFrame frame = create(new File(args[0]), new File(args[1]), args[2], new File(args[3]), args[4], new AtomicBoolean());
		if (frame == null) {
			System.exit(1);
		}
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}
	
	private UpdateCenterStandaloneFrame(final UpdateCenterProviderStandalone ucProvider, AtomicBoolean running) {
		super(UIUtils.getUIString("CTL_UpdateCenterAction")); //$NON-NLS-1$
		setIconImage(new ImageIcon(getClass().getResource("/uc.png")).getImage());
		setContentPane(new UpdateCenterPanel(this, ucProvider, running));
		// The close button does nothing by itself, so windowClosed (and with it the lock release
		// below and main's exit) fires only once something disposes the frame.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);
		pack();
		setResizable(true);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				ucProvider.releaseUpdateCenterLock();
			}
		});
	}
		
	private static class UpdateCenterProviderStandalone extends UpdateCenterProviderSwing {

		private File toolkitHome;
		private File releaseDir;
		private String deviceManagerHost;
		private File rmiRegistryFile;
		private String deviceManagerContext;
		
		private UpdateCenterProviderStandalone(File toolkitHome, File releaseDir, String deviceManagerHost, File rmiRegistryFile, String deviceManagerContext) {
			this.toolkitHome = toolkitHome;
			this.releaseDir = releaseDir;
			this.deviceManagerHost = deviceManagerHost;
			this.rmiRegistryFile = rmiRegistryFile;
			this.deviceManagerContext = deviceManagerContext;
			// Disable codebase loading. This is the same as the argument
			// -Djava.rmi.server.useCodebaseOnly=true.
			System.setProperty("java.rmi.server.useCodebaseOnly", "true");
			
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
					// allow anything.
				}
			});
			
			// The previous selector is captured before the replacement is installed, so
			// non-loopback lookups and failure reports go to it rather than back into the new
			// selector.
			final ProxySelector defaultProxySelector = ProxySelector.getDefault();
			ProxySelector.setDefault(new ProxySelector() {
				
				// Bits 48 to 57 are set, one per character '0' to '9'; the high mask is zero, so
				// no character at or above '@' counts as a digit.
				private final long L_DIGIT = lowMask('0', '9');
		        private final long H_DIGIT = 0L;
		        // Accepts "::1", the full form "0:0:0:0:0:0:0:1", and compressed forms with one to
		        // six "0:" groups before "::1", such as "0:0::1".
		        private final Pattern loopbackPattern = Pattern.compile("::1|(0:){7}1|(0:){1,6}:1");
		        // Holds the value of the last byte scanByte parsed; the returns below use it to
		        // require that the final byte be above zero.
		        private int number;
		        
		        private boolean isLoopback(String host) {
		        	if (host == null || host.length() == 0) {
		        		return false;
		        	}
		        	if (host.equalsIgnoreCase("localhost")) {
		        		return true;
		        	}
	                // caller is looking for an IPV4 address
	                if (host.startsWith("127.")) {
	                    int index = 4;
	                    int dlen = host.length(), n;

	                    // slurp up three more decimal bytes, with preceding dots
	                    if ((n = scanByte(host, index, dlen)) <= index)
	                        return false;
	                    index = n;

	                    if ((n = scan(host, index, dlen, '.')) <= index)
	                        return (n == dlen && number>0);
	                    index = n;

	                    if ((n = scanByte(host, index, dlen)) <= index)
	                        return false;
	                    index = n;

	                    if ((n = scan(host, index, dlen, '.')) <= index)
	                        return (n == dlen && number>0);
	                    index = n;

	                    if ((n = scanByte(host, index, dlen)) <= index)
	                        return false;

	                    return (n == dlen && number>0);
	                } else if ( host.endsWith(":1") ) {
						// might be an ipv6 address like 0:0:0:0:0:0:0:1 ( any # of 0s before the 1)
						return loopbackPattern.matcher(host).matches();
	                }
	                return false;				
		        }
		        
		        private long lowMask(char from, char to) {
		            long mask = 0;
		            // Both ends are clamped to 0..63 so the shift stays within one long.
		            int f = Math.max(Math.min(from, 63), 0);
		            int t = Math.max(Math.min(to, 63), 0);
		            for (int i = f; i <= t; i++) {
		                mask |= (1L << i);
		            }
		            return mask;
		        }
		        
		        private int scanByte(String src, int offset, int end) {
		            int i = offset;
		            i = scan(src, i, end, L_DIGIT, H_DIGIT);
		            if (i <= offset)
		                return i;
		            try {
		                number = Integer.parseInt(src.substring(offset, i));
		            } catch (NumberFormatException e) {
		                // too many digits for an int, so over 255 too
		                return offset;
		            }
		        	// A value such as "300" is rejected by returning the starting offset, as if no
		        	// byte had been read.
		        	if (number > 255)
		        		return offset;
		        	return i;
		        }
		        
		        private int scan(String src, int offset, int end, char c) {
		            if (offset < end && src.charAt(offset) == c)
		                return offset + 1;
		            return offset;
		        }
		        
		        private int scan(String src, int offset, int end, long lowMask, long highMask) {
		            int i = offset;
		            while ((i < end) && match(src.charAt(i), lowMask, highMask)) {
		                i++;
		            }
		            return i;
		        }
		        
		        private boolean match(char c, long lowMask, long highMask) {
		            // Characters below '@' (64) test their own bit in lowMask, those from 64 to
		            // 127 test bit c - 64 in highMask, and non-ASCII characters never match.
		            if (c < '@') {
		                return (((1L << c) & lowMask) != 0);
		            } else if (c < 0x80) {
		                return (((1L << (c - '@')) & highMask) != 0);
		            } else {
		                return false;
		            }
		        }

				@Override
				public List<Proxy> select(URI uri) {
					// getHost can be null, for example for URIs without an authority; isLoopback
					// then returns false and the default selector decides.
					if (isLoopback(uri.getHost())) {
						// Do not use proxy for loopback addresses
						return Arrays.asList(Proxy.NO_PROXY);
					}
					return defaultProxySelector.select(uri);
				}
				
				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
					// Simply delegate to the default proxy selector
					defaultProxySelector.connectFailed(uri, sa, ioe);
				}
			});
		}

		@Override
		public File findToolkitHome() {
			return toolkitHome;
		}
		
		@Override
		protected File findReleaseDir() {
			return releaseDir;
		}
		
		private int getDeviceManagerPort() {
			long length = rmiRegistryFile.length();
			// Refuse to process files of more then 5 bytes, as this seems quite strange
			if (length > 5) {
				return -1;
			}
			try {
				FileReader fileReader = null;
				try {
					fileReader = new FileReader(rmiRegistryFile);
					char[] text = new char[(int) length];
					int offset = 0;
					int total;
					// Reads until the buffer is full or the file ends early; only the characters
					// actually read are parsed, so an empty or shortened file gives an unparsable
					// string and -1.
					while (offset < length 
						&& (total = fileReader.read(text, offset, (int) length - offset)) != -1) {
						offset += total;
					}
					try {
						return Integer.parseInt(new String(text, 0, offset));
					} catch (NumberFormatException e) {
						return -1;
					}
				} finally {
					if (fileReader != null) {
						fileReader.close();
					}
				}
			} catch (IOException e) {
				return -1;
			}
		}
		
		@Override
		protected void closeDeviceManager() {
			// retrieve device manager port if possible
			int deviceManagerPort = getDeviceManagerPort();
			// Every failure in reading the port arrives here as -1.
			if (deviceManagerPort < 0) {
				// if the port cannot be read, simply do nothing
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> env = new HashMap();
			// Tells JNDI to resolve the service name through an RMI registry.
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
    		try {
	    		JMXConnector jmxConnector = null;
				try {
					jmxConnector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + deviceManagerHost + ":" + deviceManagerPort + "/" + deviceManagerContext), env);
					MBeanServerConnection mbsc = jmxConnector.getMBeanServerConnection();
					// Calls the no-argument operation closeDeviceManager on the MBean named
					// object=DeviceManager in the server's default domain.
					mbsc.invoke(new ObjectName(mbsc.getDefaultDomain() + ":object=DeviceManager"), "closeDeviceManager", new Object[0], new String[0]);
				} finally {
					if (jmxConnector != null) {
						// The connector is closed even when the lookup or invoke fails; any such
						// failure is then swallowed by the outer catch.
						jmxConnector.close();
					}
				}
	    	} catch (Exception e) {
	    		// if we cannot close device manager, we simply do nothing
	    	} 
		}
	}
}
