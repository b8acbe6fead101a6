/*
 * Serves files from the server's document root: doGet appends the request action to the root,
 * checks that the result stays inside the root, and readAndWriteFile streams the file with its
 * length and content type. init must run first, because doGet reads the static config it stores.
 */
package com.obnotra.miniserver.component;

import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.server.MiniHttpResponse;
import com.obnotra.miniserver.server.MiniServlet;
import com.obnotra.miniserver.server.MiniServletConfig;
import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Path;

public class OldFileRequest extends MiniServlet {

	private static Logger logger = Logger.getLogger(OldFileRequest.class);

	private static MiniServletConfig msc = null;
	
	@Override
	public void doGet(MiniHttpRequest request, MiniHttpResponse response) {
		// action is the url minus the servlet name
		logger.debug("FileRequest Start "+request.getAction());
		
		String fileName = request.getAction();
		String dirName = msc.getServerConfig().getDocumentRoot();
	
		// default directory
		String realFileName = dirName  + "/" + fileName;

		// Both paths are made absolute and normalized, so 'a/../../x' resolves outside the root
		// and is answered as not found before any file is opened.
		Path base = new File(dirName + "/").getAbsoluteFile().toPath().normalize();
		Path target = new File(realFileName).getAbsoluteFile().toPath().normalize();
		if (!target.startsWith(base)) {
			logger.error("FileRequest NOT FOUND: " + realFileName);
			response.notFound(request.getAction());
			return;
		}
			
		readAndWriteFile(request,response,realFileName);
		logger.debug("FileRequest complete");
	}
	
	
	public void readAndWriteFile(MiniHttpRequest request, MiniHttpResponse response, String fileName)
	{
		
			File file = new File(fileName);

			// Opening first sends a missing file to the not-found branch before any header is
			// written; every other error is only logged.
			try (FileInputStream fis = new FileInputStream(fileName);){

				response.setContentLength(file.length());

				response.getWriter().writeHeaders(getContentType(fileName), fileName);	
				sendBytes(fis,response.getOutputStream(),response.getWriter().getPrintWriter());
				
			} catch (FileNotFoundException e) {
				logger.error("FileRequest NOT FOUND: " + fileName);
				response.notFound(request.getAction());
				
			} catch (Exception e) {
				logger.error(e);
			}

		}
		
	@Override
	public void init(MiniServletConfig config) {
    	// Static, so this config is shared by all instances.
    	msc = config;
    }


}
