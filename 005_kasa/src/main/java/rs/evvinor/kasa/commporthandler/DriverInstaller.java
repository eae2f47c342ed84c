package rs.evvinor.kasa.commporthandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JDialog;

import rs.evvinor.kasa.util.FileTool;
import rs.evvinor.kasa.util.OSTool;
import rs.evvinor.kasa.util.PzFileUtility;

/**
 * Java utility class for installation of required rxtx drivers.
 *
 */
public class DriverInstaller {

	/*
	 * Static constructor. Sets path names for jar and shared object files depending
	 * on operating system.
	 */
	private static String javaJarPath;
	private static String javaSharedObjectPath;
	
	static {
		
		if (OSTool.isWindows()) {
			// java.home points at the running JRE; jars go to lib/ext and the native library to
			// bin on Windows.
			javaJarPath = System.getProperties().getProperty("java.home")  + "\\lib\\ext\\";
			javaSharedObjectPath = System.getProperties().getProperty("java.home")  + "\\bin\\";
		} else if (OSTool.isUnix()){
			javaJarPath = System.getProperties().getProperty("java.home") + "/lib/ext/";
			// On Unix-like systems the native library sits in an architecture-named folder, e.g.
			// lib/amd64/ when os.arch is "amd64". On any other OS both paths stay null.
			javaSharedObjectPath = System.getProperties().getProperty("java.home")  + "/lib/" + System.getProperties().getProperty("os.arch") + "/";
		}
	}
	
	/**
	 * Installs drivers for current OS.
	 */
	public static void install() throws IOException {
		if (OSTool.isWindows()) {
			// copy jar and DLL into the running JRE
			fromResourceToFile("rs/evvinor/kasa/resource/drivers/RXTXcomm.jar", javaJarPath + "RXTXcomm.jar");
			fromResourceToFile("rs/evvinor/kasa/resource/drivers/win/rxtxSerial.dll", javaSharedObjectPath + "rxtxSerial.dll");
		} else if (OSTool.isUnix()) {
			// The jar resource and file name here are spelled RXTXComm.jar, unlike the Windows
			// branch and install(JDialog).
			fromResourceToFile("rs/evvinor/kasa/resource/drivers/RXTXComm.jar", javaJarPath + "RXTXComm.jar");
			fromResourceToFile("rs/evvinor/kasa/resource/drivers/lin/librxtxSerial.so", javaSharedObjectPath + "librxtxSerial.so");
		}
	}
	
	/**
	 * Installs drivers for current OS. Displays a dialog for user to choose path to
	 * JRE for which to install drivers.
	 */
	public static void install(JDialog parent) throws IOException {
		
		
		// Let user choose JRE path 
		File chosen = PzFileUtility.selectDirectory("Izaberi jre direktorijum", parent);
		String dirName = chosen == null ? null : chosen.getCanonicalPath();
		
		// If cancel is chosen return
		if(dirName == null) { 
			// Returns without creating folders or copying anything.
			return; 
		} else {

			// If the target driver folders do not exist, make them
			if(OSTool.isWindows()) {
				File dir = new File(dirName + "\\lib\\ext");
				if(!dir.exists()) {
					// Target folders are created first because FileOutputStream cannot create
					// missing parent directories.
					dir.mkdirs();
				}
				
				File dir1 = new File(dirName + "\\bin");
				if(!dir1.exists()) {
					dir1.mkdirs();
				}
				
	
			} else if (OSTool.isUnix()){
				File dir = new File(dirName + "/lib/ext/");
				if(!dir.exists()) {
					dir.mkdirs();
				}
				
				// Uses the architecture of the running JVM, not of the chosen JRE.
				File dir1 = new File(dirName  + "/lib/" + System.getProperties().getProperty("os.arch") + "/");
				if(!dir1.exists()) {
					dir1.mkdirs();
				}
				
			}
			
			if(OSTool.isWindows()) {
				// copy jar and DLL into the chosen JRE
				fromResourceToFile("rs/evvinor/kasa/resource/drivers/RXTXcomm.jar", dirName + "\\lib\\ext\\RXTXcomm.jar");
				fromResourceToFile("rs/evvinor/kasa/resource/drivers/win/rxtxSerial.dll", dirName + "\\bin\\rxtxSerial.dll");
			} else if (OSTool.isUnix()) {
				fromResourceToFile("rs/evvinor/kasa/resource/drivers/RXTXcomm.jar", dirName + "/lib/ext/RXTXcomm.jar");
				fromResourceToFile("rs/evvinor/kasa/resource/drivers/lin/librxtxSerial.so", dirName  + "/lib/" + System.getProperties().getProperty("os.arch") + "/librxtxSerial.so");
			}
		}
	}
	
