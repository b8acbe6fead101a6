/*
 * Checked exception carrying a message, thrown by ServiceRoutes.run when a non-admin user requests
 * an admin route.
 */
package com.obnotra.karmadbi.rest.routes;

public class InvalidUserPermissionException extends Exception {

	private static final long serialVersionUID = 1909990L;

	public InvalidUserPermissionException(String message ) {
		super(message);
	}

	
	
}
