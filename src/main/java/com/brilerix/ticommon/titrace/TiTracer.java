/*
 * Each instance builds a header from timestamp, level, the class's simple name and the thread
 * name, then passes the text to one process-wide sink chosen by the static setters. A single
 * static threshold filters every instance, and Output drops anything below it. The initialize
 * overloads set that threshold and pick console or hourly file output. The file variant also
 * stores the service name and log URL that FileTraceOutput reads when it opens a file.
 */
package com.brilerix.ticommon.titrace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public class TiTracer {
	/**
	 * Shared by all tracers, so changing it affects every instance at once.
	 */
	private static TiTraceLevel level = TiTraceLevel.Debug;
	private static TiTracerInterface output = new TiTraceOutput();
	private String className;
	/**
	 * SimpleDateFormat is not thread-safe, so each use and each replacement of this shared
	 * formatter happens under the TiTracer class lock.
	 */
	private static SimpleDateFormat dateFormat;
	
	public static String _logFileURL;
	public static String _serviceName;
	
	public static void initialize(TiTraceLevel traceLevel){
		level = traceLevel;
		setPrintToControl();
	}
	
	/**
	 * _serviceName and _logFileURL are read again each time the file sink switches files, so later
	 * changes take effect at the next hour.
	 */
	public static void initialize(TiTraceLevel traceLevel, String serviceName, String logFileURL){
		level = traceLevel;
		_serviceName = serviceName;
		_logFileURL = logFileURL;
		setWriteToFile();
	}
	
	public static void setTiTraceLevel(TiTraceLevel tiTraceLevel){
		level = tiTraceLevel;
	}
	
	public static void setWriteToFile(){
		output = new FileTraceOutput();
	}
	
	public static void setPrintToControl(){
		output = new TiTraceOutput();
	}
	
	public static void setTracerInterface(TiTracerInterface tracer){
		output = tracer;
	}
	
	public static void setLogFileURL(String logFileURL){
		_logFileURL = logFileURL;
	}
	
	public static TiTracer  create(Class<?> clazz){
		return new TiTracer(clazz);
	}

	TiTracer(Class<?> clazz){
		className = clazz.getSimpleName();
		// Every new tracer replaces the shared formatter rather than keeping its own.
		synchronized (TiTracer.class) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		}
	}
	private String timestamp(){
		synchronized (TiTracer.class) {
			return dateFormat.format(System.currentTimeMillis());
		}
	}
	
	private String stackTraceOf(Throwable e){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Appends the stack trace after a CRLF. info must not be null, because new StringBuilder(null)
	 * throws NullPointerException.
	 */
	public void Debug(String info,Throwable e){
		
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(stackTraceOf(e));
		Debug(sb.toString());
	}
	
	public void Debug(Throwable e){
		Debug(stackTraceOf(e));
	}
	
	public void Debug(String info){
		Output(TiTraceLevel.Debug,info);
	}
	
	public void Info(String info,Throwable e){
		
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(stackTraceOf(e));
		Info(sb.toString());
	}
	
	public void Info(Throwable e){
		Info(stackTraceOf(e));
	}
	
	public void Info(String info){
		Output(TiTraceLevel.Info,info);
	}
	
	public void Warn(String info,Throwable e){
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(stackTraceOf(e));
		Warn(sb.toString());
	}
	
	public void Warn(Throwable e){
		Warn(stackTraceOf(e));
	}
	public void Warn(String warn){
		Output(TiTraceLevel.Warn,warn);
	}
	
	public void Error(String info,Throwable e){
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(stackTraceOf(e));
		Error(sb.toString());
	}
	
	public void Error(Throwable e){
		Error(stackTraceOf(e));
	}
	public void Error(String error){
		Output(TiTraceLevel.Error,error);
	}
	
	public void Critical(String info,Throwable e){
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(stackTraceOf(e));
		Critical(sb.toString());
	}
	
	public void Critical(Throwable e){
		Critical(stackTraceOf(e));
	}
	public void Critical(String critical){
		Output(TiTraceLevel.Critical,critical);
	}
	
	
	/**
	 * The lock is this tracer alone, so tracers of different classes reach the sink concurrently.
	 * A sink installed through setTracerInterface must handle concurrent writes itself.
	 */
	public synchronized void Output(TiTraceLevel level,String value){
		// A message passes when its level value is at or above the global threshold. With the
		// threshold at Warn (200), an Info (100) call returns here.
		if (TiTracer.level.getValue() > level.getValue()) {
			return;
		}
		String d = timestamp();
		String l = level.toString();
		String c = className;
		String t = Thread.currentThread().getName();
		// Layout: [timestamp]-[level]-[class]-[thread], CRLF, the message, CRLF.
		output.write(level,"[" + d + "]-[" + l + "]-[" + c + "]-[" + t + "]\r\n" + value + "\r\n");
	}
	
	/**
	 * These checks read the static threshold and let callers skip building costly text. With the
	 * threshold at Warn, InfoAvailable is false.
	 */
	public boolean DebugAvailable(){
		return this.level.getValue() <= TiTraceLevel.Debug.getValue();
	}
	
	public boolean InfoAvailable(){
		return this.level.getValue() <= TiTraceLevel.Info.getValue();
	}
	
	public boolean WarnAvailable(){
		return this.level.getValue() <= TiTraceLevel.Warn.getValue();
	}
	
	public boolean ErrorAvailable(){
		return this.level.getValue() <= TiTraceLevel.Error.getValue();
	}
	
	public boolean CriticalAvailable(){
		return this.level.getValue() <= TiTraceLevel.Critical.getValue();
	}
}
