/*
 * Reads key=value lines from service.config in the parent directory and then from service.config
 * in the working directory, putting both into one map. A key found in both files keeps the
 * working-directory value, because that file is loaded second. Lookups read the map directly; the
 * integer getters return a fallback when a key is missing or not a number.
 */
package com.brilerix.ticommon.ticonfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class TiLocalConfig {
	private HashMap<String, String> configs = new HashMap<>();
	
	public static TiLocalConfig create(String serviceName) {
		return new TiLocalConfig(serviceName);
	}
	
	public TiLocalConfig(String serviceName){
		try {
			File f = new File("../service.config");
			if (f.exists()) {
				loadFile(f);
			}
			f = new File("service.config");
			if (f.exists()) {
				loadFile(f);
			} 
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
		} catch (IOException e) {		
			e.printStackTrace();
		}
	}
	
	private void loadFile(File f) throws FileNotFoundException, IOException {
		FileReader file = new FileReader(f);
		BufferedReader reader = new BufferedReader(file);
		while(reader.ready()){
			String line = reader.readLine();
			// The split limit of 2 keeps any later '=' in the value, so "a=b=c" gives key "a" and
			// value "b=c". A line with no '=' yields one part and is skipped.
			String[] cmd = line.split("=", 2);
			if(cmd.length == 2){
				String key = cmd[0].trim();
				String value = cmd[1].trim();
				configs.put(key, value);
				System.out.println("readConfig: " + key + " - " + value);
			}
		}
		reader.close();
		file.close();
	}
	public String getConfig(String name){
		return configs.get(name);
	}
	public int getInt(String name){
		int i = -1;
		try {
			// A missing key and an unparsable value both give -1, so a stored "-1" looks the same
			// as either case.
			i = configs.get(name) != null ? Integer.parseInt(configs.get(name)) : -1;			
		} catch (Exception e) {
		}
		return i;
	}
	/**
	 * def comes back unchanged when the key is missing or unparsable; for example, a value "x"
	 * with def 30 returns 30.
	 */
	public int getInt(String name, int def){
		try {
			if(configs.get(name) != null)
			{
				def = Integer.parseInt(configs.get(name));
			}
		} catch (Exception e) {
		}
		return def;
	}
}
