/*
 * Ordered trace severities, each with a numeric value in steps of 100. get maps a number back to a
 * level by dividing it by 100.
 */
package com.brilerix.ticommon.titrace;

public enum TiTraceLevel {
	Debug(0),
	Info(100),
	Warn(200),
	Error(300),
	Critical(400);
	
	private static TiTraceLevel[] levelsByIndex = new TiTraceLevel[TiTraceLevel.values().length];
	
	static{
		TiTraceLevel[] ls = TiTraceLevel.values();
		for(TiTraceLevel l : ls){
			// Values are multiples of 100, so Critical (400) fills index 4 of the five slots.
			int i = l.getValue() / 100;
			levelsByIndex[i] = l;
		}
	}
	
	TiTraceLevel(int value){
		setValue(value);
	}
	
	private int value;
	
	public void setValue(int v){
		value = v;
	}
	
	public int getValue(){
		return value;
	}
	
	public static TiTraceLevel get(int v){
		int i = v / 100;
		// 150 rounds down to Info. Out-of-range input falls back to Debug: 750 gives index 7, and
		// -150 gives -1.
		return i >= 0 && i < levelsByIndex.length ? levelsByIndex[i] : Debug;
	}
}
