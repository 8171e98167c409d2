package com.miratra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores string key-value pairs of a JSONObject in a DES-encrypted file
 *
 */
public class JsonFileStore {
	// file basic info
	private String dir = null;
	private String fileName = null;
	
	private JSONObject json = null;
	private boolean dirty = false;
	private boolean empty = true;
	
	//read from existing file if one exists in path
	public JsonFileStore(String directory, String file) {
		dir = directory;
		fileName = file;
		load();
	}
	
	//load the store file in specified directory
	//start with an empty object if no such file
	private void load() {
		// load it from existing file
				boolean ok = false;
				File file = new File(dir + fileName);
				if(file.exists()) {
					int length = (int)file.length();
					try {
						FileReader fReader = new FileReader(file);
						BufferedReader bufReader = new BufferedReader(
								fReader);
						char[] buffer = new char[length];
						bufReader.read(buffer);	
						bufReader.close();
					     String jsonString = DesCipher.decrypt(new String(buffer), "GyZrCndO");
					     json = new JSONObject(jsonString);
					     ok = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(!ok)
					json = new JSONObject();
				else
					empty = false;
	}
	
	//get value of key-value pair, return null if not found
	synchronized public String get(String key) {
		String result = null;
		try {
			result = json.getString(key);
		} catch (JSONException e) {}	
		return result;
	}
	
	/**
	 * store json to output file
	 * */
	synchronized public void save() {
		if( dirty ) {
			File file = new File(dir + fileName);
			FileWriter fWriter;
			try {
				file.createNewFile();
				fWriter = new FileWriter(file);
				BufferedWriter out = new BufferedWriter(fWriter);
				String jsonStr = json.toString();
				String encodedJsonStr = DesCipher.encrypt(jsonStr, "GyZrCndO");
				// write to output char array
				char[] output = new char[encodedJsonStr.length()];
				encodedJsonStr.getChars(0, encodedJsonStr.length(), output,
						0);
				out.write(output);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				return;
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
				return;
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				return;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return;
			}
			
			dirty = false;
		}	
	}
	
	//put (key, value) pair in Json object
	synchronized public void put(String key, String value) {
		try {
			json.put(key, value);
			dirty = true;
			empty = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//delete json file
	public void delete() {
		File file = new File(dir + fileName);
		if(file.exists())
			file.delete();
	}
	
	synchronized public void putAndSave(String key, String value) {
		put(key, value);
		save();
	}
}
