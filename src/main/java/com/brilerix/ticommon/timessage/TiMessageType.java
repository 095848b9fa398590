/*
 * Distinguishes requests from responses, each carrying an int value that indexes a lookup table
 * filled in the static block.
 */
package com.brilerix.ticommon.timessage;

public enum TiMessageType{
	
	Request(0),Response(1);
	
	private int value;
	
	private static TiMessageType[] byValue = new TiMessageType[values().length];
    
    static{
        TiMessageType[] types = TiMessageType.values();
        
        for(TiMessageType level : types){
        	int i = level.getValue();
            byValue[i] = level;
        }
    }
    
	private TiMessageType(int value){
		this.setValue(value);
	}
	
	public void setValue(int value){
		this.value = value;
	}
	
	public int getValue(){
		return value;		
	}
	
	public static TiMessageType get(int value){
		// Values other than 0 and 1 fall outside the table and throw
		// ArrayIndexOutOfBoundsException.
		return byValue[value];
	}
}
