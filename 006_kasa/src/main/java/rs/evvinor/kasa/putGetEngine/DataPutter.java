/*
 * Writes the text of a request to a fixed file in workingFolder\subfolder and then hands that file
 * to FileTool.copy for inFolder. The type picks the file name, and the chosen name is kept for
 * getCurrentFileName.
 */
package rs.evvinor.kasa.putGetEngine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;

public class DataPutter 
{

	private String currentFileName;
	
	private DecimalFormat myFormatter=new DecimalFormat("####");

	public static final String BILL_PREFIX = "ArtRacun";
	
	public static final String CONTROL_FILE_NAME = "MainIn.dat";
	
	public static final String CONTROL_FILE_NAME_1 = "MainOut.dat";
	
	public static final String ARTICLE_PREFIX = "Artikli";
	
	public static final String PAYMENT_PREFIX = "Placanja";
	
 public void put(String workingFolder,String subfolder,String inFolder,
		         Integer sequence,String data, String type) throws IOException 
	{
	 
		
		 String prefix = BILL_PREFIX;
		 Writer output = null;
		 // BILL_TYPE, ARTICLE_TYPE and PAYMENT_TYPE choose ArtRacun.xml, Artikli.xml or
		 // Placanja.xml, CONTROL_TYPE and OUT_TYPE choose MainIn.dat or MainOut.dat, and any other
		 // type falls back to ArtRacun.xml.
		 if(type.equals("BILL_TYPE"))prefix= BILL_PREFIX;
		 else if(type.equals("ARTICLE_TYPE"))prefix= ARTICLE_PREFIX;
		 else if(type.equals("PAYMENT_TYPE"))prefix= PAYMENT_PREFIX;
		
		 currentFileName = prefix + ".xml";
		 
		 if(type.equals("CONTROL_TYPE")) currentFileName = CONTROL_FILE_NAME;
		 if(type.equals("OUT_TYPE")) currentFileName = CONTROL_FILE_NAME_1;
		
		 sequence +=1;
		 String fullPath=workingFolder+"\\"+subfolder+"\\" ;
		 new File(fullPath).mkdir();
		    
		
		File file = new File(fullPath+ currentFileName);
		// FileWriter overwrites the file and encodes with the platform's default charset.
		output = new BufferedWriter(new FileWriter(file));
		output.write(data);
		output.close();
	    FileTool.copy(fullPath+  currentFileName, inFolder);
		}

	public String getCurrentFileName() 
	{
		
		return currentFileName;
		
	}
	
	}
