package javame.sdk.uc.standalone;

import java.io.File;

/**
 * Provider over a toolkit home and a release dir of the test's own; it has no device manager.
 */
class TestProvider extends UpdateCenterProviderSwing {

	private final File toolkitHome;
	private final File releaseDir;

	TestProvider(File toolkitHome, File releaseDir) {
		this.toolkitHome = toolkitHome;
		this.releaseDir = releaseDir;
	}

	@Override
	public File findToolkitHome() {
		return toolkitHome;
	}

	@Override
	protected File findReleaseDir() {
		return releaseDir;
	}

	@Override
	protected void closeDeviceManager() {
	}
}
