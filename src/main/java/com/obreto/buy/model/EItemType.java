/*
 * Maps the item kind numbers 0, 1 and 2 to constants and back; any other number becomes
 * ITEM_UNKNOW, which converts to -1.
 */
package com.obreto.buy.model;

public enum EItemType {
	 ITEM_PRODUCT
	,ITEM_SPACE
	,ITEM_SPECIAL
	,ITEM_UNKNOW;
	
	public static EItemType valueOf(int vl)
	{
		switch(vl)
		{
		case  0: return  ITEM_PRODUCT; 
		case  1: return  ITEM_SPACE; 
		case  2: return  ITEM_SPECIAL; 
		}
		return ITEM_UNKNOW;
	}
	
	public int toInt()
	{
		switch(this)
		{
		case  ITEM_PRODUCT: return  0;
		case  ITEM_SPACE: return  1;
		case  ITEM_SPECIAL: return  2;
		}
		return -1;
	}
}
