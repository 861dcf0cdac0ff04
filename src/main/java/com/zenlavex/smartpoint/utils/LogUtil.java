/*
 * Wraps android.util.Log so that messages are written only while Constant.isDebug is true. With it
 * false, each method returns without logging or even resolving a resource string. Messages come
 * either as plain strings or as string resource IDs looked up through the given Context. They go
 * either to a tag passed with the call or to the shared static TAG. logBystrId picks the priority
 * from an int level instead of from the method name.
 */
package com.zenlavex.smartpoint.utils;

import android.content.Context;
import android.util.Log;

import com.zenlavex.smartpoint.constants.Constant;

public class LogUtil {
	/**
	 * Tag for each overload without a tag argument. It is public and mutable, so those overloads
	 * log under whatever value it holds at the moment of the call.
	 */
	public static String TAG;
	public LogUtil(){
		
	}
	
	//测试输出函数，debug/info/warn/error四个函数分别对应Log的debug/info/warn/error函数，方便项目debug使用。通过boolean变量isDebug控制输出还是屏蔽。  
    
	
	public static void logBystrId(final  Context context, int strId, int level) {  
        // Levels 0 to 3 map to debug, info, warn and error; any other level writes nothing.
        if (Constant.isDebug) {  
            if (level == 0) {  
            	Log.d(TAG, context.getResources().getString(strId));
            } else if (level == 1) {  
            	Log.i(TAG, context.getResources().getString(strId));
            } else if (level == 2) {
            	Log.w(TAG, context.getResources().getString(strId));
            } else if (level == 3) {
            	Log.e(TAG, context.getResources().getString(strId));
            }              
        }  
    } 
	
	public static void d(Context context, int strId) {  
        if (Constant.isDebug){
        	 Log.d(TAG, context.getResources().getString(strId));
        }
    }  
	  
    public static void i(Context context, int strId) {  
        if (Constant.isDebug){
        	Log.i(TAG, context.getResources().getString(strId));
        }
    }  
  
    public static void w(Context context, int strId) {  
        if (Constant.isDebug){
        	Log.w(TAG, context.getResources().getString(strId));
            
        }
    }

    public static void e(Context context, int strId) {
        if (Constant.isDebug){
        	Log.e(TAG, context.getResources().getString(strId));
        }
    } 
    /**
     * Writes the same line as e(context, strId), the resource text at error priority under TAG;
     * the leading string is not part of the message.
     */
    public static void e(String string,Context context, int strId) {
        if (Constant.isDebug){
        	Log.e(TAG, context.getResources().getString(strId));
        }
    }
    /**
     * These four take the tag with each call, so TAG plays no part in their output.
     */
    public static void d(Context context,String tag, int strId) {
        if (Constant.isDebug){
            Log.d(tag, context.getResources().getString(strId));
        }
    }

    public static void i(Context context,String tag, int strId) {
        if (Constant.isDebug){
            Log.i(tag, context.getResources().getString(strId));
        }
    }

    public static void w(Context context,String tag, int strId) {
        if (Constant.isDebug){
            Log.w(tag, context.getResources().getString(strId));
        }
    }

    public static void e(Context context,String tag, int strId) {
        if (Constant.isDebug){
            Log.e(tag, context.getResources().getString(strId));
        }
    }

    /**
     * Same level mapping as the resource variant, but content is logged as given.
     */
    public static void logBystrId(final String content, int level) {  
        if (Constant.isDebug) {  
            if (level == 0) {  
            	Log.d(TAG, content);
            } else if (level == 1) {  
            	Log.i(TAG, content);
            } else if (level == 2) {
            	Log.w(TAG, content);
            } else if (level == 3) {
            	Log.e(TAG, content);
            }              
        }  
    }  
  
    public static void d(final String content) {  
        if (Constant.isDebug){
        	 Log.d(TAG, content);
        }
    }  
  
    public static void i(final String content) {  
        if (Constant.isDebug){
        	Log.i(TAG, content);
        }
    }  
  
    public static void w(final String content) {  
        if (Constant.isDebug){
        	Log.w(TAG, content);
            
        }
    }

    public static void e(final String content) {
        if (Constant.isDebug){
        	Log.e(TAG, content);
        }
    } 

    /**
     * Plain-text equivalents of the tagged resource overloads, each still gated by
     * Constant.isDebug.
     */
    public static void d(String tag, final String content) {
        if (Constant.isDebug){
            Log.d(tag, content);
        }
    }

    public static void i(String tag, final String content) {
        if (Constant.isDebug){
            Log.i(tag, content);
        }
    }

    public static void w(String tag, final String content) {
        if (Constant.isDebug){
            Log.w(tag, content);
        }
    }

    public static void e(String tag, final String content) {
        if (Constant.isDebug){
            Log.e(tag, content);
        }
    }

}
