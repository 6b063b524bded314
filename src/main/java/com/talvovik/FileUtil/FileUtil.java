/*
 * Local file helpers: deleting one file, with a SecurityException logged through
 * ObjectStorageWrapper's shared static logger, and listing every regular file under a folder
 * recursively as paths relative to that folder.
 */
package com.talvovik.FileUtil;

import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;

import java.io.File;
import java.util.ArrayList;

public class FileUtil
{
	public boolean DeleteFile(String fileName)
	{
		File fileObj = new File(fileName);
		boolean delStatus = false;
		try
		{
			delStatus = fileObj.delete();
		}
		catch(SecurityException secExcp)
		{
			// Needs ObjectStorageWrapper.m_log4j to be set beforehand, as ObjectStorageFacade
			// does. On this path the method returns false.
			ObjectStorageWrapper.m_log4j.error("SecurityExcp catched for file::" + secExcp.getMessage());
			ObjectStorageWrapper.m_log4j.error(secExcp);
			secExcp.printStackTrace();
		}
		return delStatus;
	}//End of DeleteFile()

	/**
	 * A missing or unreadable folder makes listFiles return null, which yields an empty list. For
	 * example, a folder holding x.txt and sub/y.txt gives ["x.txt", "sub/y.txt"], in the order
	 * listFiles supplies.
	 */
	public ArrayList<String> ListSubFiles(String Folder) 
	{
		File folder = new File(Folder);
		System.out.println("Folder path::"+ Folder);
		File[] listOfFiles = folder.listFiles(); 
		ArrayList<String>	fileList = new ArrayList<String>();
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) 
		{
			if (listOfFiles[i].isFile()) 
			{
				System.out.println("Folder path::"+ listOfFiles[i].getName());
				fileList.add(listOfFiles[i].getName());
			} 
			else if (listOfFiles[i].isDirectory()) 
			{
				ArrayList<String> subFileList = ListSubFiles(Folder+"/"+listOfFiles[i].getName());
				for(int iter=0; iter < subFileList.size(); iter++)
					fileList.add(fileList.size(),listOfFiles[i].getName()+"/"+subFileList.get(iter));
			}
		}
		return fileList;
	}//End of ListSubFiles()
}//End of Class FileUtil
