package com.obnotra.karmadbi.install;

/**
 * Thrown if there is an error in the installation of KarmaDBi.
 */
public class InstallationException extends Exception {
	static final long serialVersionUID = 1;

	/**
	 * Constructor for installation exception.
	 */
	public InstallationException() {
		super();
	}
	/**
	 * Constructor for installation exception.
	 * @param message The error message.
	 */
	public InstallationException(String message) {
		super(message);
	}
}
