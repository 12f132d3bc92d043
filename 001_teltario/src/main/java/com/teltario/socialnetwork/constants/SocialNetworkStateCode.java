/*
 * Defines numeric result codes in groups: success codes, ERROR codes in the 0xE0xx and 0xE1xx
 * ranges, and EXCEPTION codes in 0xEExx, each group with message text in a nested MSG class.
 * getCodeMsg turns a code into its message. Only codes with a case in getCodeMsg get their own
 * text; every other value, including the success codes, gives CODE_NOT_DEF_MSG.
 */
package com.teltario.socialnetwork.constants;

public class SocialNetworkStateCode {
    public static final int CODE_NOT_DEF    = 0x0000;
    public static final int OK_REQUEST_SUCCESS    = 0x0001;
    public static final int OK_REQUEST_ALL        = 0x0002;
    public static final String CODE_NOT_DEF_MSG    = "Code Not Found!";
    
    public static class ERROR {
        public static final int SERVICE_NOT_BIND        = 0xE001;
        public static final int NETWORK_NOT_CONNECTION  = 0xE002;
        public static final int ENGINE_NOT_LOGIN        = 0xE003;
        public static final int ENGINE_NOT_SUPPORT      = 0xE004;
        public static final int PERMISSION_DENY         = 0xE101;
        public static final int LOGIN_CANCEL            = 0xE102;
        public static final int LOGIN_FAIL            	= 0xE103;
        public static final int LOGIN_ALREADY           = 0xE104;
        
        public static final int ENGINE_TOKEN_EXPIRED    = 0xE111;
        public static final int ENGINE_PASSWORD_CHANGED = 0xE112;
        public static final int ENGINE_UNAUTHORIZATION  = 0xE113;
        public static final int ENGINE_OTHER           	= 0xE11F;
        
        /**
         * MSG constants share the names of the codes, so each case in getCodeMsg returns the
         * constant named like its code.
         */
        public class MSG {
            public static final String SERVICE_NOT_BIND        = "SocialNetwork service is not been bound!";
            public static final String NETWORK_NOT_CONNECTION  = "Device network is not connected!";
            public static final String ENGINE_NOT_LOGIN        = "Engine has not been login!";
            public static final String ENGINE_NOT_SUPPORT      = "Engine is not support!";
            public static final String PERMISSION_DENY         = "PermissionDeny";
            public static final String LOGIN_CANCEL            = "LoginCancel";
            public static final String LOGIN_FAIL              = "LoginFAIL";
            public static final String ENGINE_OTHER           	= "EngineOther"; 
        }
    }
    
    public static class EXCEPTION {
        public static final int DATA_CONVERT            = 0xEE01;
        public static final int DATA_TRANSIT            = 0xEE02;
        public static final int DATA_NULL              = 0xEE03;
        
        public class MSG {
            public static final String DATA_CONVERT           = "DataConvertException";
            public static final String DATA_TRANSIT           = "DataTransitException";
            public static final String DATA_NULL              = "NullPointExceptio";
        }
    }

    /**
     * For example, 0xE002 returns "Device network is not connected!", while 0xE004 has no case and
     * returns "Code Not Found!".
     */
    public static String getCodeMsg(int code){
        switch(code){
            case ERROR.SERVICE_NOT_BIND:
                return ERROR.MSG.SERVICE_NOT_BIND;
                
            case ERROR.NETWORK_NOT_CONNECTION:
                return ERROR.MSG.NETWORK_NOT_CONNECTION;
                
            case ERROR.PERMISSION_DENY:
                return ERROR.MSG.PERMISSION_DENY;

            case ERROR.ENGINE_OTHER:
                return ERROR.MSG.ENGINE_OTHER;
                
                
            case EXCEPTION.DATA_CONVERT:
                return EXCEPTION.MSG.DATA_CONVERT;
                
            case EXCEPTION.DATA_TRANSIT:
                return EXCEPTION.MSG.DATA_TRANSIT;

            case EXCEPTION.DATA_NULL:
                return EXCEPTION.MSG.DATA_NULL;
            default:
                return CODE_NOT_DEF_MSG;               
            
        }
    }
}
