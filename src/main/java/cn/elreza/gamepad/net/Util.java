/*
 * Converts lists of MGameSummary to and from JSON through one shared Gson instance.
 */
package cn.elreza.gamepad.net;

import cn.elreza.ko.log.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class Util {
	
	private final static Logger	LOG	= Logger.getLogger(Util.class);
	private static Gson gSon=new Gson();
	
	static String serializeToJsonString(List<MGameSummary> srcLists){
		// A null or empty list gives an empty string rather than "[]".
		if(srcLists==null||srcLists.size()==0)
		{			
			return "";
		}
		return gSon.toJson(srcLists);
	}
	/**
	 * Serializes len items starting at offset; offset + len must not exceed the list size or get
	 * throws IndexOutOfBoundsException, and len 0 gives "[]".
	 */
	static String serializeToJsonString(List<MGameSummary> srcLists,int offset,int len){
		
		if(srcLists==null||offset<0)
		{			
			return "";
		}
		List<MGameSummary> resultList=new ArrayList<>();
		for(int i=offset;i<(offset+len);i++)
		{
			resultList.add(srcLists.get(i));
		}
		return gSon.toJson(resultList);
	}
	static List<MGameSummary> deserializeJsonString(String srcString)	{
		List<MGameSummary> lists = null;
		if(srcString==null||srcString.length()==0){
			return lists;
		}
		// The anonymous TypeToken subclass keeps the generic element type so Gson builds
		// MGameSummary objects; null or empty input returns null.
		Type type = new TypeToken<List<MGameSummary>>(){}.getType(); 
		lists=gSon.fromJson(srcString, type);
		return lists;
	} 
	
}
