package javame.sdk.uc.standalone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Properties;

/**
 * Provider of SDK specific informations and features. Should be implemented for specific execution environment.
 */
public abstract class UpdateCenterProvider {

	private FileLockHandler ucLock = null;
	private FileLockHandler dmLock = null;
	private String sdkVersion;

	/**
	 * Create {@link UpdateCatalog} for current instance
	 * @return new {@link UpdateCatalog}. Every returned instance should be different
	 */
	public UpdateCatalog createUpdateCatalog() {
		return new UpdateCatalog(this);
	}

	/**
	 * @return current updates directory - initializes and create updates dir if not exists
	 */
	public File getUpdatesDir() {
		// mkdirs() runs on every call and its result is not checked.
		File result = new File(findReleaseDir(), "updates");
		result.mkdirs();
		return result;
	}

	/**
	 * Force <b>Device Manager</b> closed
	 */
	protected abstract void closeDeviceManager();

	/**
	 * This method runs before the <b>Device Manager</b> lock is acquired
	 * in {@link #lockDeviceManager(LockSupportHandler)}
	 */
	protected void prepareToLockDeviceManager() {
	}

	/**
	 * @return current SDK version or 'unknown' if error occurs
	 */
	public String getSDKVersion() {
		// The value is cached after the first call. Any failure, including a missing version key,
		// caches "unknown", so the file is not read again.
		if (sdkVersion == null) {
			InputStream is = null;
			try {
				is = new FileInputStream(new File(new File(findToolkitHome(), "toolkit-lib"), "tools.compatibility"));
				Properties p = new Properties();
				p.load(is);
				sdkVersion = p.getProperty("version");
			} catch (Throwable t) {
				sdkVersion = null;
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					//ignore
				}
			}
			if (sdkVersion == null) {
				sdkVersion = "unknown";
			}
		}

