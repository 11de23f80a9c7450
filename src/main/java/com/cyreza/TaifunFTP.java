/*
 * Exposes an App Inventor component that downloads files from an FTP server, uploads a local file
 * and creates remote directories. The designer properties only store the server address,
 * credentials and transfer type in fields. Download, Upload and CreateDirectory run on the UI
 * thread, do any quick local checks there, then hand the blocking FTP work to a background thread.
 * Each background method builds a fresh FTPClient, calls login, does its work and disconnects. It
 * then posts exactly one AfterDownload, AfterUpload or AfterCreatingDirectory event back through
 * the activity. Local paths are resolved against external storage by completeFileName.
 */
package com.cyreza;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP extension: download and upload files and create remote directories.
 */
@DesignerComponent(
	    version = TaifunFTP.VERSION,
	    description = "FTP extension. Version " + TaifunFTP.VERSION + "b" +
        " as of 2016-10-16 for App Inventor version nb151 and Companion version 2.39.",
        category = ComponentCategory.EXTENSION,
	    nonVisible = true,
	    iconName = "https://extensions.example/images/icon16.png")
@SimpleObject(external = true)
@UsesLibraries(libraries="commons-net-3.4.jar")
public class TaifunFTP extends AndroidNonvisibleComponent implements Component {
  /**
   * Also feeds the designer description string through the annotation above, so it must stay a
   * compile-time constant.
   */
  public static final int VERSION = 3;
  private ComponentContainer container;
  private Context context;
  /**
   * Used only for runOnUiThread, so that events raised by the worker threads reach block handlers
   * on the UI thread.
   */
  private final Activity activity;
  private static final String LOG_TAG = "TaifunFTP";
  private String serverAddress;
  private String userId;
  /**
   * Set once in the constructor and read by completeFileName, where it changes how names starting
   * with "//" resolve.
   */
  private boolean isRepl = false;
  private String password;
  /**
   * Read on the worker thread at each transfer, so a change applies to every transfer started
   * after it.
   */
  private boolean useFileTypeBinary = true;
 
