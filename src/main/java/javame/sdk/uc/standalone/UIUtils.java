package javame.sdk.uc.standalone;

import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * Gives the update center's texts from its UI bundle and prepares actions with them.
 */
public class UIUtils {

	/**
	 * Loaded once, when the class is loaded; a missing bundle fails class initialisation.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("javame.sdk.uc.standalone.Bundle");

	public static String getUIString(String key) {
		// Throws MissingResourceException for an unknown key.
		return BUNDLE.getString(key);
	}

	public static void initAction(Action action, String key) {
		action.putValue(Action.NAME, getUIString(key));
	}

	public static void printException(Throwable t) {
		t.printStackTrace();
	}
}
