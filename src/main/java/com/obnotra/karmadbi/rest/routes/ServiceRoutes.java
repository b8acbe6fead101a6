/*
 * Maps exact request paths to route classes and runs the route chosen for a request. getInstance
 * looks up the path, creates a fresh instance by reflection and gives it the KarmaRest context;
 * run sets that context again, applies the admin check and calls the route's run. The constructor
 * builds the map once per ServiceRoutes object, and lookups are plain HashMap gets, so a path must
 * match a key exactly, case included. An unknown path ends in ClassNotFoundException and a refused
 * admin route in InvalidUserPermissionException, and both go to the caller.
 */
package com.obnotra.karmadbi.rest.routes;

import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.rest.Immersion;
import com.obnotra.karmadbi.rest.KarmaRest;
import com.obnotra.karmadbi.rest.service.KarmaRestLogin;
import com.obnotra.karmadbi.rest.service.KarmaRestLogout;
import com.obnotra.karmadbi.rest.service.KillQueryRest;
import com.obnotra.karmadbi.rest.service.OutputFormatRest;
import com.obnotra.karmadbi.rest.service.QueryHistoryMaintenanceRest;
import com.obnotra.karmadbi.rest.service.QueryHistoryRest;
import com.obnotra.karmadbi.rest.service.RunQueryRest;
import com.obnotra.karmadbi.rest.service.TestService;
import com.obnotra.karmadbi.rest.service.admin.AuditFilesRest;
import com.obnotra.karmadbi.rest.service.admin.AuditGuruFilesRest;
import com.obnotra.karmadbi.rest.service.admin.AuditGuruRest;
import com.obnotra.karmadbi.rest.service.admin.AuditRest;
import com.obnotra.karmadbi.rest.service.admin.DBDriversRest;
import com.obnotra.karmadbi.rest.service.admin.DBProfileRest;
import com.obnotra.karmadbi.rest.service.admin.FindJDBCDriversRest;
import com.obnotra.karmadbi.rest.service.admin.GroupListRest;
import com.obnotra.karmadbi.rest.service.admin.GuruAdminFileRest;
import com.obnotra.karmadbi.rest.service.admin.GuruAdminListRest;
import com.obnotra.karmadbi.rest.service.admin.GuruAdminMenuRest;
import com.obnotra.karmadbi.rest.service.admin.GuruUserRest;
import com.obnotra.karmadbi.rest.service.admin.OutputFormatsRest;
import com.obnotra.karmadbi.rest.service.admin.RunAdminRest;
import com.obnotra.karmadbi.rest.service.admin.StatisticsRest;
import com.obnotra.karmadbi.rest.service.admin.SystemStatusRest;
import com.obnotra.karmadbi.rest.service.admin.UserListRest;
import com.obnotra.karmadbi.rest.service.connection.ConnectionAdminRest;
import com.obnotra.karmadbi.rest.service.connection.ConnectionGetRest;
import com.obnotra.karmadbi.rest.service.connection.ConnectionListRest;
import com.obnotra.karmadbi.rest.service.connection.DriverListRest;
import com.obnotra.karmadbi.rest.service.connection.ProfileListRest;
import com.obnotra.karmadbi.rest.service.connection.UsersConnectionListRest;
import com.obnotra.karmadbi.rest.service.guru.GuruItemParametersRest;
import com.obnotra.karmadbi.rest.service.guru.GuruListRest;
import com.obnotra.karmadbi.rest.service.guru.GuruMenuRest;
import com.obnotra.karmadbi.rest.service.meta.MetaRestCompare;
import com.obnotra.karmadbi.rest.service.meta.MetaRestInformation;
import com.obnotra.karmadbi.rest.service.meta.MetaRestProcedureCode;
import com.obnotra.karmadbi.rest.service.meta.MetaRestProcedureDefinition;
import com.obnotra.karmadbi.rest.service.meta.MetaRestProcedureRun;
import com.obnotra.karmadbi.rest.service.meta.MetaRestTableSchema;
import com.obnotra.karmadbi.rest.service.meta.MetaRestTriggerSchema;
import com.obnotra.miniserver.util.Logger;

import java.util.HashMap;

public class ServiceRoutes {
	private static Logger logger = Logger.getLogger(ServiceRoutes.class);
	