		return sdkVersion;
	}

	/**
	 * @return instance of {@link ProxySupplier} or null
	 */
	public ProxySupplier getProxySupplier() {
		return null;
	}

	/**
	 * Lock <b>Device Manager</b>. Waits until the lock is acquired and then closes the <b>Device Manager</b>
	 * 
	 * @param lockSupportHandler {@link LockSupportHandler} which shows some message to user while thread lock
	 * @return <code>true</code> if file locked otherwise <code>false</code>
	 */
	protected boolean lockDeviceManager(final LockSupportHandler lockSupportHandler) {
		lockSupportHandler.showBlockDialogAndRunOperation(new Thread(new Runnable() {
			@Override
			public void run() {
				prepareToLockDeviceManager();
				// lock() blocks until no other process holds the file.
				// prepareToLockDeviceManager() runs first, and the Device Manager is closed only
				// once the lock is held.
				dmLock = new FileLockHandler(getDeviceManagerLockFilePointer(), true);
				if (dmLock.isLocked()) {
					closeDeviceManager();
				}
				lockSupportHandler.disposeBlockDialog();
			}
		}, "Stopping Device Manager Thread"), "LBL_StopDeviceManager");

		// This is read after showBlockDialogAndRunOperation returns. It depends on that call
		// blocking until the worker thread has set dmLock and disposed the dialog.
		if (!dmLock.isLocked()) {
			dmLock.releaseLockFile();
			lockSupportHandler.showError(UIUtils.getUIString("TITLE_ERROR"), UIUtils.getUIString("ERR_DeviceManagerCloseError"));
		}
		return dmLock.isLocked();
	}

	/**
	 * Try to lock Update Center. Fails if the toolkit home is not writable, if the skin creator
	 * lock is held or if the Update Center is already locked.
	 * 
	 * @param lockSupportHandler {@link LockSupportHandler} which shows message to user in case locking failed
	 * @return <code>true</code> if file locked otherwise <code>false</code>
	 */
	@SuppressWarnings("resource")
	protected boolean tryUpdateCenterLock(LockSupportHandler lockSupportHandler) {
		File test;
		try {
			// Write access to the toolkit home is tested by creating a temporary file. If it
			// cannot be deleted right away, it is removed at JVM exit.
			test = File.createTempFile("test", ".uc", findToolkitHome());
			if (!test.delete()) {
				test.deleteOnExit();
			}
		} catch (IOException e) {
			lockSupportHandler.showError(UIUtils.getUIString("TITLE_ERROR"), UIUtils.getUIString("ERR_NoWriteAccess"));
			return false;
		}

		FileLockHandler skinCreatorLock = new FileLockHandler(getSkinCreatorLockFilePointer(), false);
		// tryLock succeeds only when no other process holds the skin creator lock. The Update
		// Center lock is taken while that lock is still held, and the skin creator lock is then
		// released whatever the outcome.
		if (skinCreatorLock.isLocked()) {
			ucLock = new FileLockHandler(getUCLockFilePointer(), false);
			skinCreatorLock.release();

			// A failed attempt still leaves the file open, so it is closed here.
			if (!ucLock.isLocked()) {
				ucLock.releaseLockFile();
				lockSupportHandler.showError(UIUtils.getUIString("TITLE_ERROR"), UIUtils.getUIString("ERR_AlreadyStarted"));
			}
			return ucLock.isLocked();
		} else {
			skinCreatorLock.releaseLockFile();
			lockSupportHandler.showError(UIUtils.getUIString("TITLE_ERROR"), UIUtils.getUIString("ERR_SkinCreatorStarted"));
			return false;
		}
	}

	/**
	 * Release Update Center lock
	 */
	public void releaseUpdateCenterLock() {
		if (ucLock != null) {
			ucLock.release();
		}
	}

	/**
	 * Release Device Manager lock
	 */
	public void releaseDeviceManagerLock() {
		if (dmLock != null) {
			dmLock.release();
		}
	}

	private File getUCLockFilePointer() {
		return new File(findReleaseDir(), "uc.lock");
	}

	private File getDeviceManagerLockFilePointer() {
		return new File(findReleaseDir(), "device-manager.lock");
	}

	private File getSkinCreatorLockFilePointer() {
		return new File(findReleaseDir(), "device-editor.lock");
	}

	/**
	 * @return current toolkit home
	 */
	public abstract File findToolkitHome();

	/**
	 * @return current release directory
	 */
	abstract protected File findReleaseDir();

	/**
	 * Interface which is responsible for notifying the user about an opened <b>Device Manager</b>.
	 */
	public static interface OpenedDeviceManagerNotifier {

		/**
		 * Informs about opened <b>Device Manager</b>
		 */
		public void showNotification();

	}

	/**
	 * Interface which provides proxy access according to remote resource type
	 */
	public static interface ProxySupplier {

		/**
		 * @param url remote resource URL
		 * @return instance of {@link Proxy} for specified <code>url</code>
		 */
		public Proxy getProxyFor(URL url);

	}

	public interface LockSupportHandler {

		/**
		 * Run block dialog and specified operation
		 * @param operation {@link Thread} to start
		 * @param textKey message to show in block dialog
		 */
		public void showBlockDialogAndRunOperation(Thread operation, String textKey);
		
		/**
		 * Dispose previously showed block dialog
		 */
		public void disposeBlockDialog();

		/**
		 * Show error message
		 * @param title title to show 
		 * @param message message to show
		 */
		public void showError(String title, String message);

	}

	/**
	 * Helper class to perform Update Center locking
	 */
	private static class FileLockHandler {

		private FileLock lock;
		private RandomAccessFile lockFile;

		public FileLockHandler(File lockFile, boolean tryUntilSuccess) {
			boolean run = true;
			while (run) {
				run = false;
				try {
					// A retry reuses the file opened by the first attempt, so retries open no more
					// handles.
					if (this.lockFile == null) {
						this.lockFile = new RandomAccessFile(lockFile, "rw");
					}
					if (tryUntilSuccess) {
						lock = this.lockFile.getChannel().lock();
					} else {
						lock = this.lockFile.getChannel().tryLock();
					}
				} catch (OverlappingFileLockException ofle) {
					lock = null;
					if (tryUntilSuccess) {
						run = true;
						//wait before the next attempt
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							//ignore
						}
					}
				} catch (Exception e) {
					lock = null;
				}
			}
		}

		public boolean isLocked() {
			return lock != null;
		}

		public void releaseLockFile() {
			if (lockFile != null) {
				try {
					// Closing the file also releases any lock held through its channel.
					lockFile.close();
				} catch (IOException e) {
					//ignore
				}
			}
		}

		public void release() {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					//ignore
				}
			}

			releaseLockFile();
		}

	}

}
