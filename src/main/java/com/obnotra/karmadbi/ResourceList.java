/*
 * Declares only a no-argument constructor; it holds no state or behavior.
 */
package com.obnotra.karmadbi;

public class ResourceList {

    public ResourceList(){
    	super();
    }
}
