/*
 * Replaces the installed-guru XML file in the guru directory, first copying its previous contents
 * into a timestamped file under the archive directory. saveGuruList resolves the file path, calls
 * archiveGuruFile, then overwrites the file with the given XML in UTF-8. Archive problems are only
 * logged or printed, so the write goes ahead even when no backup was made.
 */
package com.obnotra.guru;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.miniserver.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GuruAdmin extends KarmaDBiTool {
	
	private static Logger logger = com.obnotra.miniserver.util.Logger.getLogger(GuruAdmin.class);
	
	/**
	 * Filled by initFromParameters from the request parameters title, dbuser and passwd.
	 */
	String title = null;
	String dbc_user = null;
	String dbc_pwd = null;
	

	public GuruAdmin(KarmaDBi md) {
		super(md);
	
	}
	
	private void initFromParameters() {
		title = this.getRequest().getParameter("title");
		dbc_user = this.getRequest().getParameter("dbuser");
		dbc_pwd = this.getRequest().getParameter("passwd");		
	}

		
	public void saveGuruList(final String xmlStr) throws IOException {
		
		String gurulfile = KarmaDBiProperties.getGuruDir("InstalledGurus.xml");
		
		// Archiving runs before the FileOutputStream opens, because opening it truncates the
		// current file and the copy would then hold nothing.
		this.archiveGuruFile(gurulfile);
		
		File fileDir = new File(gurulfile);
		 
		try
		{
			try(Writer out = new BufferedWriter(new OutputStreamWriter(
		              new FileOutputStream(fileDir), "UTF8"))) {
		 
				out.append(xmlStr);
				out.flush();
			}
		}
		catch(Exception e) {
			// The exception is logged and rethrown unchanged, so callers still see the
			// IOException.
			logger.error("saveGuruList exception: " + e);
			throw e;
		}
		
				
	}
	
	public void archiveGuruFile(String guruFilePath) {

	    String guruDir = KarmaDBiProperties.getGuruDir();
	    String archiveDir = KarmaDBiProperties.getGuruArchiveDir();
	    
        File fileToArchive = new File(guruFilePath);
        File archiveFile = new File(archiveDir);
        // Either the archive directory already exists or mkdir creates it; mkdir makes only the
        // last level, so its parent must already exist.
        if(archiveFile.exists() && archiveFile.isDirectory() || archiveFile.mkdir()) {
            // Only files under the guru directory are archived, because their path relative to it
            // is mirrored under the archive directory.
            if(guruFilePath.startsWith(guruDir) == false) {
                logger.error("Is not Guru File: " + guruFilePath);
                return;
            }
        	if(fileToArchive.isFile() == false) {
                logger.error("File does not exist: " + guruFilePath);
                return;
            	
            }
        	
        	// Example: guru dir /g/ and file /g/sub/InstalledGurus.xml give relative path
        	// sub/InstalledGurus.xml, ext xml, base name InstalledGurus and installedGuruDir sub/;
        	// the file name needs a dot for the base-name cut.
        	String fileRelPath = guruFilePath.substring(guruDir.length());
            String ext = guruFilePath.substring(guruFilePath.lastIndexOf('.')+1);
            String baseName = fileToArchive.getName().substring(0, fileToArchive.getName().lastIndexOf('.'));
            String installedGuruDir = fileRelPath.substring(0,fileRelPath.indexOf(baseName));
            
            String dateStamp = (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()));
            
            // Parts are joined by plain concatenation, so any separator between archiveDir and the
            // relative folder must already end archiveDir; the example yields archiveDir +
            // sub/InstalledGurus-yyyy-MM-dd-HH-mm-ss.xml.
            String archiveFileDir = (archiveDir+installedGuruDir);
            String archiveFileName = (archiveFileDir+baseName+"-"+dateStamp+"."+ext);

            logger.error("File: "+guruFilePath);
            logger.error("File relative path: "+fileRelPath);
            try {
                logger.error("File.name: "+fileToArchive.getName());
                logger.error("File.connical: "+fileToArchive.getCanonicalPath());
                logger.error("File.path: "+fileToArchive.getPath());
                logger.error("File.ext: "+ext);
                logger.error("File.base: "+baseName);
                logger.error("File.archive: "+archiveFileName);
                logger.error("File.installed Guru Dir: "+installedGuruDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        	
            Path originalPath = Paths.get(guruFilePath);
            Path archiveToPath = Paths.get(archiveFileName);
            Path archiveToDirPath = Paths.get(archiveFileDir);
            try {
            	// createDirectories builds the whole mirrored subfolder chain, which the single
            	// mkdir above does not.
            	if(Files.isDirectory(archiveToDirPath)==false) {
                    Files.createDirectories(archiveToDirPath);
            	}
                // The stamp has one-second resolution, so REPLACE_EXISTING lets a second archive
                // within the same second overwrite the first; copy errors are only printed.
                Files.copy(originalPath, archiveToPath, StandardCopyOption.REPLACE_EXISTING);

            } catch (IOException e) {
                e.printStackTrace();
            }                    
        }
        else {
            logger.error("Can not make dir: " + archiveDir);
        }
	}
}
