/*
 * Appends trace text to an hourly log file inside a per-day directory under the configured log URL
 * and service name, switching to a new file when the formatted hour changes. write is
 * synchronized, so closing, reopening and writing happen under one lock. The level argument is not
 * used.
 */
package com.brilerix.ticommon.titrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

class FileTraceOutput implements TiTracerInterface {
	private FileChannel channel;
	private FileOutputStream stream;

	String currentHour = "";
	String fileName = "";

	@Override
	public synchronized void write(TiTraceLevel level,String buffer) {
		currentHour = new SimpleDateFormat("yyyy-MM-dd_HH").format(new Date());
		SimpleDateFormat dateFormat;
		Date date;

		// fileName matches the current hour only after a stream has opened, so a failed open is
		// retried on the next write.
		if (!fileName.equals(currentHour)){
			if (channel != null && channel.isOpen()){
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Until a new file opens, channel stays null and text is discarded.
			channel = null;
			//获取日期
			dateFormat = new SimpleDateFormat("yyyy-MM-dd/");
			date = new Date();
			String directoryName = dateFormat.format(date);
			// The path is plain concatenation: log URL, service name, '/', day directory, then
			// hour plus .log. If _logFileURL lacks a trailing separator, the service name is
			// joined to its last segment.
			String path = TiTracer._logFileURL + TiTracer._serviceName + "/" + directoryName;
			File traceFile = new File(path + currentHour + ".log");
			File directory = new File(path);
			try {
				System.out.println(traceFile);
				stream = new FileOutputStream(traceFile,true);
				channel = stream.getChannel();
				fileName = currentHour;
			} catch (FileNotFoundException e) {
				//log file not exist!
				if(!directory.exists() && !directory.isDirectory()) {
					try{
						directory.mkdirs();
					}catch (Exception ex){
						if (directory != null ){
							System.out.println(directory.toString());
						}
						ex.printStackTrace();
						return;
					}
				}
				if (!traceFile.exists()){
					try{
						traceFile.createNewFile();

						stream = new FileOutputStream(traceFile,true);
						channel = stream.getChannel();
						fileName = currentHour;
					}catch (IOException ex){
						if (traceFile != null ){
							System.out.println(traceFile.toString());
						}
						ex.printStackTrace();
						return;
					}
				}
			}
		}

		try {
			if (channel != null){
				// When no file could be opened, the text is dropped and nothing is reported for
				// it.
				channel.write(ByteBuffer.wrap(buffer.toString().getBytes("UTF-8")));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