  public TaifunFTP(ComponentContainer container) 
  {
    super(container.$form());
    this.container = container;
    // ReplForm is the form type used while the app runs in the Companion rather than as a built
    // app.
    if (form instanceof ReplForm) {
	    isRepl = true;
    }
    context = container.$context();
    activity = container.$context();
    Log.d(LOG_TAG,"TaifunFTP Created"); 
  }
  
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
		       description = "whether filetype binary should be used for upload/download, "
                            + "alternatively filetype ASCII will be used")
  public boolean UseFileTypeBinary() 
  {
	 return useFileTypeBinary;
    }

  /**
   * The default here matches the field initializer, so the designer and code agree on binary mode.
   */
  @DesignerProperty(editorType = "boolean", defaultValue = "True")
  @SimpleProperty
  public void UseFileTypeBinary(boolean useFileTypeBinary) 
  {
	this.useFileTypeBinary = useFileTypeBinary;
  }
  
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
	       description = "server address")
  public String ServerAddress() 
  {
    return this.serverAddress;
  }

  /**
   * Passed unchanged to FTPClient.connect(String), which uses the library's default FTP port
   * because no port is given.
   */
  @DesignerProperty(editorType = "string")
  @SimpleProperty
  public void ServerAddress(String serverAddress) 
  {
	this.serverAddress = serverAddress;
  }
  
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
	       description = "user id")
  public String UserId() 
  {
    return this.userId;
  }

  @DesignerProperty(editorType = "string")
  @SimpleProperty
  public void UserId(String userId) 
  {
	this.userId = userId;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
	       description = "password")
  public String Password() 
  {
    return this.password;
  }

  /**
   * Kept in a plain field and read by login on a worker thread for every operation.
   */
  @DesignerProperty(editorType = "string")
  @SimpleProperty
  public void Password(String password) 
  {
	this.password = password;
  }
  
  @SimpleFunction(description = "Download one or all files from remote directory into local directory on SD card. "
  		                + "In case the local directory does not exist, it will be created. "
  		                + "If the localDirectoryName starts with file:/// you can specify a complete path "
  		                + "for example to download to the external SD card. "
  		                + "To download all files from a remote directory, use an empty string as remoteFileName.")
  public void Download (final String localDirectoryName, final String remoteDirectoryName, final String remoteFileName) {
	    Log.d(LOG_TAG,"Download");
	    // The "//" prefix marks packaged assets, which cannot be written to. This branch fires
	    // AfterDownload synchronously, before Download returns, with no network work done.
	    if (localDirectoryName.startsWith("//")) {
	    	Log.d(LOG_TAG,"Sorry, can't download files to the assets.");
	  		  AfterDownload(false,"Sorry, can't download files to the assets.");
		} else {
			//complete directory name provided by user
			final String completeDirName = completeFileName(localDirectoryName);
			//create directory if needed
			File dir = new File(completeDirName);
			// The directory is made on the calling thread before the worker starts, so getFile can
			// open output streams in it. mkdirs also creates any missing parent directories.
			if (!dir.exists()) {
					Log.d(LOG_TAG,"Directory " + completeDirName + " created.");
					dir.mkdirs();
			}
			// FTP calls block on the network, so they run here off the UI thread and report back
			// only through AfterDownload.
			AsynchUtil.runAsynchronously(new Runnable() {
	            public void run() {
	            	AsyncDownload(completeDirName,remoteDirectoryName,remoteFileName);
	            }
	          });
		}
  }
   
  /**
   * Worker-thread body of Download. It logs in, sets the transfer type, changes to remoteDir, then
   * fetches one named file or every regular file into completeDirName.
   */
  private void AsyncDownload(String completeDirName, String remoteDir, String remoteFile) {
 	    Log.d(LOG_TAG, "AsyncDownload, completeDirName: " + completeDirName
 	    		                    + ", remoteDir: " + remoteDir 
 	    		                    + ", remoteFile: <" + remoteFile + ">");
 	    FTPClient ftp = new FTPClient();
 	    try {
 	        final String loginResponse = login(ftp);
 	        if (loginResponse != "SUCCESS") {
 		  		activity.runOnUiThread(new Runnable() {
 					public void run() {
 						AfterDownload(false,"Error during login: " + loginResponse);
 					}
 		  		});
 	        } else {
 	        	Log.d(LOG_TAG,"useFileTypeBinary: " + useFileTypeBinary);
 	        	// The type is set on each new connection, because a fresh FTPClient starts in the
 	        	// protocol's default ASCII type.
 	        	if (useFileTypeBinary) {
 	        		ftp.setFileType(FTP.BINARY_FILE_TYPE);
 			    } else {
 	        		ftp.setFileType(FTP.ASCII_FILE_TYPE);
 			    }
 	        	//change the directory
 	        	if (!ftp.changeWorkingDirectory(remoteDir)) {
 	        		// Throwing here routes control to the catch below, so AfterDownload reports
 	        		// this message with successful set to false.
 	        		throw new IOException("failed to change directory to " + remoteDir);
 	        	}
 	        	Log.d(LOG_TAG, "Current directory is " + ftp.printWorkingDirectory());
 	            //handle the list FTP file items, all or just one file
 	            final List<String> fileNames = new ArrayList<String>();
 	            // An empty remoteFile selects every file. For example, "" downloads all regular
 	            // files in remoteDir, while "a.txt" fetches only that name.
 	            if (remoteFile.length() == 0) {
 	            	//get all files from the directory
 	            	FTPFile[] ftpFiles = ftp.listFiles();
 	 	            if (ftpFiles != null && ftpFiles.length > 0) {
 	 	                for (FTPFile ftpFile : ftpFiles) {
 	 	                    // Subdirectories and other non-file entries are skipped; the listing
 	 	                    // is not walked recursively.
 	 	                    if (ftpFile.isFile()) {
 	 	                        Log.d(LOG_TAG,"File is "+ ftpFile.getName());
 	 	                        // getFile throws on the first failure. Files already saved stay on
 	 	                        // disk, but the event then carries only the error message, not the
 	 	                        // list.
 	 	                        fileNames.add(getFile(ftp,completeDirName,ftpFile.getName()));
 	 	                    }
 	 	                }
 	 	            }
 	            } else {//get only one file from the directory
 	            	Log.d(LOG_TAG,"only one File: " + remoteFile);
                    fileNames.add(getFile(ftp,completeDirName,remoteFile));
 	            }
 	            //cleanup after FTP
 	            ftp.logout();
 	            // The finally block disconnects again, which covers every path, including failures
 	            // before this point.
 	            ftp.disconnect();
 	    		activity.runOnUiThread(new Runnable() {
 				public void run() {
 					// On success the response is a List of local paths, one per saved file; on
 					// failure elsewhere it is a String.
 					AfterDownload(true,fileNames );
 				}
 	 		  });
 	        }  
 	    } catch (final Exception e) {
 	        // Any failure from directory change, listing or getFile ends here, and e.getMessage()
 	        // becomes the event response.
 	        e.printStackTrace();
 	        Log.e(LOG_TAG, e.getMessage(), e);
 	        activity.runOnUiThread(new Runnable() {
 				public void run() {
 					AfterDownload(false, e.getMessage());
 				}
 	 	 	});
 	    } finally {
 	        try {
 	            // Runs on every path, so the control socket is closed even when login failed or an
 	            // exception was thrown.
 	            ftp.disconnect();
 	        } catch (IOException e) {
 	            Log.e(LOG_TAG, e.getMessage(), e);
 	        }
 	    }

 	}

 	/**
 	 * Saves one remote file from the current working directory as completeDirName/fileName and
 	 * returns that path.
 	 */
 	private String getFile(FTPClient ftp,String completeDirName,String fileName) throws IOException {
 	     // Both paths are made canonical so ".." segments are resolved before the prefix test. For
 	     // example, with completeDirName "/sdcard/Dl" and fileName "../x", the target becomes
 	     // "/sdcard/x", which does not start with "/sdcard/Dl/", so an IOException is thrown.
 	     String basePath = new File(completeDirName).getCanonicalPath();
 	     if (!basePath.endsWith(File.separator)) {
 	         basePath = basePath + File.separator;
 	     }
 	     String targetPath = new File(completeDirName + File.separator + fileName).getCanonicalPath();
 	     if (!targetPath.startsWith(basePath)) {
 	         throw new IOException("Invalid file name: " + fileName);
 	     }
 	     // The output stream is opened only after the name check. It creates the file, or
 	     // truncates an existing one.
 	     OutputStream output = new FileOutputStream(completeDirName + File.separator + fileName);
 	     boolean done;
 	     try {
 	         done = ftp.retrieveFile(fileName, output);
 	     } finally {
 	         // Closing in finally releases the file even when retrieveFile throws, and it comes
 	         // before the delete below.
 	         output.close();
 	     }
 	     // A false result means the server did not confirm the transfer, so the partly written
 	     // local file is removed before failing.
 	     if (!done) {
 	         new File(completeDirName + File.separator + fileName).delete();
 	         throw new IOException("failed to download " + fileName);
 	     }
 	     // The returned path is built from the given names, not the canonical form checked above.
 	     return completeDirName + File.separator + fileName;
 	}

  @SimpleEvent(
      		description = "Event indicating that a download has finished.")
  public void AfterDownload(boolean successful, Object response) {
    // Called on the UI thread. response is either a String message or the List of downloaded
    // paths.
    Log.d(LOG_TAG, "AfterDownload: " + successful + ", message: " + response);
    EventDispatcher.dispatchEvent(this, "AfterDownload", successful, response);
  }
  
  @SimpleFunction(description = "Upload file to remote directory. Prefix the filename with / (i.e. relative path) to upload a file from the SD card. "
          					  + "For instance /myFile.txt will upload the file /mnt/sdcard/myFile.txt. "
          					  + "To upload assets packaged with an application does not make sense and has been disabled therefore. "
          					  + "If a fileName starts with file:/// you can specify a complete path to the file.")
  public void Upload(final String fileName, final String remoteDirectoryName) {
    Log.d(LOG_TAG, "Upload");
    // Same asset rejection as Download: the event fires synchronously and no connection is made.
    if (fileName.startsWith("//")) {
    	Log.d(LOG_TAG,"Sorry, can't upload files from the assets.");
  		  AfterUpload(false,"Sorry, can't upload files from the assets.");
	} else {
        // The local name is resolved later, on the worker thread, inside AsyncUpload.
        AsynchUtil.runAsynchronously(new Runnable() {
            public void run() {
                AsyncUpload(fileName,remoteDirectoryName);
            }
          });
	}
  }
  
  /**
   * Worker-thread body of Upload. It logs in, sets the type, changes to remoteDirectoryName and
   * stores the resolved local file there under its last path segment.
   */
  private void AsyncUpload(String fileName, String remoteDirectoryName) {
    Log.d(LOG_TAG, "AsyncUpload, fileName: " + fileName + ", remoteDirectoryName: " + remoteDirectoryName);
    FTPClient ftp = new FTPClient();
    try {
        final String loginResponse = login(ftp);
        if (loginResponse != "SUCCESS") {
	  		activity.runOnUiThread(new Runnable() {
				public void run() {
					AfterUpload(false,"Error during login: " + loginResponse);
				}
	 		});	        
        } else {
        	Log.d(LOG_TAG,"useFileTypeBinary: " + useFileTypeBinary);
        	if (useFileTypeBinary) {
        		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		    } else {
        		ftp.setFileType(FTP.ASCII_FILE_TYPE);
		    }
        	//change the directory
        	if (!ftp.changeWorkingDirectory(remoteDirectoryName)) {
        		throw new IOException("failed to change directory to " + remoteDirectoryName);
        	}
        	Log.d(LOG_TAG, "Current directory is " + ftp.printWorkingDirectory());
        	//complete filename provided by user
        	String completeFileName = completeFileName(fileName);
        	//get the file name without path
            String fileNameWithoutPath = completeFileName.substring(completeFileName.lastIndexOf("/") + 1);
            Log.d(LOG_TAG, "fileNameWithoutPath = " + fileNameWithoutPath);
        	//open the local file and store it on the server
        	File file = new File(completeFileName);
        	// A missing local file throws FileNotFoundException here, which the catch below turns
        	// into AfterUpload(false, message).
        	FileInputStream fis = new FileInputStream(file);
        	try {
        		// Only the text after the last "/" is sent as the remote name. For example,
        		// "/storage/emulated/0/a/b.txt" is stored as "b.txt" in the current remote
        		// directory; a name with no "/" gives lastIndexOf -1 + 1 = 0, so the whole name is
        		// kept.
        		if (!ftp.storeFile(fileNameWithoutPath, fis)) {
        			throw new IOException("failed to upload " + fileNameWithoutPath);
        		}
        	} finally {
        		// The stream is closed whether or not storeFile succeeds or throws.
        		fis.close();
        	}
            //cleanup after FTP
	        ftp.logout();
	        ftp.disconnect();
    		activity.runOnUiThread(new Runnable() {
			public void run() {
				// On success the response is always this fixed text, never a path.
				AfterUpload(true,"successfully uploaded");
			}
 	    });
        }  
    } catch (final Exception e) {
        // Errors from directory change, file open or store all reach this point and report the
        // exception message.
        e.printStackTrace();
        Log.e(LOG_TAG, e.getMessage(), e);
        activity.runOnUiThread(new Runnable() {
			public void run() {
				AfterUpload(false, e.getMessage());
			}
 	 	});
    } finally {
        try {
            // Closes the connection on every path, as in AsyncDownload.
            ftp.disconnect();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }
  
  }

  @SimpleEvent(
      		description = "Event indicating that an upload has finished.")
  public void AfterUpload(boolean successful, Object response) {
    // Called on the UI thread with a String response in every case.
    Log.d(LOG_TAG, "AfterUpload: " + successful + ", message: " + response);
    EventDispatcher.dispatchEvent(this, "AfterUpload", successful, response);
  }
  
  @SimpleFunction(description = "Create remote directory. Always begin the remote directory name with a forward slash to "
		 					      + "create a directory in the server's root directory.")
  public void CreateDirectory (final String remoteDirectoryName) {
	    // No local checks are made; the name goes unchanged to the server, which resolves relative
	    // names against its current directory.
	    Log.d(LOG_TAG,"CreateDirectory");
        AsynchUtil.runAsynchronously(new Runnable() {
            public void run() {
            	AsyncCreateDirectory(remoteDirectoryName);
            }
          });
  }
   
  /**
   * Worker-thread body of CreateDirectory. A single MKD attempt is reported as success or failure.
   */
  private void AsyncCreateDirectory(String remoteDirectoryName) {
 	    Log.d(LOG_TAG, "AsyncCreateDir, remoteDirectoryName: " + remoteDirectoryName);
 	    FTPClient ftp = new FTPClient();
 	    try {
 	        final String loginResponse = login(ftp);
 	        if (loginResponse != "SUCCESS") {
 		  		activity.runOnUiThread(new Runnable() {
 					public void run() {
 						AfterCreatingDirectory(false,"Error during login: " + loginResponse);
 					}
 		  		});
 	        } else {
 	        	//create directory
 	        	boolean done = ftp.makeDirectory(remoteDirectoryName);
	            //cleanup after FTP
 	            ftp.logout();
 	            ftp.disconnect();
 	            // makeDirectory returns false whenever the server's reply is not a positive
 	            // completion, so every refusal is reported with the same generic message.
 	            if (done) {
 		    		activity.runOnUiThread(new Runnable() {
 		 			public void run() {
 		 				AfterCreatingDirectory(true,"directory successfully created");
 		 			}
 		  		});	        
 	     		}  else {
 		    		activity.runOnUiThread(new Runnable() {
 		 			public void run() {
 		 				AfterCreatingDirectory(false,"failed to create directory");
 		 			}
 		  		});	        
 	     		}
 	        }  
 	    } catch (final Exception e) {
 	        e.printStackTrace();
 	        Log.e(LOG_TAG, e.getMessage(), e);
 	        activity.runOnUiThread(new Runnable() {
 				public void run() {
 					AfterCreatingDirectory(false, e.getMessage());
 				}
 	 	 	});
 	    } finally {
 	        try {
 	            ftp.disconnect();
 	        } catch (IOException e) {
 	            Log.e(LOG_TAG, e.getMessage(), e);
 	        }
 	    }

 	}

 	@SimpleEvent(description = "Event indicating that creating a directory has finished.")
 	public void AfterCreatingDirectory(boolean successful, Object response) {
 		// Called on the UI thread; response is always a String.
 		Log.d(LOG_TAG, "AfterCreatingDirectory: " + successful + ", message: " + response);
 		EventDispatcher.dispatchEvent(this, "AfterCreatingDirectory", successful, response);
 	}

  /**
   * Connects and logs in; returns "SUCCESS" or an error message.
   */
  private String login(FTPClient ftp) {
     // The returned status is compared by the callers with the literal "SUCCESS"; any other text
     // is reported to the user after "Error during login: ".
     Log.d(LOG_TAG, "login");
	 try {
	     // These settings are made before connect so they apply to the control connection from its
	     // first reply.
	     ftp.setAutodetectUTF8(true);
	     ftp.setControlEncoding("UTF-8");
	     ftp.connect(serverAddress);
	     // A rejected login returns a fixed message. The caller's finally block then closes the
	     // socket.
	     if (!ftp.login(userId, password)) {
			 ftp.logout();
			 return "check userid and password";
		 }
		 // The code checked here is the reply to the last command, the login. Only 2xx passes: for
		 // example 230 passes, while 530 fails.
		 int reply = ftp.getReplyCode();
		 if (!FTPReply.isPositiveCompletion(reply)) {  
			 ftp.disconnect();
			 return "connection could not be completed, reply code was " + reply;
		 }
		 // Passive mode makes the client open the data connections for listings and transfers.
		 ftp.enterLocalPassiveMode();
		 Log.d(LOG_TAG,"Remote system is " + ftp.getSystemType());
		 return "SUCCESS";
	 } catch (Exception e) {
		e.printStackTrace();
		Log.e(LOG_TAG, e.getMessage(), e);
		// Connection or protocol exceptions do not reach the callers; the message text is returned
		// instead, so it is never "SUCCESS".
		return e.getMessage();
	 }
  }


  private String completeFileName(String fileName) {
	    File sd = Environment.getExternalStorageDirectory();	    
        //start with the direct value
  	    String completeFileName = fileName;
  	    //use complete filename when the filename starts with file:/// as the complete filename
  	    if (fileName.startsWith("file:///")) {
  	    	completeFileName = fileName.substring(7);
  	    } 
  	    //use assets when the filename starts with // under companion or build
	    else if (fileName.startsWith("//")) {
	    	// In the Companion, assets are read from AppInventor/assets on external storage. In a
	    	// built app only the bare name is returned, as a relative path.
	    	String assetFileName = fileName.substring(2);
	    	if (isRepl) {
         		completeFileName = Environment.getExternalStorageDirectory().getPath()+"/AppInventor/assets/" + assetFileName;
		    } else {
		    	completeFileName = assetFileName;
		    }
  	    }
  	    //use just the filename with path or starting with a slash, internal storage (sdcard)
	    else if (fileName.startsWith("/")) {
	        // Names that already start with the storage root are kept unchanged. Otherwise
	        // "/a.txt" with root "/storage/emulated/0" becomes "/storage/emulated/0/a.txt".
	        if (!fileName.startsWith(sd.toString())) {
	        completeFileName = sd + fileName;
	        }
  	    }
	    //use just the filename without path, internal storage (sdcard)
	    else {
	        // A bare name such as "a.txt" is placed directly in the external storage root, with a
	        // separator added.
	        completeFileName = sd + File.separator + fileName;
  	    }
  	Log.d(LOG_TAG, "completeFileName= " + completeFileName);
  	return completeFileName;
  }
  
}