	/**
	 * Copy all content from given source directory path to destination directory path
	 */
	 private static void copyDirectoryContents(String fromDirectory, String toDirectory) throws IOException {
		 
		 File[] list = listFiles(fromDirectory);
		 
		 // Copy file elements from jar path
		 for(int i = 0; i < list.length; i++) {
			 if(!list[i].isFile()) {
				 continue;
			 }
			 
			 // Source path is joined directly to the file name, so fromDirectory must end with a
			 // separator.
			 FileTool.copy(fromDirectory + list[i].getName(), toDirectory);
		 }
	}
	
	public static Boolean isInstalled() throws Exception {
		
		if (OSTool.isWindows()) {
		
			
			// On Windows the jar is looked up as RXTXComm.jar.
			File file = new File(javaJarPath + "RXTXComm.jar");

			if(!file.exists()) {
				return false;
			}
			
			file = new File(javaSharedObjectPath + "rxtxSerial.dll");

			if(!file.exists()) {
				return false;
			}

		} else if (OSTool.isUnix()){
						
			File file = new File(javaJarPath + "RXTXComm.jar");

			// install() writes RXTXComm.jar, install(JDialog) RXTXcomm.jar.
			if(!file.exists() && !new File(javaJarPath + "RXTXcomm.jar").exists()) {
				return false;
			}
			
			file = new File(javaSharedObjectPath + "librxtxSerial.so");

			if(!file.exists()) {
				return false;
			}
		}
		
		// On an OS that is neither Windows nor Unix-like no file is checked, so this reports
		// installed.
		return true;
	}
	
	/**
	 * Goes into all files in driverDirectory and checks if a file with the same name is present in systemDirectory
	 */
	private static Boolean folderContainsAllFiles(String driverDirectory, String systemDirectory) {
		 
		 File[] list = listFiles(driverDirectory);
		 
		 for(int i = 0; i < list.length; i++) {
			 if(!list[i].isFile()) {
				 continue;
			 }
			 // systemDirectory must end with a separator, since the name is appended directly.
			 File f = new File(systemDirectory + list[i].getName());

			 if(!f.exists()) {
				 return false;
			 } 
		 }
		 return true;
	}

	/**
	 * Lists files present in folder
	 */
    private static File[] listFiles(String driverDirectory) {
		File folder = new File(driverDirectory);
		// Returns null when the path does not exist or is not a directory; both callers then fail
		// on list.length.
		File[] listOfFiles = folder.listFiles(); 
		return listOfFiles;
	}
    
	/**
	 * Writes file from jar file to system file
	 */
	public static void fromResourceToFile(String resourcePath, String filePath) throws IOException {
    	// Creating destination file
		File f = new File(filePath);
    	// Opening buffer for reading from resources file
		InputStream is = DriverInstaller.class.getClassLoader().getResource(resourcePath).openStream();
    	// Opening buffer for writing in system file
        FileOutputStream fos = new FileOutputStream(f);
        // Copies in 4 KB chunks until read reports end of stream.
        byte[] buffer = new byte[4*1024];
        int length;
        // Writing file
        while ((length = is.read(buffer)) > 0) {
            fos.write(buffer, 0, length);
        }
        // Freeing resources
        fos.close();
        // Streams are closed only on success; an exception while copying leaves both open.
        is.close();
	}
	
	public static void main(String[] args) {
		
		try {
			
			
			DriverInstaller.isInstalled();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			DriverInstaller.isInstalled().booleanValue();
			DriverInstaller.install(null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("aaa");
		
	}
	
}
