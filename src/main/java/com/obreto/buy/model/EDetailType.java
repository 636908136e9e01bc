/*
 * Maps the block type numbers 2, 3, 5 and 6 to constants and back; any other number becomes
 * UNKNOW, which converts to -1.
 */
package com.obreto.buy.model;

public enum EDetailType {
	  TITLE1
	, TITLE2
	, TEXT
	, IMAGE
	, UNKNOW;
	
	public static EDetailType valueOf(int vl)
	{
		switch(vl)
		{
		case  2: return  TITLE1; 
		case  3: return  TITLE2; 
		case  5: return  TEXT; 
		case  6: return  IMAGE; 
		}
		return UNKNOW;
	}
	
	public int toInt()
	{
		switch(this)
		{
		case  TITLE1: return  2;
		case  TITLE2: return  3;
		case  TEXT: return  5;
		case  IMAGE: return  6;
		}
		return -1;
	}
}
