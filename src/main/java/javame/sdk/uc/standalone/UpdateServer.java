package javame.sdk.uc.standalone;

/**
 * An update server: a name and the URL of its catalog. The default server is rebuilt from the UI
 * bundle at every start, and exactly one server of the catalog is active.
 */
public class UpdateServer {

	private String name;
	private String url;
	/**
	 * Fixed at construction.
	 */
	private boolean isDefault;
	/**
	 * Starts false. setActive is the only way to change it.
	 */
	private boolean active;

	public UpdateServer(String name, String url, boolean isDefault) {
		this.name = name;
		this.url = url;
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public String getURL() {
		return url;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