	/**
	 * Path to route class. The raw Class type means put accepts any class; an entry is checked as
	 * a ServiceRoute only when getInstance casts the new object.
	 */
	HashMap<String, Class> serviceRoutes = null;

	public ServiceRoutes() {
		initServiceRoutes();
		
	}
	
    /**
     * returns map of the service routes
     */
	public HashMap<String, Class> getServiceRoutes() {
		// Rebuilds the table only if this package-visible field has been set to null; otherwise it
		// returns the map the constructor filled, and every caller shares that map.
		if (serviceRoutes == null) {
			initServiceRoutes();	
		}
		return serviceRoutes;
	}
	
    /**
     * returns the route
     */
	public Class getServiceRoute(String serviceRouteName) {
		// Returns null for a path with no entry; for example "/rest/query/Run" differs in case
		// from "/rest/query/run" and finds nothing.
		return getServiceRoutes().get(serviceRouteName);
	}
	
    /**
     * Each call creates a new route object, so routes keep no state between requests. The class
     * needs an accessible no-argument constructor; otherwise newInstance throws
     * InstantiationException or IllegalAccessException to the caller.
     */
    public ServiceRoute getInstance(String serviceRouteName, KarmaRest karmaRest) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    	Class serviceRouteClass;
    	ServiceRoute route;
		serviceRouteClass = getServiceRoute(serviceRouteName);
		if (serviceRouteClass != null) {
			// The cast throws ClassCastException if a mapped class does not implement
			// ServiceRoute.
			route = (ServiceRoute) serviceRouteClass.newInstance();
			
			route.setKarmaRest(karmaRest);
			return route;
			
		} else {
			// Thrown without a message, so the exception does not carry the unknown path.
			throw new ClassNotFoundException();
		}
	
    }
	
	/**
	 * Only requiresAdmin is read in this method; requiresLogin is not consulted here.
	 */
	public void run(ServiceRoute serviceRoute, KarmaRest karmaRest) throws InstantiationException, IllegalAccessException, ClassNotFoundException, InvalidUserPermissionException {
		logger.debug(new StringBuilder("Karma-REST: Service Route: ").append(serviceRoute.getClass().getName()).toString());
		// isAdmin is called on this object whenever a route requires admin, so userInfo must not
		// be null in that case.
		UserInfo userInfo = karmaRest.getKarmaDBi().getUserInfo();
		if (serviceRoute != null) {
			// Overwrites the request's query string with a fixed value before the route runs, so
			// the route sees that value and not the client's query string.
			karmaRest.getRequest().setQueryString("A");
			// Sets the context again, so a route built somewhere other than getInstance still gets
			// this request's KarmaRest.
			serviceRoute.setKarmaRest(karmaRest);
			
			// A non-admin user running an admin route is refused unless the route's fully
			// qualified class name is one of the three listed. Because the match is on the name
			// string, moving or renaming GroupListRest, DBDriversRest or OutputFormatsRest removes
			// its exemption without any error, and non-admins are then refused.
			if (serviceRoute.requiresAdmin() && ! userInfo.isAdmin()) {
				
				// these admin routes are also open to non-admin users
				if ((serviceRoute.getClass().getName().compareTo("com.obnotra.karmadbi.rest.service.admin.GroupListRest") == 0)
				|| (serviceRoute.getClass().getName().compareTo("com.obnotra.karmadbi.rest.service.admin.DBDriversRest") == 0)
				|| (serviceRoute.getClass().getName().compareTo("com.obnotra.karmadbi.rest.service.admin.OutputFormatsRest") == 0)) {
					
				} else {
					throw new InvalidUserPermissionException("User does not have permission for the requested function.");
				}
				
			}
			// Reached for admins, for routes that do not require admin, and for the three exempted
			// routes; unchecked exceptions from run pass through unchanged.
			serviceRoute.run();

		}
								
	}
	
	
	/**
	 * Fills a new map on every call, so a rebuild drops anything added later through
	 * getServiceRoutes. A repeated key would keep only the class put last.
	 */
	private void initServiceRoutes() {
		serviceRoutes = new HashMap<String, Class>();
		
		// Permission does not come from a path; it comes only from each class's requiresAdmin and
		// requiresLogin.
		serviceRoutes.put("/rest/test", TestService.class);
		
		serviceRoutes.put("/rest/immersion", Immersion.class);
		
		serviceRoutes.put("/rest/auth/logout", KarmaRestLogout.class);
		serviceRoutes.put("/rest/auth/login", KarmaRestLogin.class);
		
		serviceRoutes.put("/rest/connection/list", ConnectionListRest.class);
		serviceRoutes.put("/rest/connection/drivers", DriverListRest.class);
		serviceRoutes.put("/rest/connection/admin", ConnectionAdminRest.class);
		serviceRoutes.put("/rest/connection/get", ConnectionGetRest.class);
		serviceRoutes.put("/rest/connection/profiles", ProfileListRest.class);
		// Registered under an admin path but listed with the connection routes; the "/rest/admin/"
		// prefix grants or denies nothing by itself.
		serviceRoutes.put("/rest/admin/profileList", DBProfileRest.class);
		serviceRoutes.put("/rest/connection/usersconnlist", UsersConnectionListRest.class);
		
		// user actions component routes 
		serviceRoutes.put("/rest/query/history", QueryHistoryRest.class);
		serviceRoutes.put("/rest/query/maintenance", QueryHistoryMaintenanceRest.class);
		serviceRoutes.put("/rest/config/outputFormat", OutputFormatRest.class);
		
		// run queries component routes
		serviceRoutes.put("/rest/query/run", RunQueryRest.class);
		serviceRoutes.put("/rest/query/kill", KillQueryRest.class);
		
		// guru function's component routes
		serviceRoutes.put("/rest/guru/list", GuruListRest.class);
		serviceRoutes.put("/rest/guru/menu", GuruMenuRest.class);
		serviceRoutes.put("/rest/guru/parameters", GuruItemParametersRest.class);
		
		
		// meta data component routes
		serviceRoutes.put("/rest/meta/information", MetaRestInformation.class);
		serviceRoutes.put("/rest/meta/tableSchema", MetaRestTableSchema.class);
		serviceRoutes.put("/rest/meta/triggerSchema", MetaRestTriggerSchema.class);
		serviceRoutes.put("/rest/meta/procedureDefinition", MetaRestProcedureDefinition.class);
		serviceRoutes.put("/rest/meta/procedureCode", MetaRestProcedureCode.class);
		serviceRoutes.put("/rest/meta/procedureRun", MetaRestProcedureRun.class);
		
		serviceRoutes.put("/rest/meta/metaCompare", MetaRestCompare.class);
		
		// admin function's component routes
		serviceRoutes.put("/rest/admin/admin", RunAdminRest.class);
		serviceRoutes.put("/rest/admin/statistics", StatisticsRest.class);
		serviceRoutes.put("/rest/admin/status", SystemStatusRest.class);
		serviceRoutes.put("/rest/admin/audit", AuditRest.class);
		serviceRoutes.put("/rest/admin/auditfiles", AuditFilesRest.class);
		serviceRoutes.put("/rest/admin/guruAudit", AuditGuruRest.class);
		serviceRoutes.put("/rest/admin/guruAuditfiles", AuditGuruFilesRest.class);
		// These three admin-path routes are the only ones that ServiceRoutes.run lets non-admins
		// reach, matched by class name.
		serviceRoutes.put("/rest/admin/outputFormatList", OutputFormatsRest.class);
		serviceRoutes.put("/rest/admin/dbDriverList", DBDriversRest.class);
		serviceRoutes.put("/rest/admin/groupList", GroupListRest.class);
		serviceRoutes.put("/rest/admin/userList", UserListRest.class);
		serviceRoutes.put("/rest/admin/guruUserList", GuruUserRest.class);
		serviceRoutes.put("/rest/admin/findDriverLocations", FindJDBCDriversRest.class);
		
		// admin function's component guru administration routes
		serviceRoutes.put("/rest/admin/guru/admin/list", GuruAdminListRest.class);
		serviceRoutes.put("/rest/admin/guru/admin/menu", GuruAdminMenuRest.class);
		serviceRoutes.put("/rest/admin/guru/admin/file", GuruAdminFileRest.class);
		
	}

}
