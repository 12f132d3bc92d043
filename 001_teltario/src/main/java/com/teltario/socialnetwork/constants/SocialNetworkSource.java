/*
 * Defines each social network source as one bit of an int, so sources can be OR'ed into masks, and
 * keeps matching display names in two parallel arrays. getSourceString accepts only a value with
 * exactly one bit set, as checked by checkInputMaskIsSingle, and finds its name by array index.
 * Two static blocks run in declaration order: the first reads a device SKU string from a system
 * property through reflection, and the second uses it to choose SKU_DISABLE_SOURCES, so the first
 * block must stay above the second.
 */
package com.teltario.socialnetwork.constants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SocialNetworkSource {
	/**
	 * Stays null when the reflective read throws, because each catch only prints the stack trace.
	 */
	public static String DEVICE_SKU;
    //=========================================================================
    //INT VALUE
	public static final int UNKNOWN = 0;
	//Single
	public static final int FACEBOOK        = 1<<0;
	public static final int FLICKR          = 1<<1;
	public static final int PLURK           = 1<<2;
	public static final int RENREN          = 1<<3;
	public static final int TWITTER         = 1<<4;
	public static final int SINAWEIBO       = 1<<5;
	public static final int TENCENTWEIBO    = 1<<6;
	public static final int PICASA    		= 1<<7;
	public static final int LINKEDIN        = 1<<8;
	//=========================================================================
	//MASK INT VALUE
	@Deprecated
	public static final int ALL             = FACEBOOK | FLICKR | PLURK | RENREN | TWITTER | SINAWEIBO | TENCENTWEIBO | PICASA | LINKEDIN;
	
	/**
	 * Equals 511, with bits 0 through 8 set, one bit for each single source.
	 */
	public static final int ALL_SOURCE      = FACEBOOK | FLICKR | PLURK | RENREN | TWITTER | SINAWEIBO | TENCENTWEIBO | PICASA | LINKEDIN;
    
	//=========================================================================
	//STRING
	public static final String UNKNOWN_STRING        	= "Unknown";
	public static final String FACEBOOK_STRING        	= "Facebook";
    public static final String FLICKR_STRING          	= "Flickr";
    public static final String PLURK_STRING           	= "Plurk";
    public static final String RENREN_STRING          	= "RenRen";	
    public static final String TWITTER_STRING         	= "Twitter";
    public static final String SINAWEIBO_STRING       	= "SinaWeibo";
    public static final String TENCENTWEIBO_STRING    	= "TencentWeibo";
    public static final String PICASA_STRING    		= "Picasa";
    public static final String LINKEDIN_STRING    		= "Linkedin";
    
    //=========================================================================
    //DEVICE SKU, read from the system properties through reflection
    static {
    	try {
   	        Class<?> cl = Class.forName("android.os.SystemProperties");
   	        Method get = null;
   	        if(cl!=null)
   	        {
   	        	// android.os.SystemProperties is not part of the public SDK, so its static
   	        	// get(String) is reached through reflection.
   	        	get = cl.getDeclaredMethod("get", String.class);
   	        	if(get!=null)
   	        	{
   	        		// The method is static, so invoke is given null as the receiver.
   	        		DEVICE_SKU = (String)get.invoke(null, new String("ro.build.asus.sku"));
   	        	}
   	        	else
   	        	{
   	        		DEVICE_SKU = "";
   	        	}
   	        }
   	        
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
		}
    }
   
    /**
     * The index order here must match SOURCE_STRING_ARRAY, because getSourceString uses the index
     * of the matched bit to pick the name.
     */
    public static final int[] SOURCE_ARRAY = new int[] {
            FACEBOOK,
            FLICKR,
            PLURK,
            RENREN,
            TWITTER,
            SINAWEIBO,
            TENCENTWEIBO,
            PICASA,
            LINKEDIN
    };

    public static final String[] SOURCE_STRING_ARRAY = new String[] {
            FACEBOOK_STRING,
            FLICKR_STRING,
            PLURK_STRING,
            RENREN_STRING,
            TWITTER_STRING,
            SINAWEIBO_STRING,
            TENCENTWEIBO_STRING,
            PICASA_STRING,
            LINKEDIN_STRING
    };
    
    /**
     * Chosen as SKU_DISABLE_SOURCES only when DEVICE_SKU equals "CN".
     */
    private static final int[] SKU_CN_DISABLE = new int[] {
    	 FACEBOOK,
    };
    
    
    public static int[] SKU_DISABLE_SOURCES = null;
    static{
    	// The null check covers a failed reflective read; in every other case an empty array is
    	// used, so callers can loop over the result without a null check.
    	if(DEVICE_SKU!=null && DEVICE_SKU.equals("CN"))
    	{
    		SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
    	}
    	else
    	{
    		SKU_DISABLE_SOURCES = new int[]{};
    	}
    }
    
    
    //=========================================================================
    public static String getSourceString(int iSource){
        if(false == checkInputMaskIsSingle(iSource)) {
            return UNKNOWN_STRING;
        }
        for(int idx = 0; idx < SOURCE_ARRAY.length; idx++){
            // For a single-bit input this holds only for the same bit: TWITTER (16) & 16 == 16 at
            // index 4, which gives "Twitter"; 512 (bit 9) matches no entry and gives
            // UNKNOWN_STRING.
            if(iSource == (iSource & SOURCE_ARRAY[idx])){
                return SOURCE_STRING_ARRAY[idx];
            }
        }
        return UNKNOWN_STRING;
    }

    
    //=========================================================================
    //TOOLS
    public static boolean checkInputMaskIsSingle(int iMask){
        int maskOneSum = 0;
        long maskCheck  = 1;
        // Counts set bits by testing the lowest bit and shifting right. For example, 48
        // (TWITTER|SINAWEIBO) has two set bits and returns false, and 0 returns false. A negative
        // int stays negative as a long and never enters the loop, so it also returns false.
        long mask = iMask;
        
        while(mask > 0){
            if(1 == (mask & maskCheck)){
                maskOneSum++;
            }
            
            mask = mask >> 1;
        }
        
        if(1 == maskOneSum){
            return true;
        }
        return false;
    }
    
	/**
	 * Number of single sources, 9, taken from SOURCE_ARRAY so the two stay in step.
	 */
	public static final int COUNT = SOURCE_ARRAY.length;
}
