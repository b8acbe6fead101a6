package com.obnotra.karmadbi.rest.service.admin;

import com.obnotra.karmadbi.JavaClassFinder;
import com.obnotra.karmadbi.rest.routes.AbstractServiceRoute;

import java.sql.Driver;
import java.util.List;

/**
 * Service Routes like Servlet to talk with java scripts
 */
public class FindJDBCDriversRest extends AbstractServiceRoute {
  @Override
  public void run() {
    // Find drivers
    new JavaClassFinder();
    List<?> drivers = JavaClassFinder.findAllMatchingTypes(Driver.class);
    jsonReturn(drivers);
	}
}
